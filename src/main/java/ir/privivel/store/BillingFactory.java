/*
 * Builds the billing backend, a PoolakeyBilling keyed with the RSA public key from build
 * configuration.
 */
package ir.privivel.store;

import android.content.Context;

import ir.privivel.BuildConfig;

final class BillingFactory {

  private BillingFactory() {
    // no instances
  }

  static BazaarBilling create(Context context) {
    return new PoolakeyBilling(context, BuildConfig.BAZAAR_RSA_PUBLIC_KEY);
  }
}
