// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.callback;

import ir.cafebazaar.poolakey.entity.SkuDetails;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SkuDetailsCallback {

  public Function1<List<SkuDetails>, Unit> succeed = details -> Unit.INSTANCE;
  public Function1<Throwable, Unit> failed = e -> Unit.INSTANCE;

  public void getSkuDetailsSucceed(Function1<List<SkuDetails>, Unit> block) {
    succeed = block;
  }

  public void getSkuDetailsFailed(Function1<Throwable, Unit> block) {
    failed = block;
  }
}
