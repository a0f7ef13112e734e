/*
 * Adapts an SQLiteStatement to the StatementBinder interface by handing it to the
 * SqliteProgramWrapper parent, and keeps its own reference to run executeUpdateDelete, which
 * returns the number of rows the statement changed.
 */
package app.clicks;

import android.database.sqlite.SQLiteStatement;

import app.db.bind.StatementBinder;

public final class SqliteStatementWrapper extends SqliteProgramWrapper implements StatementBinder {
    public final SQLiteStatement statement;

    public SqliteStatementWrapper(SQLiteStatement sQLiteStatement) {
        super(sQLiteStatement);
        this.statement = sQLiteStatement;
    }

    public final int executeUpdateDelete() {
        return this.statement.executeUpdateDelete();
    }
}
