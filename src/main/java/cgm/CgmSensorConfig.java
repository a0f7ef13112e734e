package cgm;

/**
 * What is known about the CGM sensor in use; sent to the server with the uploaded CGM data.
 */
public class CgmSensorConfig {
    public String sensorType = "Libre";
    /** Serial number bytes of the sensor, as hex. */
    public String serial;
    /** Patch information reported by the bridge, as hex. */
    public String patchInfo;
}
