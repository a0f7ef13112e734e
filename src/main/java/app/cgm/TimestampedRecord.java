package app.cgm;

/** TODO */
public class TimestampedRecord {
}
