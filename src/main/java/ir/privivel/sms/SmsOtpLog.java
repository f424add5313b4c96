package ir.privivel.sms;

import android.util.Log;

/** Thin logging helper — silent unless `SmsOtp` DEBUG level is enabled. */
final class SmsOtpLog {

    static final String TAG = "SmsOtp";

    private SmsOtpLog() {}

    /**
     * Checked on every call, so enabling the tag takes effect without a restart.
     */
    static boolean enabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    static void d(String msg) {
        if (enabled()) Log.d(TAG, msg);
    }
}
