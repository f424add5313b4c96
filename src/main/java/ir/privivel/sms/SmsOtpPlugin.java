/*
 * Connects the Play services SMS User Consent flow and the clipboard to JavaScript.
 * startSmsCodeHint asks Play services to watch for an SMS and registers an SmsOtpReceiver. The
 * receiver passes a consent intent to launchConsent, which launches it at once while the activity
 * is in the foreground, or holds it in pendingConsent until handleOnResume. handleConsentResult
 * turns an accepted result into an "smsOtp" event carrying the message text. stopSmsCodeHint and
 * handleOnDestroy unregister the receiver and drop any held intent.
 */
package ir.privivel.sms;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.phone.SmsRetriever;

@CapacitorPlugin(name = "SmsOtpPlugin")
public class SmsOtpPlugin extends Plugin {

    /**
     * isGmsIntent compares against this package name.
     */
    private static final String GMS_PACKAGE = "com.google.android.gms";

    /**
     * Created once in load; while it is null, launchConsent ignores every intent.
     */
    private ActivityResultLauncher<Intent> consentLauncher;
    private SmsOtpReceiver receiver;
    /**
     * Prevents registering twice and unregistering a receiver that was never registered; both
     * methods that change it are synchronized.
     */
    private boolean receiverRegistered = false;
    // Whether the activity is currently in the foreground
    private boolean resumed = false;
    /**
     * Holds at most one intent; a newer consent intent replaces an older one that was never
     * launched.
     */
    private Intent pendingConsent;

    @Override
    public void load() {
        // Registered in load, while the activity is being created, because the AndroidX result API
        // needs registration before the activity is started.
        consentLauncher =
                getBridge()
                        .registerForActivityResult(
                                new ActivityResultContracts.StartActivityForResult(), this::handleConsentResult);
    }

    // ---- Automatic SMS (user consent) -----------------------------------------

    @PluginMethod
    public void startSmsCodeHint(PluginCall call) {
        Activity activity = getActivity();
        // Resolves with started false instead of rejecting, so JS always gets a result.
        if (activity == null || activity.isFinishing()) {
            call.resolve(new JSObject().put("started", false));
            return;
        }
        SmsOtpLog.d("startSmsCodeHint()");
        try {
            SmsRetriever.getClient(activity)
                    .startSmsUserConsent(null)
                    .addOnSuccessListener(
                            activity,
                            unused -> {
                                SmsOtpLog.d("  startSmsUserConsent -> SUCCESS");
                                registerReceiver();
                                call.resolve(new JSObject().put("started", true));
                            })
                    .addOnFailureListener(
                            activity,
                            e -> {
                                SmsOtpLog.d("  startSmsUserConsent -> FAILURE: " + e);
                                // The receiver is registered even on failure, so a broadcast that
                                // still arrives reaches launchConsent; JS is told started is
                                // false.
                                registerReceiver();
                                call.resolve(new JSObject().put("started", false));
                            });
        } catch (Exception e) {
            // When the call throws before any listener is attached, no receiver is registered.
            SmsOtpLog.d("  startSmsUserConsent -> EXCEPTION: " + e);
            call.resolve(new JSObject().put("started", false));
        }
    }

    @PluginMethod
    public void stopSmsCodeHint(PluginCall call) {
        // Only this side stops: the receiver and any held consent intent.
        unregisterReceiver();
        pendingConsent = null;
        call.resolve();
    }

    // ---- Clipboard -------------------------------------------------------------
    // Returns the text of the current primary clip, or null.

    @PluginMethod
    public void readClipboard(PluginCall call) {
        JSObject ret = new JSObject();
        // readClipboardText gives null when there is no clip, no text, or an error, and that null
        // is what is sent as text.
        ret.put("text", readClipboardText());
        call.resolve(ret);
    }

    // ---- Consent launch ------------------------------------------------------

