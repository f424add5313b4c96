// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.entity;

public final class SkuDetails {

  private final String sku;
  private final String price;
  private final String title;

  public SkuDetails(String sku, String price, String title) {
    this.sku = sku;
    this.price = price;
    this.title = title;
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  public String getTitle() {
    return title;
  }
}
