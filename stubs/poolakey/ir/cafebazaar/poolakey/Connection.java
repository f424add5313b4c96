// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey;

/** A binding to the Bazaar app, as Payment.connect returns it. */
public final class Connection {

  private ConnectionState state = new ConnectionState.Disconnected();

  public ConnectionState getState() {
    return state;
  }

  void setState(ConnectionState state) {
    this.state = state;
  }

  /** Unbinds from Bazaar; the connection is then Disconnected. */
  public void disconnect() {
    // In this stub, disconnect only lowers BazaarStandIn's count, whereas Poolakey unbinds from
    // Bazaar's billing service.
    if (state instanceof ConnectionState.Connected) {
      BazaarStandIn.openConnections--;
    }
    state = new ConnectionState.Disconnected();
  }
}
