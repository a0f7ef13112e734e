/*
 * Turns each result into a constraints message and hands it to the sink. The message is a
 * FoundResult carrying the filter's reason when the filter matches, and otherwise the shared
 * ConstraintsMet instance.
 */
package app.filter;

import app.events.ConstraintsMet;
import app.events.ConstraintsState;
import app.events.FoundResult;
import app.results.ResultConsumer;
import app.results.ResultSink;

public final class FilterDispatcher {
    public final LockHolder filter;
    public final ResultSink sink;

    public FilterDispatcher(LockHolder filter, ResultSink listener) {
        this.filter = filter;
        this.sink = listener;
    }

    public final void dispatch(Object result) {
        final LockHolder filter = this.filter;
        final ConstraintsState msg;

        // The sink must be a ResultConsumer, since the message is delivered through that cast.
        if (filter.matches(result)) {
            msg = new FoundResult(this.filter.getReason());
        } else {
            msg = ConstraintsMet.INSTANCE;
        }

        ((ResultConsumer) this.sink).accept(msg);
    }
}
