// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.config;

public abstract class SecurityCheck {

  /** Checks purchases against the app's Bazaar RSA public key. */
  public static final class Enable extends SecurityCheck {

    /**
     * The key is dropped here, while Poolakey's Enable keeps it to verify purchase signatures.
     */
    public Enable(String rsaPublicKey) {}
  }
}
