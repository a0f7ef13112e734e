package app.units;

public abstract class UnitConverter {

    /**
     * Example: 100 becomes about 13.33 unless units is 1.
     */
    public static float convertUnit(float value, int units) {
        if (units != 1) { // unit 1 needs no scaling
            value *= 0.13332239f;
        }

        return value;
    }

    public static float revertUnit(float value, int units) {
        if (units != 1) { // unit 1 needs no scaling
            value /= 0.13332239f;
        }

        return value;
    }

}
