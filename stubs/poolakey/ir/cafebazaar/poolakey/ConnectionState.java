// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey;

public abstract class ConnectionState {

  public static final class Connected extends ConnectionState {}

  public static final class FailedToConnect extends ConnectionState {}

  public static final class Disconnected extends ConnectionState {}
}
