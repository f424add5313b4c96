// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.exception;

public final class BazaarNotFoundException extends IllegalStateException {}
