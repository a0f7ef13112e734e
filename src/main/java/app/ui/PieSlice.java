/*
 * Holds one pie slice's value, label, colour and precision; PieChartView.setData fills in
 * sweepAngle.
 */
package app.ui;

public final class PieSlice {
    public final String label;
    public final int              color;
    public final float value;
    public final int              precision;
    public float sweepAngle;

    public PieSlice(float value, int precision, int colorRes, String label) {
        this.value     = value;
        this.label     = label;
        // Stored and later used as a paint colour as-is.
        this.color     = colorRes;
        this.precision = precision;
    }
}
