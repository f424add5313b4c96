/*
 * Exposes install-source detection, store and browser launching, and Bazaar billing to a Capacitor
 * web layer. load creates one BazaarBilling instance that every billing method shares. Each
 * billing method validates its arguments, then goes through withConnection, which connects on the
 * main thread and runs the real request only after connect succeeds. Backend results are mapped to
 * JSObject and JSArray values and resolved, and failures reject the call with the backend's
 * message and error code. handleOnDestroy closes the connection.
 */
package ir.privivel.store;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@CapacitorPlugin(name = "HamyarStore")
public class HamyarStorePlugin extends Plugin {

  private BazaarBilling billing;

  @Override
  public void load() {
    // Created once per plugin instance; all billing methods share it and its connection state.
    billing = BillingFactory.create(getContext());
  }

  @PluginMethod
  public void installSource(PluginCall call) {
    String installer = InstallSource.installer(getContext());
    JSObject result = new JSObject();
    // classify maps only the Bazaar package to "bazaar"; any other installer, including null when
    // unknown, gives "site".
    result.put("source", InstallSource.classify(installer));
    result.put("bazaarOnly", false);
    result.put("installer", installer);
    call.resolve(result);
  }

  @PluginMethod
  public void openStorePage(PluginCall call) {
    Intent store = new Intent(
        Intent.ACTION_VIEW,
        Uri.parse("bazaar://details?id=" + getContext().getPackageName())
    );
    store.setPackage(InstallSource.BAZAAR_PACKAGE);
    // NEW_TASK lets the launch work when the context is not an Activity.
    store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      getContext().startActivity(store);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      // Bazaar is not installed or is disabled
      call.reject("کافه بازار روی این گوشی نیست", BazaarBilling.BAZAAR_NOT_INSTALLED);
    }
  }

  @PluginMethod
  public void openInBrowser(PluginCall call) {
    // A missing url defaults to the empty string, which has no scheme and is rejected below.
    Uri target = Uri.parse(call.getString("url", ""));
    String scheme = target.getScheme();

    // only plain web URLs are handed to another app
    if (!"https".equals(scheme) && !"http".equals(scheme)) {
      call.reject("نشانی نامعتبر است", BazaarBilling.FAILED);
      return;
    }

    // no package pin: the VIEW intent goes to whichever browser handles the URL
    Intent view = new Intent(Intent.ACTION_VIEW, target);
    // BROWSABLE restricts the candidates to activities that accept links opened from a browser
    // context.
    view.addCategory(Intent.CATEGORY_BROWSABLE);
    view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      getContext().startActivity(view);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      call.reject("مرورگری روی این گوشی پیدا نشد", BazaarBilling.FAILED);
    }
  }

  @PluginMethod
  public void billingStatus(PluginCall call) {
    JSObject result = new JSObject();
    // Reports only whether a key is present; it does not contact the store.
    result.put("configured", billing.isConfigured());
    call.resolve(result);
  }

  @PluginMethod
  public void getProducts(PluginCall call) {
    List<String> productIds = new ArrayList<>();
    try {
      // An absent productIds yields an empty list. If reading an element throws JSONException, the
      // call is rejected before any connection is attempted.
      JSArray ids = call.getArray("productIds", new JSArray());
      for (int i = 0; i < ids.length(); i++) {
        productIds.add(ids.getString(i));
      }
    } catch (JSONException e) {
      call.reject("productIds نامعتبر است", BazaarBilling.FAILED);
      return;
    }

    // Wrapping the request in withConnection guarantees the backend is connected, and its payment
    // object exists, by the time products runs.
    withConnection(call, () -> billing.products(productIds, new BazaarBilling.Callback<List<BazaarBilling.Product>>() {
      @Override
      public void ok(List<BazaarBilling.Product> products) {
        // Each Product becomes {sku, price, title}; an empty result resolves with an empty
        // products array.
        JSArray items = new JSArray();
        for (BazaarBilling.Product product : products) {
          JSObject item = new JSObject();
          item.put("sku", product.sku);
          item.put("price", product.price);
          item.put("title", product.title);
          items.put(item);
        }
        JSObject result = new JSObject();
        result.put("products", items);
        call.resolve(result);
      }

      @Override
      public void fail(String code, String message) {
        call.reject(message, code);
      }
    }));
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    String productId = call.getString("productId", "");
    String payload = call.getString("payload", "");
    // Both values are required. An absent key defaults to the empty string and so counts as
    // missing.
    if (productId.isEmpty() || payload.isEmpty()) {
      call.reject("productId و payload لازم است", BazaarBilling.FAILED);
      return;
    }
    // Checked up front because the purchase flow is launched through the Activity's result
    // registry. getActivity is read again inside the action, after the asynchronous connect.
    if (getActivity() == null) {
      call.reject("صفحه\u200cی اپ در دسترس نیست", BazaarBilling.FAILED);
      return;
    }

    withConnection(
        call,
        () -> billing.purchase(getActivity(), productId, payload, new BazaarBilling.Callback<BazaarBilling.Purchase>() {
          @Override
          public void ok(BazaarBilling.Purchase purchase) {
            call.resolve(toJs(purchase));
          }

          @Override
          public void fail(String code, String message) {
            call.reject(message, code);
          }
        })
    );
  }

  @PluginMethod
  public void getPurchases(PluginCall call) {
    // Lists owned one-time products; subscriptions are listed separately by getSubscriptions.
    withConnection(call, () -> billing.purchases(new BazaarBilling.Callback<List<BazaarBilling.Purchase>>() {
      @Override
      public void ok(List<BazaarBilling.Purchase> purchases) {
        JSObject result = new JSObject();
        result.put("purchases", toJsList(purchases));
        call.resolve(result);
      }

      @Override
      public void fail(String code, String message) {
        call.reject(message, code);
      }
    }));
  }

  @PluginMethod
  public void subscribe(PluginCall call) {
    String productId = call.getString("productId", "");
    String payload = call.getString("payload", "");
    if (productId.isEmpty() || payload.isEmpty()) {
      call.reject("productId و payload لازم است", BazaarBilling.FAILED);
      return;
    }
    if (getActivity() == null) {
      call.reject("صفحه\u200cی اپ در دسترس نیست", BazaarBilling.FAILED);
      return;
    }

    // Same flow as purchase, except the backend starts Bazaar's subscription flow.
    withConnection(
        call,
        () -> billing.subscribe(getActivity(), productId, payload, new BazaarBilling.Callback<BazaarBilling.Purchase>() {
          @Override
          public void ok(BazaarBilling.Purchase purchase) {
            call.resolve(toJs(purchase));
          }

          @Override
          public void fail(String code, String message) {
            call.reject(message, code);
          }
        })
    );
  }

  @PluginMethod
  public void getSubscriptions(PluginCall call) {
    withConnection(call, () -> billing.subscriptions(new BazaarBilling.Callback<List<BazaarBilling.Purchase>>() {
      @Override
      public void ok(List<BazaarBilling.Purchase> purchases) {
        JSObject result = new JSObject();
        result.put("purchases", toJsList(purchases));
        call.resolve(result);
      }

      @Override
      public void fail(String code, String message) {
        call.reject(message, code);
      }
    }));
  }

  @PluginMethod
  public void consume(PluginCall call) {
    String purchaseToken = call.getString("purchaseToken", "");
    // An empty token is rejected locally without connecting to the store.
    if (purchaseToken.isEmpty()) {
      call.reject("purchaseToken لازم است", BazaarBilling.FAILED);
      return;
    }

    withConnection(call, () -> billing.consume(purchaseToken, new BazaarBilling.Callback<Void>() {
      @Override
      public void ok(Void value) {
        call.resolve();
      }

      @Override
      public void fail(String code, String message) {
        call.reject(message, code);
      }
    }));
  }

  @Override
  protected void handleOnDestroy() {
    // billing is null if load never ran. Otherwise disconnect releases the store connection, so a
    // later withConnection reconnects.
    if (billing != null) {
      billing.disconnect();
    }
    super.handleOnDestroy();
  }

  /** Connects to the store, then runs the action; rejects the call if it cannot. */
  private void withConnection(PluginCall call, Runnable action) {
    // connect is issued on the main thread, and the action runs inside its ok callback, so the
    // request only runs after a new or already live connection. A connect failure, including a
    // missing RSA key, rejects the call and the action never runs.
    getBridge().executeOnMainThread(() ->
        billing.connect(new BazaarBilling.Callback<Void>() {
          @Override
          public void ok(Void value) {
            action.run();
          }

          @Override
          public void fail(String code, String message) {
            call.reject(message, code);
          }
        })
    );
  }

  /**
   * Maps a Purchase to a plain object with the same five field names; purchaseTime stays a long.
   */
  private static JSObject toJs(BazaarBilling.Purchase purchase) {
    JSObject item = new JSObject();
    item.put("purchaseToken", purchase.purchaseToken);
    item.put("productId", purchase.productId);
    item.put("orderId", purchase.orderId);
    item.put("payload", purchase.payload);
    item.put("purchaseTime", purchase.purchaseTime);
    return item;
  }

  /**
   * Keeps the input order; an empty list gives an empty array.
   */
  private static JSArray toJsList(List<BazaarBilling.Purchase> purchases) {
    JSArray items = new JSArray();
    for (BazaarBilling.Purchase purchase : purchases) {
      items.put(toJs(purchase));
    }
    return items;
  }
}
