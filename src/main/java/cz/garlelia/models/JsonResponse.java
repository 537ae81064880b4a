/*
 * Gson fills this wrapper from every server reply. GetCampaignsService and
 * ReceivedMessage.sendPending accept a reply only when success is Boolean.TRUE, so a missing flag
 * counts as failure, before they read data.
 */
package cz.garlelia.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's answer: success, the error when it failed, and the data when it succeeded.
 */
public class JsonResponse {
    @SerializedName("success")
    @Expose
    private Boolean success;

    @SerializedName("error")
    @Expose
    private Error error;

    @SerializedName("data")
    @Expose
    private Data data;

    public Boolean getSuccess() {
        return success;
    }

    public Error getError() {
        return error;
    }

    public Data getData() {
        return data;
    }

    /**
     * code is a primitive, so it reads 0 when the reply leaves it out.
     */
    public static class Error {
        @SerializedName("code")
        @Expose
        private int code;

        @SerializedName("message")
        @Expose
        private String message;

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
