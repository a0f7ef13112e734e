package app.ui;

import app.database.LogEntry;

/**
 * A value together with the log entry it belongs to.
 */
public final class ExerciseMark {
    /**
     * Nothing links value to the fields of reading; callers keep the two consistent.
     */
    public float value;
    public LogEntry reading;
}
