/*
 * Holds a start and end time in milliseconds, as SessionReadListener fills them.
 */
package app.fendaria;

public final class TimeSpan {
    public long endTime;
    public long startTime;
}
