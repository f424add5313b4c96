// Stand-in for Poolakey (Bazaar's billing library), which no registry here serves: only the members
// that PoolakeyBilling calls.
package ir.cafebazaar.poolakey.callback;

import ir.cafebazaar.poolakey.entity.PurchaseInfo;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PurchaseCallback {

  public Function1<PurchaseInfo, Unit> succeed = info -> Unit.INSTANCE;
  public Function0<Unit> canceled = () -> Unit.INSTANCE;
  public Function1<Throwable, Unit> failed = e -> Unit.INSTANCE;
  public Function1<Throwable, Unit> failedToBeginFlow = e -> Unit.INSTANCE;

  public void purchaseSucceed(Function1<PurchaseInfo, Unit> block) {
    succeed = block;
  }

  public void purchaseCanceled(Function0<Unit> block) {
    canceled = block;
  }

  public void purchaseFailed(Function1<Throwable, Unit> block) {
    failed = block;
  }

  public void failedToBeginFlow(Function1<Throwable, Unit> block) {
    failedToBeginFlow = block;
  }
}
