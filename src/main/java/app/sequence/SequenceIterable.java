/*
 * Adapts an IterationSource to Iterable, handing out a new SourceIterator on every iterator()
 * call.
 */
package app.sequence;

import app.sources.IterationSource;
import app.sources.SourceIterator;

import java.util.Iterator;

public final class SequenceIterable implements Iterable {
    public final IterationSource source;

    public SequenceIterable(IterationSource source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new SourceIterator(this.source);
    }
}
