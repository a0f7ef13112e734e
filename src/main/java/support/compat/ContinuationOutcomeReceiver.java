/*
 * Adapts a platform OutcomeReceiver to a Kotlin coroutine continuation, resuming it with either
 * the result or the wrapped error. The inherited boolean records whether an outcome has arrived.
 */
package support.compat;

import android.os.OutcomeReceiver;

import kotlin.coroutines.Continuation;
import app.oauth.util.CommonUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ContinuationOutcomeReceiver extends AtomicBoolean implements OutcomeReceiver {
   public final Continuation continuation;

   public ContinuationOutcomeReceiver(Continuation continuation) {
      super(false);
      this.continuation = continuation;
   }

   public void onError(Throwable error) {
      // compareAndSet lets only the first onResult or onError resume the continuation and ignores
      // later calls. Resuming a continuation twice fails.
      if(this.compareAndSet(false, true)) {
         this.continuation.resumeWith(CommonUtils.wrapException(error));
      }

   }

   public void onResult(Object result) {
      if(this.compareAndSet(false, true)) {
         this.continuation.resumeWith(result);
      }

   }

   @Override
   public String toString() {
      // Reports whether an outcome has already been delivered.
      boolean received = this.get();
      StringBuilder builder = new StringBuilder();
      builder.append("ContinuationOutcomeReceiver(outcomeReceived = ");
      builder.append(received);
      builder.append(')');
      return builder.toString();
   }
}
