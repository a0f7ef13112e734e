package app.database;

/**
 * Lock held while a long read of the database runs (reports and charts), so the reads see one
 * consistent state.
 */
public final class DatabaseLock {
    public static final Object LOCK = new Object();
}
