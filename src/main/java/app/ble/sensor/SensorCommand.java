/*
 * Holds one outgoing sensor frame, plus flags that SensorManager reads when sending it: whether a
 * reply is expected and which record index it asks for.
 */
package app.ble.sensor;

import app.ui2.AppUtils;

import androidx.annotation.NonNull;

public final class SensorCommand {
    public final byte[] data;
    public int type = 0;

    public final boolean awaitsReply;
    public int recordIndex;

    public SensorCommand(byte[] data, boolean awaitsReply) {
        this.data = data;
        this.awaitsReply = awaitsReply;
    }

    @NonNull
    @Override
    public final String toString() {
        // A recordIndex of -1 omits the record part; the awaitsReply term adds nothing either way.
        return "cmd:[" +
                "type=" + type +
                "; data=" + AppUtils.toHex(data) +
                (recordIndex==-1?"":(", record=" + recordIndex)) +
                (awaitsReply?"":"") +
                "]";
    }
}
