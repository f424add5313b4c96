package ir.privivel.store;

import android.content.Context;

final class BillingFactory {

  private BillingFactory() {
    // no instances
  }

  /**
   * Called once from the plugin's load(); billing counts as configured whenever this key is
   * non-blank after trimming.
   */
  static BazaarBilling create(Context context) {
    return new PoolakeyBilling(context, "YOUR_BAZAAR_RSA_PUBLIC_KEY");
  }
}
