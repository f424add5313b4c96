// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.request;

public final class PurchaseRequest {

  private final String productId;
  private final String payload;

  /**
   * dynamicPriceToken is dropped here, while Poolakey keeps it with the request.
   */
  public PurchaseRequest(String productId, String payload, String dynamicPriceToken) {
    this.productId = productId;
    this.payload = payload;
  }

  public String getProductId() {
    return productId;
  }

  public String getPayload() {
    return payload;
  }
}
