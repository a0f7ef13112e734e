/*
 * Steps through an arithmetic sequence of ints from first to last, both included, by a fixed step,
 * and boxes each value through next(). nextInt returns the values one by one and clears pending
 * once last itself has been returned.
 */
package app.range;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator<Object> {
    public final int step;
    public boolean pending;
    public int nextValue;

    public final int last;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;

        // A positive step needs first <= last, and a zero or negative step needs first >= last;
        // otherwise the sequence is empty.
        if (step > 0) {
            this.pending = first <= last;
        } else {
            this.pending = first >= last;
        }

        // When the sequence is empty, nextValue is parked at last, so the first nextInt finds
        // value == last with pending false and throws.
        this.nextValue = pending ? first : last;
    }

    public final int nextInt() {
        int value = this.nextValue;
        // Example: first 1, last 5, step 2 gives 1, 3, 5, and returning 5 clears pending instead
        // of stepping. Iteration only stops when value equals last, so last must be reachable from
        // first in whole steps.
        if (value == this.last) {
            if (!this.pending) {
                throw new NoSuchElementException();
            }

            this.pending = false;
        } else {
            this.nextValue += this.step;
        }

        return value;
    }

    @Override
    public final boolean hasNext() {
        return this.pending;
    }

    @Override
    public final Object next() {
        return this.nextInt();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
