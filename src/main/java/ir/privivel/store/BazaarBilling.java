/*
 * Defines the billing contract the plugin codes against: string error codes handed to
 * Callback.fail, plain value types for catalogue entries and purchases, and the store operations.
 * Callers connect first, then query products, start purchases or subscriptions, list owned items
 * and consume tokens. Each result arrives asynchronously through a Callback, as either ok or fail.
 */
package ir.privivel.store;

import androidx.activity.ComponentActivity;

import java.util.List;

/**
 * Thin seam over the Bazaar billing library so the plugin is written against
 * an interface.
 */
public interface BazaarBilling {

  /**
   * Error codes passed as the code argument of Callback.fail; the plugin forwards them unchanged
   * as the rejection code to the JavaScript side.
   */
  final String BAZAAR_NOT_INSTALLED = "bazaar_not_installed";
  final String CANCELED = "canceled";
  final String FAILED = "failed";
  final String NOT_SUPPORTED = "bazaar_not_supported";
  final String NOT_CONFIGURED = "not_configured";

  /**
   * Result sink for asynchronous operations: a value arrives via ok, or an error code from the
   * constants above plus a message arrives via fail.
   */
  interface Callback<T> {
    void ok(T value);

    void fail(String code, String message);
  }

  final class Product {
    public final String sku;
    public final String price;
    public final String title;

    public Product(String sku, String price, String title) {
      this.sku = sku;
      this.price = price;
      this.title = title;
    }
  }

  final class Purchase {
    public final String purchaseToken;
    public final String productId;
    public final String orderId;
    public final String payload;
    public final long purchaseTime;

    public Purchase(
        String purchaseToken,
        String productId,
        String orderId,
        String payload,
        long purchaseTime
    ) {
      this.purchaseToken = purchaseToken;
      this.productId = productId;
      this.orderId = orderId;
      this.payload = payload;
      this.purchaseTime = purchaseTime;
    }
  }

  /** True once an RSA key is present. */
  boolean isConfigured();

  /** Bind to Bazaar. Must be called before the other methods. */
  void connect(Callback<Void> callback);

  void disconnect();

  void products(List<String> productIds, Callback<List<Product>> callback);

  void purchase(
      ComponentActivity activity,
      String productId,
      String payload,
      Callback<Purchase> callback
  );

  void purchases(Callback<List<Purchase>> callback);

  void subscribe(
      ComponentActivity activity,
      String productId,
      String payload,
      Callback<Purchase> callback
  );

  void subscriptions(Callback<List<Purchase>> callback);

  void consume(String purchaseToken, Callback<Void> callback);
}
