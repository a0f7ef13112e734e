package app.billing.tasks;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.Data;

/**
 * Inserts one kind of WorkManager row: 0 Dependency, any other kind WorkProgress.
 */
public final class MigrationStep extends EntityInsertionAdapter<Object> {
    public final int kind;

    public MigrationStep(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        if (kind == 0) {
            return "INSERT OR IGNORE INTO `Dependency` (`work_spec_id`,`prerequisite_id`) VALUES (?,?)";
        }
        return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
    }

    @Override
    protected void bind(SupportSQLiteStatement statement, Object entity) {
        if (kind == 0) {
            WorkDependency dependency = (WorkDependency) entity;
            BolusSession.bindText(statement, 1, dependency.getWorkId());
            BolusSession.bindText(statement, 2, dependency.getPrerequisiteId());
            return;
        }
        WorkProgress progress = (WorkProgress) entity;
        BolusSession.bindText(statement, 1, progress.id);
        statement.bindBlob(2, Data.toByteArrayInternal(progress.progress));
    }
}
