// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.entity;

/**
 * Holds five fields, unlike Poolakey's PurchaseInfo, which also carries package name, purchase
 * state, original JSON and signature.
 */
public final class PurchaseInfo {

  private final String purchaseToken;
  private final String productId;
  private final String orderId;
  private final String payload;
  private final long purchaseTime;

  public PurchaseInfo(String purchaseToken, String productId, String orderId, String payload, long purchaseTime) {
    this.purchaseToken = purchaseToken;
    this.productId = productId;
    this.orderId = orderId;
    this.payload = payload;
    this.purchaseTime = purchaseTime;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public String getProductId() {
    return productId;
  }

  public String getOrderId() {
    return orderId;
  }

  public String getPayload() {
    return payload;
  }

  public long getPurchaseTime() {
    return purchaseTime;
  }
}
