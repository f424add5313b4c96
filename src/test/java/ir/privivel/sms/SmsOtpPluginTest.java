/*
 * Drives the SMS one-time-code plugin through the bridge while the test plays Play services' part.
 * It grants the sender permission, sends SMS_RETRIEVED broadcasts with a status and an optional
 * consent intent, and returns the user's answer on the consent sheet through the activity result.
 * Before each test, a listener for smsOtp is posted, and its callbackId collects the events.
 * Together the tests fix when a consent sheet is started, how one is held across a pause, and
 * which answers reach JS.
 */
package ir.privivel.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import ir.privivel.WebCode;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SmsOtpPluginTest {

    private static final String GMS = "com.google.android.gms";

    private final WebCode web = new WebCode();
    /**
     * callbackId of the smsOtp listener; web.answers(listener) returns every event delivered to
     * it.
     */
    private String listener;

    @Before
    public void listenForSmsOtp() {
        // Play services, the real sender, holds the permission that the receiver asks of senders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // The listener is posted before any start call, so every later event is routed to this
        // callbackId.
        listener = web.post("SmsOtpPlugin", "addListener", new JSObject().put("eventName", "smsOtp"));
    }

    private JSObject call(String method) {
        return web.call("SmsOtpPlugin", method, new JSObject());
    }

    private static Intent consent(String packageName) {
        // A consent intent aimed at a package. The tests use GMS for the expected sender and
        // another package to check that a foreign target gets no consent sheet.
        return new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT").setPackage(packageName);
    }

    /** The broadcast that Play services sends when a message arrives. */
    private static void smsRetrieved(int status, Intent consent) {
        Intent broadcast = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        // A null consent leaves EXTRA_CONSENT_INTENT out, which is the case of a SUCCESS broadcast
        // that carries no consent intent.
        if (consent != null) broadcast.putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
        // settle then delivers the broadcast and runs whatever the receiver posts in response.
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        WebCode.settle();
    }

    private Intent launchedConsent() {
        // Pops the next activity started for a result. null means nothing was started since the
        // last pop, so each check consumes what it sees.
        ShadowActivity.IntentForResult started = shadowOf(web.activity()).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    /** The user's answer on the consent sheet. */
    private void answer(Intent consent, int resultCode, String message) {
        // A null message gives null result data, as when the sheet is declined; otherwise the text
        // goes in EXTRA_SMS_MESSAGE.
        Intent data = message == null ? null : new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        // receiveResult matches the launched consent intent to the request code the plugin used
        // and delivers the result to it.
        shadowOf(web.activity()).receiveResult(consent, resultCode, data);
        WebCode.settle();
    }

    private static boolean receiverRegistered() {
        for (ShadowApplication.Wrapper wrapper
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Matched by type, because getRegisteredReceivers lists every receiver of the
            // application.
            if (wrapper.getBroadcastReceiver() instanceof SmsOtpReceiver) return true;
        }
        return false;
    }

    @Test
    public void startWithoutPlayServicesResolvesNotStartedAndRegistersTheReceiver() {
        // The test expects success with started false when Play services are not available, while
        // the receiver is still registered.
        JSObject answer = call("startSmsCodeHint");
        assertTrue(answer.getBool("success"));
        assertFalse(answer.getJSObject("data").getBool("started"));
        assertTrue(receiverRegistered());
    }

    @Test
    public void anAllowedSmsReachesJsAsAnEvent() {
        call("startSmsCodeHint");
        smsRetrieved(CommonStatusCodes.SUCCESS, consent(GMS));
        Intent launched = launchedConsent();
        assertNotNull(launched);
        // RESULT_OK with text must produce exactly one event, carrying that text with source sms.
        answer(launched, Activity.RESULT_OK, "code 4821");

        List<JSObject> events = web.answers(listener);
        assertEquals(1, events.size());
        assertEquals("code 4821", events.get(0).getJSObject("data").getString("text"));
        assertEquals("sms", events.get(0).getJSObject("data").getString("source"));
    }

    @Test
    public void aConsentArrivingWhilePausedIsHeldUntilResume() {
        call("startSmsCodeHint");
        // Pausing before the broadcast makes the consent arrive while the activity is not resumed.
        // Nothing may start until resume and a settle.
        web.controller.pause();
        smsRetrieved(CommonStatusCodes.SUCCESS, consent(GMS));
        assertNull(launchedConsent());
        web.controller.resume();
        WebCode.settle();
        assertNotNull(launchedConsent());
    }

    @Test
    public void noConsentIsLaunchedForTimeoutAnotherStatusNoConsentOrAForeignTarget() {
        call("startSmsCodeHint");
        // These four broadcasts must all be ignored: TIMEOUT, ERROR, SUCCESS with no consent, and
        // SUCCESS with consent aimed at a package other than Play services. One null check covers
        // them all, because any started consent would still be waiting to be popped.
        smsRetrieved(CommonStatusCodes.TIMEOUT, consent(GMS));
        smsRetrieved(CommonStatusCodes.ERROR, consent(GMS));
        smsRetrieved(CommonStatusCodes.SUCCESS, null);
        smsRetrieved(CommonStatusCodes.SUCCESS, consent("com.example.other"));
        assertNull(launchedConsent());
    }

    @Test
    public void aDeclineOrAnEmptyMessageSendsNoEvent() {
        call("startSmsCodeHint");
        smsRetrieved(CommonStatusCodes.SUCCESS, consent(GMS));
        // Each consent is popped right after its broadcast, so each answer reaches its own consent
        // request.
        answer(launchedConsent(), Activity.RESULT_CANCELED, null);
        smsRetrieved(CommonStatusCodes.SUCCESS, consent(GMS));
        answer(launchedConsent(), Activity.RESULT_OK, "");
        assertTrue(web.answers(listener).isEmpty());
    }

    @Test
    public void stopUnregistersTheReceiverAndDropsAHeldConsent() {
        // Stop is expected to succeed even when nothing was started.
        assertTrue(call("stopSmsCodeHint").getBool("success"));

        call("startSmsCodeHint");
        web.controller.pause();
        smsRetrieved(CommonStatusCodes.SUCCESS, consent(GMS));
        // Stop must drop the consent held from the paused broadcast, so the resume that follows
        // starts nothing.
        assertTrue(call("stopSmsCodeHint").getBool("success"));
        assertFalse(receiverRegistered());
        web.controller.resume();
        WebCode.settle();
        assertNull(launchedConsent());
    }

    @Test
    public void readClipboardGivesThePrimaryClipTextOrNull() {
        // With an empty clipboard the answer's data has no text key at all, not an empty string.
        assertFalse(call("readClipboard").getJSObject("data").has("text"));
        ClipboardManager clipboard =
                (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("otp", "4821"));
        assertEquals("4821", call("readClipboard").getJSObject("data").getString("text"));
    }
}
