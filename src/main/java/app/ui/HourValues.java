package app.ui;

import java.util.ArrayList;

/**
 * The glucose readings that fall into one clock hour.
 */
public final class HourValues {
    public final int hour;
    public ArrayList<Float> values;

    public HourValues(int hour) {
        this.hour = hour;
    }

    /** The readings as doubles, in list order, for the percentile statistics. */
    public double[] toDoubleArray() {
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
