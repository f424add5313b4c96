/*
 * Implements the billing contract on top of the poolakey library. The RSA key is trimmed and
 * stored at construction. connect lazily builds one Payment with SecurityCheck enabled for that
 * key and keeps the returned Connection. Every other operation uses that Payment, so connect must
 * have succeeded first. Each library callback is turned into a single Callback.ok or
 * Callback.fail; codeOf reduces exceptions to an error code, and library entities are copied into
 * Product and Purchase values.
 */
package ir.privivel.store;

import android.content.Context;

import androidx.activity.ComponentActivity;

import ir.cafebazaar.poolakey.Connection;
import ir.cafebazaar.poolakey.ConnectionState;
import ir.cafebazaar.poolakey.Payment;
import ir.cafebazaar.poolakey.callback.PurchaseCallback;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.config.SecurityCheck;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.entity.SkuDetails;
import ir.cafebazaar.poolakey.exception.BazaarNotFoundException;
import ir.cafebazaar.poolakey.exception.BazaarNotSupportedException;
import ir.cafebazaar.poolakey.exception.IAPNotSupportedException;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Bazaar (Cafe Bazaar) implementation of {@link BazaarBilling}, backed by
 * poolakey.
 *
 * The Payment object is created on the first connect.
 */
final class PoolakeyBilling implements BazaarBilling {

  private final Context context;
  private final String rsaPublicKey;
  private Payment payment;
  private Connection connection;

  PoolakeyBilling(Context context, String rsaPublicKey) {
    // The application context is kept rather than the context passed in.
    this.context = context.getApplicationContext();
    // A null key becomes empty and surrounding whitespace is trimmed, so a blank key counts as not
    // configured.
    this.rsaPublicKey = rsaPublicKey == null ? "" : rsaPublicKey.trim();
  }

  @Override
  public boolean isConfigured() {
    return !rsaPublicKey.isEmpty();
  }

