package app.ui;

/**
 * The spread of the glucose readings in one clock hour: the 10th, 25th, 75th and 90th percentiles
 * and the median.
 */
public final class HourPercentiles {
    public int hour;
    public float p10;
    public float p25;
    public float median;
    public float p75;
    public float p90;
}
