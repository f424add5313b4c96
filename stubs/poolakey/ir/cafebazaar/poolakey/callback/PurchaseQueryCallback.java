// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.callback;

import ir.cafebazaar.poolakey.entity.PurchaseInfo;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class PurchaseQueryCallback {

  public Function1<List<PurchaseInfo>, Unit> succeed = purchases -> Unit.INSTANCE;
  public Function1<Throwable, Unit> failed = e -> Unit.INSTANCE;

  public void querySucceed(Function1<List<PurchaseInfo>, Unit> block) {
    succeed = block;
  }

  public void queryFailed(Function1<Throwable, Unit> block) {
    failed = block;
  }
}
