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

        if (filter.matches(result)) {
            LockHolder widget = this.filter;
            msg = new FoundResult(widget.getReason());
        } else {
            msg = ConstraintsMet.INSTANCE;
        }

        ResultSink sink = this.sink;
        ResultConsumer object = (ResultConsumer) sink;
        object.accept(msg);
    }
}
