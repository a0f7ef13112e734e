/*
 * Plain holder of min, mean, max, total, spread and sample count.
 */
package app.ui;

public final class ValueSummary {
    public float minValue;
    public float meanValue;
    public float maxValue;
    public float totalValue;
    public float spreadValue;
    public int sampleCount;
}
