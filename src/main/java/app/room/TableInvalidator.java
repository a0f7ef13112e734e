package app.room;

import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Finds the tables flagged in room_table_modification_log and tells the observers of those tables.
 * The refresh itself is ActionRunnable task 20.
 */
public final class TableInvalidator {
    public final RoomDatabase database;
    public final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    public final AtomicBoolean pendingRefresh = new AtomicBoolean(false);
    public final HashMap<InvalidationTracker.Observer, ObserverEntry> observerMap = new HashMap<>();
    public volatile SupportSQLiteStatement cleanupStatement;
    public volatile boolean initialized;

    public TableInvalidator(RoomDatabase database) {
        this.database = database;
    }

    /**
     * Called once the database is open: prepares the statement that clears the flags.
     */
    public void internalInit(SupportSQLiteDatabase db) {
        synchronized (this) {
            if (initialized) {
                return;
            }
            cleanupStatement = db.compileStatement("UPDATE room_table_modification_log SET invalidated = 0 WHERE invalidated = 1 ");
            initialized = true;
        }
    }

    /**
     * False while the database is closed or not opened yet; opening it runs internalInit.
     */
    public boolean ensureInitialized() {
        if (!database.isOpen()) {
            return false;
        }
        if (!initialized) {
            database.getOpenHelper().getWritableDatabase();
        }
        return initialized;
    }

    public void addObserver(InvalidationTracker.Observer observer, int[] tableIds, String[] tableNames) {
        synchronized (observerMap) {
            observerMap.put(observer, new ObserverEntry(observer, tableIds, tableNames));
        }
    }

    /**
     * One observer with the ids and names of the tables it watches.
     */
    public static final class ObserverEntry {
        public final InvalidationTracker.Observer observer;
        public final int[] tableIds;
        public final String[] tableNames;

        public ObserverEntry(InvalidationTracker.Observer observer, int[] tableIds, String[] tableNames) {
            this.observer = observer;
            this.tableIds = tableIds;
            this.tableNames = tableNames;
        }

        public void notifyTables(Set<Integer> invalidatedIds) {
            HashSet<String> names = new HashSet<>();
            for (int i = 0; i < tableIds.length; i++) {
                if (invalidatedIds.contains(tableIds[i])) {
                    names.add(tableNames[i]);
                }
            }
            if (!names.isEmpty()) {
                observer.onInvalidated(names);
            }
        }
    }
}
