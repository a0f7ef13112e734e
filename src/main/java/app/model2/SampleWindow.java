/*
 * Mutable holder for a time span and the minimum and maximum values within it.
 */
package app.model2;

public final class SampleWindow {
    public long startMillis;
    public long endMillis;
    public float minValue;
    public float maxValue;
}
