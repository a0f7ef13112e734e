package app.billing.tasks;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

/**
 * One reusable WorkManager delete statement: 2 the progress of one work spec, 3 all progress,
 * 20 the tags of one work spec.
 */
public final class ReportGenerator extends SharedSQLiteStatement {
    public final int kind;

    public ReportGenerator(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        switch (kind) {
            case 2:
                return "DELETE from WorkProgress where work_spec_id=?";
            case 3:
                return "DELETE FROM WorkProgress";
            default:
                return "DELETE FROM worktag WHERE work_spec_id=?";
        }
    }
}