  @Override
  public void connect(BazaarBilling.Callback<Void> callback) {
    if (!isConfigured()) {
      callback.fail(BazaarBilling.NOT_CONFIGURED, "کلید RSA بازار در این build نیست");
      return;
    }
    // A live connection is reused. Any other state, including a connection cleared by disconnect,
    // starts a new connect.
    if (connection != null && connection.getState() instanceof ConnectionState.Connected) {
      callback.ok(null);
      return;
    }
    // Payment is created once and reused across reconnects.
    if (payment == null) {
      payment = new Payment(context, new PaymentConfiguration(new SecurityCheck.Enable(rsaPublicKey)));
    }

    // A one-element array lets the lambdas change it. It makes the callback fire at most once, so
    // a disconnect after success, or any second event, is ignored.
    boolean[] settled = {false};
    connection = payment.connect(connect -> {
      connect.connectionSucceed(() -> {
        if (!settled[0]) {
          settled[0] = true;
          callback.ok(null);
        }
        return Unit.INSTANCE;
      });
      connect.connectionFailed(e -> {
        if (!settled[0]) {
          settled[0] = true;
          // String.valueOf turns a null message into the text "null" instead of passing null.
          callback.fail(codeOf(e), String.valueOf(e.getMessage()));
        }
        return Unit.INSTANCE;
      });
      // A disconnect that arrives before success or failure counts as a failed connect.
      connect.disconnected(() -> {
        if (!settled[0]) {
          settled[0] = true;
          callback.fail(BazaarBilling.FAILED, "اتصال به بازار قطع شد");
        }
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    });
  }

  @Override
  public void products(List<String> productIds, BazaarBilling.Callback<List<BazaarBilling.Product>> callback) {
    // one-time and recurring products live in different Bazaar catalogues
    payment.getInAppSkuDetails(productIds, inApp -> {
      inApp.getSkuDetailsSucceed(details -> {
        // Example: for ids [a, b] where either is found in-app, the call resolves at once with
        // only the in-app details. If none match, the same ids are looked up as subscriptions. An
        // empty id list resolves immediately with no second query.
        if (!details.isEmpty() || productIds.isEmpty()) {
          callback.ok(toProducts(details));
          return Unit.INSTANCE;
        }
        // nothing in-app: the caller asked for subscription skus
        payment.getSubscriptionSkuDetails(productIds, subscription -> {
          subscription.getSkuDetailsSucceed(subDetails -> {
            callback.ok(toProducts(subDetails));
            return Unit.INSTANCE;
          });
          subscription.getSkuDetailsFailed(e -> {
            callback.fail(codeOf(e), String.valueOf(e.getMessage()));
            return Unit.INSTANCE;
          });
          return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
      });
      inApp.getSkuDetailsFailed(e -> {
        callback.fail(codeOf(e), String.valueOf(e.getMessage()));
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    });
  }

  @Override
  public void purchase(
      ComponentActivity activity,
      String productId,
      String payload,
      BazaarBilling.Callback<BazaarBilling.Purchase> callback
  ) {
    startPurchase(activity, productId, payload, false, callback);
  }

  @Override
  public void subscribe(
      ComponentActivity activity,
      String productId,
      String payload,
      BazaarBilling.Callback<BazaarBilling.Purchase> callback
  ) {
    startPurchase(activity, productId, payload, true, callback);
  }

  /** Launches the Bazaar purchase screen (or the subscription flow). */
  private void startPurchase(
      ComponentActivity activity,
      String productId,
      String payload,
      boolean subscription,
      BazaarBilling.Callback<BazaarBilling.Purchase> callback
  ) {
    PurchaseRequest request = new PurchaseRequest(productId, payload, null);
    // Both flows share this wiring, and each outcome maps to one callback call: success goes to
    // ok, user cancel to CANCELED, and both failure kinds to a code from codeOf.
    Function1<PurchaseCallback, Unit> wire = purchaseCallback -> {
      purchaseCallback.purchaseSucceed(info -> {
        callback.ok(toPurchase(info));
        return Unit.INSTANCE;
      });
      purchaseCallback.purchaseCanceled(() -> {
        callback.fail(BazaarBilling.CANCELED, "خرید لغو شد");
        return Unit.INSTANCE;
      });
      purchaseCallback.purchaseFailed(e -> {
        callback.fail(codeOf(e), String.valueOf(e.getMessage()));
        return Unit.INSTANCE;
      });
      purchaseCallback.failedToBeginFlow(e -> {
        callback.fail(codeOf(e), String.valueOf(e.getMessage()));
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    };

    if (subscription) {
      // Both flows launch through the given activity's ActivityResultRegistry.
      payment.subscribeProduct(activity.getActivityResultRegistry(), request, wire);
    } else {
      payment.purchaseProduct(activity.getActivityResultRegistry(), request, wire);
    }
  }

  /**
   * Copies sku, price and title in order; all other SkuDetails fields are dropped.
   */
  private static List<BazaarBilling.Product> toProducts(List<SkuDetails> details) {
    List<BazaarBilling.Product> products = new ArrayList<>();
    for (SkuDetails detail : details) {
      products.add(new BazaarBilling.Product(detail.getSku(), detail.getPrice(), detail.getTitle()));
    }
    return products;
  }

  @Override
  public void purchases(BazaarBilling.Callback<List<BazaarBilling.Purchase>> callback) {
    // Queries purchased one-time products; subscriptions come from getSubscribedProducts below.
    payment.getPurchasedProducts(query -> {
      query.querySucceed(infos -> {
        List<BazaarBilling.Purchase> purchases = new ArrayList<>();
        for (PurchaseInfo info : infos) {
          purchases.add(toPurchase(info));
        }
        callback.ok(purchases);
        return Unit.INSTANCE;
      });
      query.queryFailed(e -> {
        callback.fail(codeOf(e), String.valueOf(e.getMessage()));
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    });
  }

  @Override
  public void subscriptions(BazaarBilling.Callback<List<BazaarBilling.Purchase>> callback) {
    payment.getSubscribedProducts(query -> {
      query.querySucceed(infos -> {
        List<BazaarBilling.Purchase> purchases = new ArrayList<>();
        for (PurchaseInfo info : infos) {
          purchases.add(toPurchase(info));
        }
        callback.ok(purchases);
        return Unit.INSTANCE;
      });
      query.queryFailed(e -> {
        callback.fail(codeOf(e), String.valueOf(e.getMessage()));
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    });
  }

  @Override
  public void consume(String purchaseToken, BazaarBilling.Callback<Void> callback) {
    payment.consumeProduct(purchaseToken, consume -> {
      consume.consumeSucceed(() -> {
        callback.ok(null);
        return Unit.INSTANCE;
      });
      consume.consumeFailed(e -> {
        callback.fail(codeOf(e), String.valueOf(e.getMessage()));
        return Unit.INSTANCE;
      });
      return Unit.INSTANCE;
    });
  }

  @Override
  public void disconnect() {
    // Clearing the field makes the next connect open a fresh connection, while the Payment itself
    // is kept.
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }

  /**
   * Copies the five fields the plugin uses; purchaseTime keeps the library's long value.
   */
  private static BazaarBilling.Purchase toPurchase(PurchaseInfo info) {
    return new BazaarBilling.Purchase(
        info.getPurchaseToken(),
        info.getProductId(),
        info.getOrderId(),
        info.getPayload(),
        info.getPurchaseTime()
    );
  }

  /**
   * Maps exceptions to the contract's codes: Bazaar missing gives BAZAAR_NOT_INSTALLED, Bazaar or
   * in-app billing unsupported gives NOT_SUPPORTED, and anything else gives FAILED.
   */
  private static String codeOf(Throwable e) {
    if (e instanceof BazaarNotFoundException) {
      return BazaarBilling.BAZAAR_NOT_INSTALLED;
    }
    if (e instanceof BazaarNotSupportedException || e instanceof IAPNotSupportedException) {
      return BazaarBilling.NOT_SUPPORTED;
    }
    return BazaarBilling.FAILED;
  }
}
