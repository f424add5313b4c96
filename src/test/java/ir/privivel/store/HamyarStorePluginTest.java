/*
 * Covers the HamyarStore methods that do not bill: installSource, openStorePage and openInBrowser.
 * The install source and the installed Bazaar activity are set up in Robolectric's package
 * manager. Started intents are read back from the application shadow, one per
 * getNextStartedActivity call.
 */
package ir.privivel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.getcapacitor.JSObject;

import ir.privivel.WebCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HamyarStorePluginTest {

    private final WebCode web = new WebCode();

    private JSObject call(String method, JSObject options) {
        return web.call("HamyarStore", method, options);
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void installSourceTellsBazaarFromOtherInstallers() {
        // With no installer recorded, the source is expected to be site.
        assertEquals("site", call("installSource", new JSObject()).getJSObject("data").getString("source"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("ir.privivel", InstallSource.BAZAAR_PACKAGE, InstallSource.BAZAAR_PACKAGE);
        JSObject data = call("installSource", new JSObject()).getJSObject("data");
        assertEquals("bazaar", data.getString("source"));
        assertEquals(InstallSource.BAZAAR_PACKAGE, data.getString("installer"));
        assertFalse(data.getBool("bazaarOnly"));
    }

    @Test
    public void openStorePageOpensTheAppsPageInBazaarOrRejects() {
        // With checkActivities on, Robolectric refuses intents that no installed activity
        // resolves, so before any Bazaar activity exists the call is expected to reject with
        // bazaar_not_installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSObject answer = call("openStorePage", new JSObject());
        assertEquals("bazaar_not_installed", answer.getJSObject("error").getString("code"));

        ComponentName bazaar = new ComponentName(InstallSource.BAZAAR_PACKAGE, "com.farsitel.bazaar.Main");
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("bazaar");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(bazaar);
        // An activity in Bazaar's package with a VIEW, DEFAULT, bazaar-scheme filter is what lets
        // the store-page intent resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(bazaar, details);
        assertTrue(call("openStorePage", new JSObject()).getBool("success"));
        Intent store = started();
        assertEquals("bazaar://details?id=ir.privivel", store.getDataString());
        assertEquals(InstallSource.BAZAAR_PACKAGE, store.getPackage());
    }

    @Test
    public void openInBrowserHandsWebUrlsToABrowserAndRejectsOthers() {
        assertTrue(call("openInBrowser", new JSObject().put("url", "https://example.com/a")).getBool("success"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/a", view.getDataString());

        // An intent: scheme and a missing url are both expected to give failed.
        for (JSObject bad : new JSObject[] {new JSObject().put("url", "intent://x"), new JSObject()}) {
            assertEquals("failed", call("openInBrowser", bad).getJSObject("error").getString("code"));
        }
    }
}
