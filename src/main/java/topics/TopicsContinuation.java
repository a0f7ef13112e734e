/*
 * Holds the state for resuming a suspended call: invokeSuspend stores the resumed value in result,
 * sets the sign bit of stateFlags, and passes itself back into AlertItem.execute together with
 * outer and a null middle argument.
 */
package topics;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation for the suspending call of {@link AlertItem}.
 */
public final class TopicsContinuation extends ContinuationImpl {

  public Object result;
  public int stateFlags;
  public AlertItem repository;

  public final AlertItem outer;
  public TopicsContinuation(AlertItem outer, Continuation completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.stateFlags |= Integer.MIN_VALUE;
    return AlertItem.execute(outer, null, this);
  }
}
