/*
 * HashSet subclass that adds no fields or methods of its own.
 */
package app.ui.callbacks;

import java.util.HashSet;

public final class TrackedSet extends HashSet {
}
