/*
 * Declares the Retrofit interface for the app's HTTP server API, where each method maps to one PHP
 * endpoint under services/. Every method except checkForUpdate posts its arguments as form-encoded
 * fields. A method only builds a Call, and nothing is sent until the caller executes or enqueues
 * it. The converter on the Retrofit instance turns each reply into JsonResponse, QueueActivation
 * or UpdateInfo. Paths have no leading slash, so they resolve relative to the base URL's path.
 */
package cz.garlelia.services;

import cz.garlelia.models.JsonResponse;
import cz.garlelia.models.QueueActivation;
import cz.garlelia.models.UpdateInfo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MyWebService {

    /**
     * Registers a device by key. It shares its endpoint with the overload below, which sends email
     * and password instead of key, so the server can only tell the two apart by which fields
     * arrive.
     */
    @FormUrlEncoded
    @POST("services/register-device.php")
    Call<JsonResponse> registerDevice(@Field("key") String key,
                                      @Field("androidId") String androidId,
                                      @Field("model") String model,
                                      @Field("sims") String sims,
                                      @Field("androidVersion") String androidVersion,
                                      @Field("appVersion") String appVersion,
                                      @Field("language") String language);

    @FormUrlEncoded
    @POST("services/register-device.php")
    Call<JsonResponse> registerDevice(@Field("email") String email,
                                      @Field("password") String password,
                                      @Field("androidId") String androidId,
                                      @Field("model") String model,
                                      @Field("sims") String sims,
                                      @Field("androidVersion") String androidVersion,
                                      @Field("appVersion") String appVersion,
                                      @Field("language") String language);

    /**
     * userId and the other int parameters in this interface are written into the form body as
     * decimal text.
     */
    @FormUrlEncoded
    @POST("services/sign-in.php")
    Call<JsonResponse> signIn(@Field("androidId") String androidId,
                              @Field("userId") int userId,
                              @Field("sims") String sims,
                              @Field("androidVersion") String androidVersion,
                              @Field("appVersion") String appVersion);

    @FormUrlEncoded
    @POST("services/sign-out.php")
    Call<JsonResponse> signOut(@Field("androidId") String androidId,
                               @Field("userId") int userId);

    @FormUrlEncoded
    @POST("services/report-connection.php")
    Call<JsonResponse> reportConnection(@Field("androidId") String androidId,
                                        @Field("userId") int userId);

    @FormUrlEncoded
    @POST("services/update-token.php")
    Call<JsonResponse> updateToken(@Field("androidId") String androidId,
                                   @Field("userId") int userId,
                                   @Field("token") String token);

    @FormUrlEncoded
    @POST("services/get-messages.php")
    Call<JsonResponse> getMessages(@Field("groupId") String groupId,
                                   @Field("limit") int limit);

    /**
     * messages here, and in sendReceivedMessage, is a single string, so callers must serialize a
     * whole batch into one field value before calling.
     */
    @FormUrlEncoded
    @POST("services/report-status.php")
    Call<JsonResponse> sendStatusReport(@Field("messages") String messages);

    @FormUrlEncoded
    @POST("services/cancel-campaign.php")
    Call<JsonResponse> cancelCampaign(@Field("groupId") String groupId);

    @FormUrlEncoded
    @POST("services/get-campaigns.php")
    Call<JsonResponse> getCampaigns(@Field("androidId") String androidId,
                                    @Field("userId") int userId,
                                    @Field("versionCode") int versionCode);

    /**
     * Unlike sendStatusReport, this call also identifies the device and user alongside the batch
     * string.
     */
    @FormUrlEncoded
    @POST("services/receive-message.php")
    Call<JsonResponse> sendReceivedMessage(@Field("androidId") String androidId,
                                           @Field("userId") int userId,
                                           @Field("messages") String messages);

    @FormUrlEncoded
    @POST("services/ussd-response.php")
    Call<JsonResponse> sendUssdResponse(@Field("androidId") String androidId,
                                        @Field("userId") int userId,
                                        @Field("ussdId") int ussdId,
                                        @Field("response") String response);

    /**
     * Unlike the other POSTs, the reply is parsed as QueueActivation rather than JsonResponse, and
     * action and revision travel as plain strings.
     */
    @FormUrlEncoded
    @POST("services/device-queue-activation.php")
    Call<QueueActivation> deviceQueueActivation(@Field("androidId") String androidId,
                                                @Field("userId") int userId,
                                                @Field("action") String action,
                                                @Field("revision") String revision);

    /**
     * This is the only GET and it takes no parameters, so the request is just the path, and the
     * reply is parsed as UpdateInfo.
     */
    @GET("services/update.php")
    Call<UpdateInfo> checkForUpdate();

}
