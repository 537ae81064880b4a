package cz.garlelia.others;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.garlelia.models.MyObjectBox;
import cz.garlelia.services.MyWebService;

import io.objectbox.BoxStore;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Common {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * The client that downloads MMS attachments; Message.clearMmsCache drops it with the parts.
     */
    public static OkHttpClient cache;
    private static BoxStore store;

    /**
     * The server address may be given with or without its trailing slash. Callbacks run on the
     * main thread, as Retrofit does on its own only where it detects Android's VM.
     */
    public static MyWebService getWebService(String server) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RedirectInterceptor())
                .build();
        return new Retrofit.Builder()
                .baseUrl(server.endsWith("/") ? server : server + "/")
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat(DATE_FORMAT).create()))
                .build()
                .create(MyWebService.class);
    }

    /**
     * Serializes for the server only the fields marked @Expose.
     */
    public static Gson getSerializer() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setDateFormat(DATE_FORMAT)
                .create();
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (cache == null) cache = new OkHttpClient();
        return cache;
    }

    public static synchronized BoxStore getStore(Context context) {
        if (store == null) store = MyObjectBox.builder().androidContext(context.getApplicationContext()).build();
        return store;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The active SIMs as a JSON array of their slot, subscription, name and carrier; "[]" without
     * SIMs or READ_PHONE_STATE.
     */
    public static String getAllSims(Context context) {
        JSONArray sims = new JSONArray();
        try {
            for (SubscriptionInfo sim : GatewayDiagnostics.activeSims(context)) {
                sims.put(new JSONObject()
                        .put("simSlot", sim.getSimSlotIndex())
                        .put("subscriptionId", sim.getSubscriptionId())
                        .put("name", String.valueOf(sim.getDisplayName()))
                        .put("carrier", String.valueOf(sim.getCarrierName())));
            }
        } catch (JSONException ignored) {
        }
        return sims.toString();
    }

    /**
     * The subscription of the active SIM in the given slot, or null when the slot is not given or
     * holds no active SIM.
     */
    public static Integer getSubscriptionId(Context context, Integer simSlot) {
        if (simSlot == null) return null;
        for (SubscriptionInfo sim : GatewayDiagnostics.activeSims(context))
            if (sim.getSimSlotIndex() == simSlot) return sim.getSubscriptionId();
        return null;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getPhoneNumber(Context context, int subscriptionId) {
        SubscriptionManager subscriptionManager = context.getSystemService(SubscriptionManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return subscriptionManager.getPhoneNumber(subscriptionId);
        SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfo(subscriptionId);
        return info == null ? null : info.getNumber();
    }

    /**
     * MIUI sets its version in a system property.
     */
    public static boolean isRunningMIUI(Context context) {
        try {
            Object version = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty((String) version);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
