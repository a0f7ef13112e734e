package app.clicks;

import android.database.sqlite.SQLiteProgram;

import app.db.bind.StatementBinder;

/**
 * Binds parameter values straight to a compiled SQLite program; indexes start at 1. Closing it
 * closes the program.
 */
public class SqliteProgramWrapper implements StatementBinder {
    public final SQLiteProgram program;

    public SqliteProgramWrapper(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindString(int i, String str) {
        program.bindString(i, str);
    }

    @Override
    public void bindDouble(int i, double d) {
        program.bindDouble(i, d);
    }

    @Override
    public void bindLong(int i, long j) {
        program.bindLong(i, j);
    }

    @Override
    public void bindBlob(int i, byte[] bArr) {
        program.bindBlob(i, bArr);
    }

    @Override
    public void bindNull(int i) {
        program.bindNull(i);
    }

    @Override
    public void close() {
        program.close();
    }
}
