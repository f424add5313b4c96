// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ConsumeCallback {

  public Function0<Unit> succeed = () -> Unit.INSTANCE;
  public Function1<Throwable, Unit> failed = e -> Unit.INSTANCE;

  public void consumeSucceed(Function0<Unit> block) {
    succeed = block;
  }

  public void consumeFailed(Function1<Throwable, Unit> block) {
    failed = block;
  }
}
