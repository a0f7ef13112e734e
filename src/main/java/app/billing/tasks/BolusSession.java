package app.billing.tasks;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.impl.model.Preference;
import androidx.work.impl.model.WorkName;
import androidx.work.impl.model.WorkTag;

/**
 * Inserts one kind of WorkManager row: 1 Preference, 3 WorkName, 6 WorkTag, any other kind
 * SystemIdInfo.
 */
public final class BolusSession extends EntityInsertionAdapter<Object> {
    public final int kind;

    public BolusSession(RoomDatabase database, int kind) {
        super(database);
        this.kind = kind;
    }

    @Override
    protected String createQuery() {
        switch (kind) {
            case 1:
                return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
            case 3:
                return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
            case 6:
                return "INSERT OR IGNORE INTO `WorkTag` (`tag`,`work_spec_id`) VALUES (?,?)";
            default:
                return "INSERT OR REPLACE INTO `SystemIdInfo` (`work_spec_id`,`generation`,`system_id`) VALUES (?,?,?)";
        }
    }

    @Override
    protected void bind(SupportSQLiteStatement statement, Object entity) {
        switch (kind) {
            case 1: {
                Preference preference = (Preference) entity;
                bindText(statement, 1, preference.mKey);
                if (preference.mValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, preference.mValue);
                }
                return;
            }
            case 3: {
                WorkName workName = (WorkName) entity;
                bindText(statement, 1, workName.name);
                bindText(statement, 2, workName.workSpecId);
                return;
            }
            case 6: {
                WorkTag workTag = (WorkTag) entity;
                bindText(statement, 1, workTag.tag);
                bindText(statement, 2, workTag.workSpecId);
                return;
            }
            default: {
                SystemIdInfo info = (SystemIdInfo) entity;
                bindText(statement, 1, info.getWorkSpecId());
                statement.bindLong(2, info.getGeneration());
                statement.bindLong(3, info.getSystemId());
            }
        }
    }

    static void bindText(SupportSQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }
}
