/*
 * Test harness that launches MainActivity under Robolectric and talks to its Capacitor bridge as
 * the page script would. post wraps a call in a message with a fresh callbackId, hands it to the
 * WebView's androidBridge JavaScript interface, then settles every looper. Replies arrive as
 * evaluated scripts, which WebViewStandIn records and fromNative parses. answers filters all
 * parsed messages by callbackId, while unread keeps a cursor into the script list so each message
 * is handed out once. The constructor runs setup and one settle, so an instance can post as soon
 * as it exists.
 */
package ir.privivel;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import ir.privivel.webview.WebViewStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the web code's part: starts MainActivity from the launcher intent, as Android does, posts
 * plugin calls to the bridge's androidBridge interface as Capacitor's JS does, and reads what comes
 * back through window.Capacitor.fromNative.
 */
public final class WebCode {

    /**
     * fromNative strips this prefix and the closing parenthesis from a script to reach its JSON.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    /**
     * Counter behind callbackIds: the first post uses cb1, the next cb2, and so on, so ids are
     * unique within one WebCode.
     */
    private int callbacks = 0;
    /** How many evaluated scripts unread() has gone through. */
    private int read = 0;

    public WebCode() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("ir.privivel", "ir.privivel.MainActivity");
        // setup() runs create, start, postCreate, resume and visible, so the bridge and its
        // plugins exist before the first post.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs what startup queued, so that work has finished before the instance is handed out.
        settle();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Posts one plugin call; returns its callbackId. */
    public String post(String pluginId, String methodName, JSObject options) {
        String callbackId = "cb" + (++callbacks);
        JSObject message = new JSObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .put("type", "message");
        // This cast relies on the object registered under androidBridge being a MessageHandler;
        // otherwise it throws ClassCastException.
        MessageHandler bridge = (MessageHandler) shadowOf(activity().getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        // Without settling, a plugin that answers through a looper would not yet have evaluated
        // its reply, and call would find nothing.
        settle();
        return callbackId;
    }

    /** Posts one plugin call and returns its answer: {success, data} or {success, error}. */
    public JSObject call(String pluginId, String methodName, JSObject options) {
        List<JSObject> answers = answers(post(pluginId, methodName, options));
        // Takes the last message for the id, so for a listener's callbackId it is the latest
        // event. null means nothing has answered yet.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    /** Every fromNative message for one callbackId so far (answers, and events of a listener). */
    public List<JSObject> answers(String callbackId) {
        List<JSObject> found = new ArrayList<>();
        // Always scans from index 0, so it also sees messages that unread has already returned.
        for (JSObject message : fromNative(0)) {
            if (callbackId.equals(message.getString("callbackId"))) found.add(message);
        }
        return found;
    }

    /** The fromNative messages not read before. */
    public List<JSObject> unread() {
        List<JSObject> messages = fromNative(read);
        // The cursor is set to the script count, not the message count, because fromNative indexes
        // into all evaluated scripts, including ones that are not fromNative.
        read = scripts().size();
        return messages;
    }

    private List<String> scripts() {
        // The cast holds only if the WebView's shadow is a WebViewStandIn.
        WebViewStandIn webView = Shadow.extract(activity().getBridge().getWebView());
        return webView.getEvaluatedJavascript();
    }

    /** The fromNative messages among the scripts evaluated from index from on. */
    private List<JSObject> fromNative(int from) {
        List<String> scripts = scripts();
        List<JSObject> messages = new ArrayList<>();
        for (String script : scripts.subList(from, scripts.size())) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            try {
                // For window.Capacitor.fromNative({"callbackId":"cb1"}) this keeps everything
                // after the prefix and drops the last character, leaving {"callbackId":"cb1"}; it
                // assumes the script ends with ")".
                messages.add(new JSObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException e) {
                // A fromNative script that is not valid JSON fails the test at once and names the
                // script.
                throw new IllegalStateException(script, e);
            }
        }
        return messages;
    }

    /** Runs what the main thread and the bridge's plugin thread have queued, until both are idle. */
    public static void settle() {
        // Several rounds are needed because idling one looper can post work to another looper
        // already visited in that round. Work that bounces between loopers more than four times
        // stays queued.
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }
}
