package app.ui;

/**
 * One glucose reading placed on the chart: its position, value and where it came from.
 */
public final class GlucosePoint {
    public float x;
    public float y;
    public float value;
    /** The reading came from a sensor rather than a finger stick. */
    public boolean isSensorReading;
    /** The reading came from a CGM. */
    public boolean isCgm;
}
