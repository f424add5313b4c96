/*
 * Exercises the HamyarStore billing methods through the bridge against the Poolakey stub, whose
 * static BazaarStandIn state is cleared before each test. Whether Bazaar counts as installed
 * depends on the Robolectric package manager, which the stub's connect consults. Catalogue entries
 * and the paying switch are set per test. Successful answers are read through data, which asserts
 * success, and failures through code, which reads error.code.
 */
package ir.privivel.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import ir.cafebazaar.poolakey.BazaarStandIn;
import ir.cafebazaar.poolakey.entity.SkuDetails;
import ir.privivel.WebCode;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final WebCode web = new WebCode();

    @Before
    public void emptyStore() {
        // BazaarStandIn is static and outlives each test, so without reset, products, purchases,
        // the paying flag and the connection count would carry over between tests.
        BazaarStandIn.reset();
    }

    private static void installBazaar() {
        PackageInfo bazaar = new PackageInfo();
        // A package name alone is enough, because the stub's connect only asks getPackageInfo for
        // this package.
        bazaar.packageName = InstallSource.BAZAAR_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(bazaar);
    }

    private JSObject call(String method, JSObject options) {
        return web.call("HamyarStore", method, options);
    }

    private JSObject data(String method, JSObject options) {
        JSObject answer = call(method, options);
        // The answer is used as the failure message, so a rejection shows its error.
        assertTrue(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("data");
    }

    private String code(String method, JSObject options) {
        // A successful answer carries no error object, so using this on one fails the test with an
        // exception.
        return call(method, options).getJSObject("error").getString("code");
    }

    private static JSObject ids(String... ids) {
        return new JSObject().put("productIds", new JSArray(Arrays.asList(ids)));
    }

    private static JSObject order(String productId) {
        // The fixed payload user-7 is what a paid purchase is expected to echo back.
        return new JSObject().put("productId", productId).put("payload", "user-7");
    }

    @Test
    public void billingStatusSaysBillingIsConfigured() {
        assertTrue(data("billingStatus", new JSObject()).getBool("configured"));
    }

    @Test
    public void getProductsReadsInAppThenSubscriptionCatalogue() throws Exception {
        installBazaar();
        BazaarStandIn.addInAppProduct(new SkuDetails("coins_100", "10000", "100 coins"));
        BazaarStandIn.addSubscriptionProduct(new SkuDetails("vip_month", "50000", "VIP"));

        // Asking for coins_100 returns only the in-app entry. vip_month is found the same way in
        // the subscription catalogue, and an empty id list gives an empty array rather than an
        // error.
        JSONArray products = data("getProducts", ids("coins_100")).getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("coins_100", products.getJSONObject(0).getString("sku"));
        assertEquals("10000", products.getJSONObject(0).getString("price"));
        assertEquals("100 coins", products.getJSONObject(0).getString("title"));
        assertEquals("vip_month", data("getProducts", ids("vip_month"))
                .getJSONArray("products").getJSONObject(0).getString("sku"));
        assertEquals(0, data("getProducts", ids()).getJSONArray("products").length());
    }

    @Test
    public void aPurchaseIsUnpaidUntilPaidThenListedAndConsumedOnce() throws Exception {
        installBazaar();
        BazaarStandIn.addInAppProduct(new SkuDetails("coins_100", "10000", "100 coins"));
        // Paying is false after reset, so the stub cancels the flow and records nothing; the
        // plugin is expected to report code canceled.
        assertEquals("canceled", code("purchase", order("coins_100")));
        assertEquals(0, data("getPurchases", new JSObject()).getJSONArray("purchases").length());

        BazaarStandIn.setPaying(true);
        JSObject purchase = data("purchase", order("coins_100"));
        assertEquals("coins_100", purchase.getString("productId"));
        assertEquals("user-7", purchase.getString("payload"));
        JSONArray purchases = data("getPurchases", new JSObject()).getJSONArray("purchases");
        assertEquals(1, purchases.length());
        // The answer from purchase and the listed purchase must share token, orderId and time,
        // since the stub's buy makes all three once.
        String token = purchases.getJSONObject(0).getString("purchaseToken");
        assertEquals(purchase.getString("purchaseToken"), token);
        assertEquals(purchase.getString("orderId"), purchases.getJSONObject(0).getString("orderId"));
        assertEquals(purchase.getLong("purchaseTime"), purchases.getJSONObject(0).getLong("purchaseTime"));

        data("consume", new JSObject().put("purchaseToken", token));
        assertEquals(0, data("getPurchases", new JSObject()).getJSONArray("purchases").length());
        // The first consume removed the token, so a second consume with it is expected to fail
        // with code failed.
        assertEquals("failed", code("consume", new JSObject().put("purchaseToken", token)));
    }

    @Test
    public void aSubscriptionIsUnpaidUntilPaidThenListed() throws Exception {
        installBazaar();
        BazaarStandIn.addSubscriptionProduct(new SkuDetails("vip_month", "50000", "VIP"));
        assertEquals("canceled", code("subscribe", order("vip_month")));

        BazaarStandIn.setPaying(true);
        JSObject subscription = data("subscribe", order("vip_month"));
        JSONArray subscriptions = data("getSubscriptions", new JSObject()).getJSONArray("purchases");
        assertEquals(1, subscriptions.length());
        assertEquals(subscription.getString("purchaseToken"), subscriptions.getJSONObject(0).getString("purchaseToken"));
        // Subscriptions are kept in their own list, so getPurchases stays empty.
        assertEquals(0, data("getPurchases", new JSObject()).getJSONArray("purchases").length());
    }

    @Test
    public void withoutBazaarEveryBillingCallRejectsNotInstalled() {
        // No installBazaar here, so the stub's connect fails with BazaarNotFoundException, and
        // every method, consume included, is expected to map that to bazaar_not_installed.
        assertEquals("bazaar_not_installed", code("getProducts", ids("coins_100")));
        assertEquals("bazaar_not_installed", code("purchase", order("coins_100")));
        assertEquals("bazaar_not_installed", code("getPurchases", new JSObject()));
        assertEquals("bazaar_not_installed", code("subscribe", order("vip_month")));
        assertEquals("bazaar_not_installed", code("getSubscriptions", new JSObject()));
        assertEquals("bazaar_not_installed", code("consume", new JSObject().put("purchaseToken", "t")));
    }

    @Test
    public void emptyFieldsRejectBeforeBazaarIsAsked() {
        // Bazaar is not installed, so getting failed instead of bazaar_not_installed shows these
        // checks come before connecting: a missing payload, then a missing productId, then a
        // missing token.
        assertEquals("failed", code("purchase", new JSObject().put("productId", "coins_100")));
        assertEquals("failed", code("subscribe", new JSObject().put("payload", "user-7")));
        assertEquals("failed", code("consume", new JSObject()));
    }

    @Test
    public void theConnectionIsReusedAndClosedWhenTheActivityIsDestroyed() {
        installBazaar();
        data("getPurchases", new JSObject());
        data("getSubscriptions", new JSObject());
        // Two calls but a count of one, so the plugin reused its first Connected binding.
        assertEquals(1, BazaarStandIn.openConnections());
        // Destroying the activity must disconnect that connection, which brings the stub's count
        // back to 0.
        web.controller.pause().stop().destroy();
        assertEquals(0, BazaarStandIn.openConnections());
    }
}
