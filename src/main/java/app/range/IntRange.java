/*
 * Builds an inclusive int range on Kotlin's IntProgression and adds containment, emptiness,
 * hashing and value equality, under which all empty ranges count as equal.
 */
package app.range;

import kotlin.ranges.IntProgression;

public final class IntRange extends IntProgression {
    public final boolean contains(int value) {
        // Only the bounds are checked, not the step: for 1..5 with step 2, contains(2) is still
        // true.
        return getFirst() <= value && value <= getLast();
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof IntRange) {
            // Two empty ranges compare equal whatever their bounds, so 5..1 equals 1..0. Otherwise
            // first and last must both match, and step is never compared.
            if (!this.isEmpty() || !((IntRange)other).isEmpty()) {
                IntRange otherRange = (IntRange)other;
                if (getFirst() != otherRange.getFirst()) {
                    return false;
                }

                if (getLast() != otherRange.getLast()) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Every empty range hashes to -1, which keeps the hash consistent with equals; 2..3 hashes
        // to 2*31+3 = 65.
        return this.isEmpty() ? -1 : (getFirst() * 31 + getLast());
    }

    @Override
    public final boolean isEmpty() {
        return getFirst() > getLast();
    }

    @Override
    public final String toString() {
        return getFirst() + ".." + getLast();
    }

    public IntRange(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
    /**
     * Shared empty range: 1 > 0 makes isEmpty true.
     */
    public static final IntRange EMPTY = new IntRange(1, 0, 1);
}
