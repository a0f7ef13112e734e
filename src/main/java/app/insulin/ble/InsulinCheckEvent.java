/*
 * Holds one decoded injector event record: its sequence, type, eight-byte payload string and clock
 * time, plus a flag for an all-zero record. The constructor fixes a time base from the current
 * clock and a seconds offset, and parseEvent adds the record's own seconds to it. toString builds
 * a readable label from the type and, for some types, the first payload byte.
 */
package app.insulin.ble;

import java.util.Calendar;
import java.util.Date;

public final class InsulinCheckEvent {

  public boolean empty = false;
  /**
   * Set once at construction, so events built at different moments get different bases.
   */
  public final long baseTimeMillis;
  public Date time;
  public int eventType;
  /**
   * Eight decimal byte values joined by "__,__"; it must be set before toString is called.
   */
  public String payload;
  public int sequence;

  public InsulinCheckEvent(long offsetSeconds) {
    Calendar.getInstance().getTime();
    // Example: offsetSeconds 90 puts the base 90 000 ms before now.
    baseTimeMillis = Calendar.getInstance().getTimeInMillis() - (offsetSeconds * 1000L);
  }

  @Override
  public final String toString() {
    StringBuilder str = new StringBuilder();
    str.append("InsulCheckEvent: ");

    int type = this.eventType;
    String[] payloadValues = this.payload.split("__,__");

    String desc = "UNKNOWN";
    // Stays -1 for types with no sub type, or when the first field fails to parse.
    int firstPayload = -1;
    // Mount, battery level, time reset and temperature events carry a sub type in the first payload byte
    if (type == 3
        || type == 4
        || type == 6
        || type == 8)
      try {
        firstPayload = Integer.parseInt(payloadValues[0]);
      } catch (NumberFormatException e) {
      }
    // Types outside 0 to 9 keep "UNKNOWN", and for types 3 and 6 an unlisted sub type also leaves
    // "UNKNOWN" before the prefix is added. Example: type 4 with first byte 1 gives
    // "InsulCheckEvent: BATTERY LEVEL: CRITICAL".
    switch (type) {
      case 0:
        desc = "NONE";
        break;
      case 1:
        desc = "INJECTION_CLOSE_TO_OPEN";
        break;
      case 2:
        desc = "INJECTION_OPEN_TO_CLOSE";
        break;
      case 3:
        switch (firstPayload) {
          case 0:
            desc = "MOUNT";
            break;
          case 1:
            desc = "UNMOUNT";
            break;
        }
        desc = "MOUNT TYPE: " + desc;
        break;
      case 5:
        desc = "ERROR";
        break;
      case 4:
        switch (firstPayload) {
          case 0:
            desc = "LOW";
            break;
          case 1:
            desc = "CRITICAL";
            break;
          default:
            desc = "UNKNOWN";
        }
        desc = "BATTERY LEVEL: " + desc;
        break;
      case 6:
        switch (firstPayload) {
          case 1:
            desc = "SOFT_RESET";
            break;
          case 2:
            desc = "FACTORY_RESET";
            break;
          case 3:
            desc = "DEPLETED_BATTERY";
            break;
        }
        desc = "TIME RESET TYPE: " + desc;
        break;
      case 7:
        desc = "RESET_COUNTER_OVERFLOW";
        break;
      case 8:
        switch (firstPayload) {
          case 0:
            desc = "HIGH";
            break;
          case 1:
            desc = "LOW";
            break;
          case 2:
            desc = "BACK_TO_NORMAL";
            break;
          default:
            desc = "UNKNOWN";
        }
        desc = "TEMPERATURE: " + desc;
        break;
      case 9:
        desc = "FAILED_READ";
        break;
    }

    str.append(desc);

    return str.toString();
  }
}
