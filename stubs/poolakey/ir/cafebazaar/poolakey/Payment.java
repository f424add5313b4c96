// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls. It answers from BazaarStandIn, as the Bazaar app would on this device,
// and calls back on the caller's thread.
package ir.cafebazaar.poolakey;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultRegistry;

import ir.cafebazaar.poolakey.callback.ConnectionCallback;
import ir.cafebazaar.poolakey.callback.ConsumeCallback;
import ir.cafebazaar.poolakey.callback.PurchaseCallback;
import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback;
import ir.cafebazaar.poolakey.callback.SkuDetailsCallback;
import ir.cafebazaar.poolakey.config.PaymentConfiguration;
import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.entity.SkuDetails;
import ir.cafebazaar.poolakey.exception.BazaarNotFoundException;
import ir.cafebazaar.poolakey.request.PurchaseRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Payment {

  private final Context context;

  /**
   * configuration is ignored here, so this stub runs no local security check on purchases, unlike
   * Poolakey, which uses the configuration for that check.
   */
  public Payment(Context context, PaymentConfiguration configuration) {
    this.context = context;
  }

  /** Binds to the Bazaar app; fails with BazaarNotFoundException when it is not installed. */
  public Connection connect(Function1<ConnectionCallback, Unit> callback) {
    ConnectionCallback listener = new ConnectionCallback();
    callback.invoke(listener);
    Connection connection = new Connection();
    try {
      // The stub only checks that the Bazaar package is installed and reports before connect
      // returns, whereas Poolakey binds to Bazaar's billing service and reports once that binding
      // is made.
      context.getPackageManager().getPackageInfo(BazaarStandIn.BAZAAR_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      connection.setState(new ConnectionState.FailedToConnect());
      listener.failed.invoke(new BazaarNotFoundException());
      return connection;
    }
    connection.setState(new ConnectionState.Connected());
    BazaarStandIn.openConnections++;
    listener.succeed.invoke();
    return connection;
  }

  public void getInAppSkuDetails(List<String> skuIds, Function1<SkuDetailsCallback, Unit> callback) {
    details(BazaarStandIn.inAppCatalogue, skuIds, callback);
  }

  public void getSubscriptionSkuDetails(List<String> skuIds, Function1<SkuDetailsCallback, Unit> callback) {
    details(BazaarStandIn.subscriptionCatalogue, skuIds, callback);
  }

  private static void details(
      Map<String, SkuDetails> catalogue,
      List<String> skuIds,
      Function1<SkuDetailsCallback, Unit> callback
  ) {
    SkuDetailsCallback listener = new SkuDetailsCallback();
    callback.invoke(listener);
    List<SkuDetails> found = new ArrayList<>();
    for (String id : skuIds) {
      if (catalogue.containsKey(id)) {
        found.add(catalogue.get(id));
      }
    }
    listener.succeed.invoke(found);
  }

  /**
   * registry is ignored here: no Bazaar payment screen opens, and the outcome comes at once from
   * BazaarStandIn.paying, whereas Poolakey launches Bazaar's purchase activity through the
   * registry.
   */
  public void purchaseProduct(
      ActivityResultRegistry registry,
      PurchaseRequest request,
      Function1<PurchaseCallback, Unit> callback
  ) {
    buy(BazaarStandIn.inAppCatalogue, BazaarStandIn.inAppPurchases, request, callback);
  }

  public void subscribeProduct(
      ActivityResultRegistry registry,
      PurchaseRequest request,
      Function1<PurchaseCallback, Unit> callback
  ) {
    buy(BazaarStandIn.subscriptionCatalogue, BazaarStandIn.subscriptions, request, callback);
  }

  private void buy(
      Map<String, SkuDetails> catalogue,
      List<PurchaseInfo> purchases,
      PurchaseRequest request,
      Function1<PurchaseCallback, Unit> callback
  ) {
    PurchaseCallback listener = new PurchaseCallback();
    callback.invoke(listener);
    if (!catalogue.containsKey(request.getProductId())) {
      listener.failedToBeginFlow.invoke(
          new IllegalStateException("unknown product " + request.getProductId()));
      return;
    }
    if (!BazaarStandIn.paying) {
      listener.canceled.invoke();
      return;
    }
    BazaarStandIn.orders++;
    PurchaseInfo info = new PurchaseInfo(
        UUID.randomUUID().toString(),
        request.getProductId(),
        "order-" + BazaarStandIn.orders,
        request.getPayload(),
        System.currentTimeMillis()
    );
    purchases.add(info);
    listener.succeed.invoke(info);
  }

  public void getPurchasedProducts(Function1<PurchaseQueryCallback, Unit> callback) {
    query(BazaarStandIn.inAppPurchases, callback);
  }

  public void getSubscribedProducts(Function1<PurchaseQueryCallback, Unit> callback) {
    query(BazaarStandIn.subscriptions, callback);
  }

  private static void query(List<PurchaseInfo> purchases, Function1<PurchaseQueryCallback, Unit> callback) {
    PurchaseQueryCallback listener = new PurchaseQueryCallback();
    callback.invoke(listener);
    listener.succeed.invoke(new ArrayList<>(purchases));
  }

  /** Removes a recorded in-app purchase; an unknown token fails. */
  public void consumeProduct(String purchaseToken, Function1<ConsumeCallback, Unit> callback) {
    ConsumeCallback listener = new ConsumeCallback();
    callback.invoke(listener);
    for (PurchaseInfo info : BazaarStandIn.inAppPurchases) {
      if (info.getPurchaseToken().equals(purchaseToken)) {
        BazaarStandIn.inAppPurchases.remove(info);
        listener.succeed.invoke();
        return;
      }
    }
    listener.failed.invoke(new IllegalArgumentException("unknown purchase token"));
  }
}
