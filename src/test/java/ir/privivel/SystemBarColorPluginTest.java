/*
 * Exercises the SystemBarColor plugin through the bridge and reads the result from the activity's
 * window: the decor view's ColorDrawable background and the insets controller's light-status-bar
 * flag. Each test gets a fresh activity from its own WebCode field. The last test paints the decor
 * black before each trigger, so its assertions can only pass if the plugin applies its colour
 * again.
 */
package ir.privivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.view.WindowCompat;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemBarColorPluginTest {

    private final WebCode web = new WebCode();

    private JSObject set(JSObject options) {
        return web.call("SystemBarColor", "set", options);
    }

    private View decor() {
        return web.activity().getWindow().getDecorView();
    }

    private int background() {
        // The cast holds only while the background is a plain colour; any other drawable makes
        // this throw ClassCastException.
        return ((ColorDrawable) decor().getBackground()).getColor();
    }

    private boolean lightStatusBars() {
        // A light status bar appearance means dark icons, so this flag mirrors the darkIcons
        // option.
        return WindowCompat.getInsetsController(web.activity().getWindow(), decor())
                .isAppearanceLightStatusBars();
    }

    @Test
    public void setColoursTheWindowAndTheBarIcons() {
        assertTrue(set(new JSObject().put("color", "#1E88E5").put("darkIcons", false)).getBool("success"));
        assertEquals(Color.parseColor("#1E88E5"), background());
        assertFalse(lightStatusBars());

        // darkIcons defaults to true
        assertTrue(set(new JSObject().put("color", "#FFFFFF")).getBool("success"));
        assertEquals(Color.WHITE, background());
        assertTrue(lightStatusBars());
    }

    @Test
    public void setRejectsAMissingOrUnreadableColourAndKeepsTheLastOne() {
        set(new JSObject().put("color", "#1E88E5").put("darkIcons", false));
        for (JSObject bad : new JSObject[] {new JSObject(), new JSObject().put("color", "blue-ish")}) {
            // put changes bad in place and returns it, so the empty object becomes {darkIcons:
            // true}. If a rejected call were still applied, lightStatusBars would turn true and
            // the next asserts would catch it.
            assertFalse(set(bad.put("darkIcons", true)).getBool("success"));
            assertEquals(Color.parseColor("#1E88E5"), background());
            assertFalse(lightStatusBars());
        }
    }

    @Test
    public void getFontScaleGivesTheSystemFontScale() throws Exception {
        // setFontScale changes the configuration of the current Robolectric environment. The 0.001
        // delta absorbs the float-to-double widening of 1.3f.
        RuntimeEnvironment.setFontScale(1.3f);
        JSObject answer = web.call("SystemBarColor", "getFontScale", new JSObject());
        assertEquals(1.3, answer.getJSObject("data").getDouble("scale"), 0.001);
    }

    @Test
    public void theLastColourIsAppliedAgainOnResumeAndOnAConfigurationChange() {
        set(new JSObject().put("color", "#1E88E5"));

        // Painting black first means the later assert passes only if resuming painted the colour
        // again.
        decor().setBackgroundColor(Color.BLACK);
        web.controller.pause().resume();
        // Runs whatever the lifecycle callbacks queued on the loopers before the background is
        // checked.
        WebCode.settle();
        assertEquals(Color.parseColor("#1E88E5"), background());

        decor().setBackgroundColor(Color.BLACK);
        // Copies the current configuration, so orientation is the only change handed to the
        // activity.
        Configuration landscape = new Configuration(web.activity().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        web.controller.configurationChange(landscape);
        WebCode.settle();
        assertEquals(Color.parseColor("#1E88E5"), background());
    }
}