    void launchConsent(Intent consentIntent) {
        // Called from SmsOtpReceiver.onReceive. The checks run in order: the launcher must exist,
        // the intent must target Play services, and the activity must be resumed.
        if (consentLauncher == null) {
            SmsOtpLog.d("  launcher ثبت نشده — رد");
            return;
        }
        // Only accept consent intents that target Google Play services
        if (!isGmsIntent(consentIntent)) {
            SmsOtpLog.d("  ⛔ consent intent مقصدش گوگل‌پلی‌سرویس نیست — رد");
            return;
        }
        if (!resumed) {
            // Hold the consent until the activity resumes; handleOnResume launches it
            SmsOtpLog.d("  اپ در پیش‌زمینه نیست — consent نگه داشته شد");
            pendingConsent = consentIntent;
            return;
        }
        launchNow(consentIntent);
    }

    private void launchNow(Intent consentIntent) {
        try {
            SmsOtpLog.d("  اجرای برگه‌ی رضایت");
            // An exception here is only logged, so that consent intent is lost.
            consentLauncher.launch(consentIntent);
        } catch (Exception e) {
            SmsOtpLog.d("  اجرای consent نشد: " + e);
        }
    }

    private boolean isGmsIntent(Intent intent) {
        // A matching package is enough; otherwise the explicit component, or the activity the
        // system would resolve for the intent, must belong to Play services. An intent that
        // resolves to nothing fails.
        if (GMS_PACKAGE.equals(intent.getPackage())) return true;
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(getContext().getPackageManager());
        }
        return component != null && GMS_PACKAGE.equals(component.getPackageName());
    }

    private void handleConsentResult(ActivityResult result) {
        // When the user cancels or denies, no event is emitted.
        if (result.getResultCode() != Activity.RESULT_OK) {
            SmsOtpLog.d("consent رد شد (resultCode=" + result.getResultCode() + ")");
            return;
        }
        Intent data = result.getData();
        String message =
                (data == null)
                        ? null
                        : data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
        SmsOtpLog.d("consent پذیرفته شد — متن " + (message == null ? "نیامد" : "رسید"));
        // A missing or empty message emits nothing, so listeners only ever receive non-empty text.
        if (message != null && !message.isEmpty()) {
            notifySms(message);
        }
    }

    void notifySms(String message) {
        SmsOtpLog.d("notifySms len=" + message.length());
        JSObject data = new JSObject();
        data.put("text", message);
        data.put("source", "sms");
        // JS receives an "smsOtp" event with the message text and the source "sms".
        notifyListeners("smsOtp", data);
    }

    // ---- Clipboard read ------------------------------------------------------

    private String readClipboardText() {
        try {
            ClipboardManager cm =
                    (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Any missing step gives null, and only the text of the first clip item is read.
            if (cm == null || !cm.hasPrimaryClip()) return null;
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return null;
            CharSequence text = clip.getItemAt(0).getText();
            return text == null ? null : text.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // ---- Receiver registration -----------------------------------------------

    private synchronized void registerReceiver() {
        if (receiverRegistered) return;
        receiver = new SmsOtpReceiver(this);
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // The SEND_PERMISSION argument only accepts broadcasts from senders that hold that
        // permission. The receiver must be exported because the broadcast comes from another app.
        ContextCompat.registerReceiver(
                getContext(),
                receiver,
                filter,
                SmsRetriever.SEND_PERMISSION,
                null,
                ContextCompat.RECEIVER_EXPORTED);
        // Set only after registration returns, so the flag stays false if registerReceiver throws.
        receiverRegistered = true;
        SmsOtpLog.d("  گیرنده ثبت شد (EXPORTED)");
    }

    private synchronized void unregisterReceiver() {
        if (!receiverRegistered) return;
        try {
            // Android throws IllegalArgumentException when the receiver is not registered with
            // this context.
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // already unregistered
        }
        receiver = null;
        receiverRegistered = false;
    }

    // ---- Lifecycle -------------------------------------------------------------

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Set before a held intent is launched, so a new launchConsent call made from now on goes
        // straight to launchNow.
        resumed = true;
        if (pendingConsent != null) {
            Intent consent = pendingConsent;
            pendingConsent = null;
            launchNow(consent);
        }
    }

    @Override
    protected void handleOnPause() {
        // Cleared before super runs, so consent intents that arrive while paused are held rather
        // than launched.
        resumed = false;
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        // Tearing down here keeps the registered receiver from holding this plugin after the
        // activity is destroyed.
        unregisterReceiver();
        pendingConsent = null;
        super.handleOnDestroy();
    }
}
