/*
 * Sends a USSD request on a chosen SIM and reports the reply through the given
 * UssdResponseCallback on the given handler. After checking CALL_PHONE and READ_PHONE_STATE, it
 * binds a TelephonyManager to the slot's subscription, or to the default one. It then tries the
 * hidden ITelephony.handleUssdRequest through reflection, with a ResultReceiver that feeds the
 * same callback. Any failure on that path falls back to the public sendUssdRequest.
 */
package cz.garlelia.models;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.UssdResponse;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.android.internal.telephony.ITelephony;

import cz.garlelia.R;
import cz.garlelia.others.Common;

import java.lang.reflect.Method;

public class Ussd {

    public static void sendRequest(Context context, Integer simSlot, String request,
            TelephonyManager.UssdResponseCallback callback, Handler handler) throws Exception {
        if (
            ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                ||
            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
        ) throw new Exception(context.getString(R.string.error_permissions_required));

        Integer subscriptionId = Common.getSubscriptionId(context, simSlot);

        // A null id from Common.getSubscriptionId falls back to the system default subscription;
        // with no default either, a bare Exception without a message is thrown.
        if (subscriptionId == null) {
            subscriptionId = SubscriptionManager.getDefaultSubscriptionId();

            if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID)
                throw new Exception();
        }

        final TelephonyManager telephonyManager = (
                (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE)
        ).createForSubscriptionId(subscriptionId);

        // Adapts the hidden API's bundle reply to the callback: a null or empty return message
        // counts as a failure and passes the result code on, otherwise the text is delivered.
        final ResultReceiver receiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle ussdResponse) {
                if (ussdResponse == null)
                    throw new IllegalArgumentException("ussdResponse cannot be null.");

                final UssdResponse response =  ussdResponse.getParcelable("USSD_RESPONSE");

                if (response == null)
                    throw new IllegalArgumentException("response cannot be null.");

                final CharSequence returnMessage = response.getReturnMessage();
                final String request = response.getUssdRequest();

                if (TextUtils.isEmpty(returnMessage))
                    callback.onReceiveUssdResponseFailed(telephonyManager, request, resultCode);
                else
                    callback.onReceiveUssdResponse(telephonyManager, request, returnMessage);
            }
        };

        try {
            Class<?> clazz  = telephonyManager.getClass();
            // getDeclaredMethod looks only at the runtime class itself, so if the method is not
            // declared there the exception drops straight into the fallback below.
            Method method = clazz.getDeclaredMethod("getITelephony");
            method.setAccessible(true);
            ITelephony telephonyService = (ITelephony) method.invoke(telephonyManager);

            if (telephonyService != null)
                for (Method m : telephonyService.getClass().getMethods())
                    if (m.getName().equals("handleUssdRequest")) {
                        telephonyService.handleUssdRequest(subscriptionId, request, receiver);
                        return;
                    }

            throw new Exception();
        } catch (Exception e) {
            // Catches every exception from the reflective path, including one thrown by
            // handleUssdRequest itself; the public API calls the callback directly, so the
            // receiver goes unused here.
            telephonyManager.sendUssdRequest(request, callback, handler);
        }
    }
}
