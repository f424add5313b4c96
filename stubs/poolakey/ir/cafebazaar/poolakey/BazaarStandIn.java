// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves. This class is the
// stand-in's own: the in-memory side of the Bazaar app on this device. Its catalogue and purchases
// are empty, and a purchase is unpaid, until a test's own call says otherwise.
package ir.cafebazaar.poolakey;

import ir.cafebazaar.poolakey.entity.PurchaseInfo;
import ir.cafebazaar.poolakey.entity.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BazaarStandIn {

  public static final String BAZAAR_PACKAGE = "com.farsitel.bazaar";

  static final Map<String, SkuDetails> inAppCatalogue = new LinkedHashMap<>();
  static final Map<String, SkuDetails> subscriptionCatalogue = new LinkedHashMap<>();
  static final List<PurchaseInfo> inAppPurchases = new ArrayList<>();
  static final List<PurchaseInfo> subscriptions = new ArrayList<>();
  static boolean paying = false;
  static int openConnections = 0;
  static int orders = 0;

  private BazaarStandIn() {}

  /** Empties the catalogue and the purchases, and makes purchases unpaid again. */
  public static void reset() {
    inAppCatalogue.clear();
    subscriptionCatalogue.clear();
    inAppPurchases.clear();
    subscriptions.clear();
    paying = false;
    openConnections = 0;
    orders = 0;
  }

  public static void addInAppProduct(SkuDetails product) {
    inAppCatalogue.put(product.getSku(), product);
  }

  public static void addSubscriptionProduct(SkuDetails product) {
    subscriptionCatalogue.put(product.getSku(), product);
  }

  /** Whether the user pays in the purchase flow (true) or leaves it (false). */
  public static void setPaying(boolean pay) {
    paying = pay;
  }

  /** How many connections are bound to Bazaar now. */
  public static int openConnections() {
    return openConnections;
  }
}
