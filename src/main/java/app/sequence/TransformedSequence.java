/*
 * Pairs an IterationSource with a CancelHandler; each iterator() call returns a new
 * MappingIterator that applies the handler to the source's elements.
 */
package app.sequence;

import app.handlers.CancelHandler;
import app.sources.IterationSource;

import java.util.Iterator;

public final class TransformedSequence implements BolusSession {
    public final IterationSource source;
    public final CancelHandler transform;

    public TransformedSequence(IterationSource source, CancelHandler transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public final Iterator iterator() {
        return new MappingIterator(this);
    }
}
