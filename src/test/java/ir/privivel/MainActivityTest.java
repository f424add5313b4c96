/*
 * Checks that a launcher start of MainActivity leaves the three plugins registered on the bridge
 * and the WebView text zoom at 100 percent.
 */
package ir.privivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePluginsAndPinsTextZoom() {
        WebCode web = new WebCode();
        // These are the same pluginId strings that the other tests post through WebCode.
        for (String name : new String[] {"SystemBarColor", "SmsOtpPlugin", "HamyarStore"}) {
            assertNotNull(name, web.activity().getBridge().getPlugin(name));
        }
        assertEquals(100, web.activity().getBridge().getWebView().getSettings().getTextZoom());
    }
}
