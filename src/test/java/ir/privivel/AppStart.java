/*
 * Replays a file of plugin calls against the running app and prints what comes back, rather than
 * testing it. Each non-blank line is parsed as one JSON call and posted through a single WebCode,
 * so all calls share one activity and its plugin state. After each post, only the fromNative
 * scripts added since the previous read are printed, because unread() keeps a cursor.
 */
package ir.privivel;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs the app under Robolectric, its host here, and posts each plugin call of
 * the JSON-lines file named by -Dcalls ({"pluginId", "methodName", "options"} a line) as the web
 * code would, printing every answer and event that comes back. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        WebCode web = new WebCode();
        // Without -Dcalls the property is null and Paths.get throws a NullPointerException, so the
        // run stops before any call is posted.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSObject call = new JSObject(line);
            // A line with no options still posts an empty object, so the plugin is never handed
            // null options.
            JSObject options = call.getJSObject("options", new JSObject());
            System.out.println("> " + call.getString("pluginId") + "." + call.getString("methodName") + " " + options);
            web.post(call.getString("pluginId"), call.getString("methodName"), options);
            // Events for a listener added on an earlier line are printed under whichever later
            // call is posted when they are finally read.
            for (JSObject answer : web.unread()) {
                System.out.println("< window.Capacitor.fromNative(" + answer + ")");
            }
        }
    }
}
