package cz.garlelia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cz.garlelia.R;
import cz.garlelia.models.JsonResponse;
import cz.garlelia.others.Common;
import cz.garlelia.services.GetCampaignsService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Where the app's screens and notifications lead: the dashboard, and the cancel action of the
 * notification shown while a campaign is being sent.
 */
public final class MainActivity {
    public static final String EXTRA_CANCEL_CAMPAIGN = "cz.garlelia.CANCEL_CAMPAIGN";

    private MainActivity() { }

    public static Class<?> entryActivity() {
        return MunicipalActivity.class;
    }

    /**
     * When the intent carries a campaign to cancel, its sending stops at once and the server is
     * asked to cancel it. The extra is removed so a recreated screen does not cancel again.
     */
    public static void cancelSendingMessages(Activity activity, Intent intent) {
        String groupId = intent == null ? null : intent.getStringExtra(EXTRA_CANCEL_CAMPAIGN);
        if (groupId == null) return;
        intent.removeExtra(EXTRA_CANCEL_CAMPAIGN);
        GetCampaignsService.cancel(groupId);
        String server = activity.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE)
                .getString("PREF_SERVER", "");
        Common.getWebService(server).cancelCampaign(groupId).enqueue(new Callback<>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                boolean cancelled = response.isSuccessful() && response.body() != null
                        && Boolean.TRUE.equals(response.body().getSuccess());
                Toast.makeText(activity, cancelled ? R.string.campaign_cancelled
                        : R.string.campaign_cancel_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable throwable) {
                Toast.makeText(activity, R.string.campaign_cancel_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
