/*
 * Handles the SMS_RETRIEVED broadcast that Play services sends after startSmsUserConsent.
 * onReceive reads the Status from the extras, ignores timeouts and any other code that is not a
 * success, and on success pulls out the consent intent and hands it to the plugin's launchConsent.
 * status and consentIntent both try the typed lookup on API 33 and up, fall back to the untyped
 * lookup, and return null when reading fails.
 */
package ir.privivel.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives SMS retriever broadcasts from Google Play Services and forwards the consent
 * intent to `SmsOtpPlugin`.
 */
public class SmsOtpReceiver extends BroadcastReceiver {

    /**
     * The plugin that created this receiver; registerReceiver makes a new instance for each
     * registration.
     */
    private final SmsOtpPlugin plugin;

    public SmsOtpReceiver(SmsOtpPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored without logging.
        if (intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;

        Bundle extras = intent.getExtras();
        if (extras == null) {
            SmsOtpLog.d("onReceive: extras=null — رد");
            return;
        }
        Status status = status(extras);
        // A missing Status counts as DEVELOPER_ERROR, so the broadcast falls into the non-success
        // branch below and is dropped.
        int code = (status != null) ? status.getStatusCode() : CommonStatusCodes.DEVELOPER_ERROR;
        SmsOtpLog.d(
                "onReceive status="
                        + code
                        + " ("
                        + CommonStatusCodes.getStatusCodeString(code)
                        + ")");

        if (code == CommonStatusCodes.TIMEOUT) {
            // A timeout means no matching SMS arrived while Play services was listening, so
            // nothing is sent to the plugin.
            SmsOtpLog.d("  TIMEOUT — ساکت؛ ورود دستی مسیر است");
            return;
        }
        if (code != CommonStatusCodes.SUCCESS) {
            SmsOtpLog.d("  وضعیت غیرمنتظره — رد");
            return;
        }
        Intent consentIntent = consentIntent(intent);
        if (consentIntent == null) {
            SmsOtpLog.d("  ⚠️ SUCCESS ولی EXTRA_CONSENT_INTENT نبود — رد");
            return;
        }
        plugin.launchConsent(consentIntent);
    }

    private static Status status(Bundle extras) {
        try {
            // Setting the class loader lets the Status parcelable be unmarshalled from the bundle.
            extras.setClassLoader(Status.class.getClassLoader());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    Status s =
                            extras.getParcelable(SmsRetriever.EXTRA_STATUS, Status.class);
                    // A null from the typed lookup falls through to the untyped lookup below
                    // instead of returning null at once.
                    if (s != null) return s;
                } catch (RuntimeException e) {
                    SmsOtpLog.d("  امضای تایپ‌دار EXTRA_STATUS افتاد: " + e);
                }
            }
            return extras.getParcelable(SmsRetriever.EXTRA_STATUS);
        } catch (Exception e) {
            SmsOtpLog.d("  EXTRA_STATUS خوانده نشد: " + e);
            return null;
        }
    }

    private static Intent consentIntent(Intent intent) {
        try {
            // The class loader is set before the extras are read so the nested Intent can be
            // unmarshalled.
            intent.setExtrasClassLoader(Intent.class.getClassLoader());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    Intent i =
                            intent.getParcelableExtra(
                                    SmsRetriever.EXTRA_CONSENT_INTENT, Intent.class);
                    if (i != null) return i;
                } catch (RuntimeException e) {
                    SmsOtpLog.d("  امضای تایپ‌دار EXTRA_CONSENT_INTENT افتاد: " + e);
                }
            }
            return intent.getParcelableExtra(SmsRetriever.EXTRA_CONSENT_INTENT);
        } catch (Exception e) {
            SmsOtpLog.d("  EXTRA_CONSENT_INTENT خوانده نشد: " + e);
            return null;
        }
    }
}
