package app.queue;

/**
 * An item ordered by priority, the lowest number first (SortComparator kind 5).
 */
public class PriorityItem {
    public int priority;
}
