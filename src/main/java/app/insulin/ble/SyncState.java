/*
 * Holds the counter read during setup, which parseEvent uses as the seconds offset for event
 * times.
 */
package app.insulin.ble;

public final class SyncState {

  public long lastSequence;
}
