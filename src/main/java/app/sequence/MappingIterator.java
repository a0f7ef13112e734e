/*
 * Lazily maps each element of a TransformedSequence's source: hasNext defers to a SourceIterator
 * over that source, and next applies the sequence's CancelHandler to each element as it is
 * fetched. Removal is refused.
 */
package app.sequence;

import app.sources.SourceIterator;

import java.util.Iterator;

public final class MappingIterator implements Iterator {
    public final TransformedSequence transform;
    public final Iterator source;

    public MappingIterator(TransformedSequence transform) {
        this.transform = transform;
        this.source = new SourceIterator(transform.source);
    }

    @Override
    public final boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public final Object next() {
        return transform.transform.invoke(this.source.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
