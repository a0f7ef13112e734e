/*
 * Converts glucose values by unit code, scaling by 18.2 and powers of ten between representations.
 */
package app.units.glucose;

public abstract class GlucoseUnits {

    public static float scaleForUnit(float mmolPerL, int unit) {
        if (unit == 0) {
            return mmolPerL;
        } else {
            // Example: 5 with unit 1 gives 5 * 18.2 / 100 = 0.91, while unit 0 returns the input
            // unchanged.
            return (mmolPerL * 18.2f / 100);
        }
    }

    public static float unscaleFromUnit(float v, int unit) {
        if (unit == 0) {
            return v * 100000f;
        } else {
            return v * 18.2f * 1000f;
        }
    }

    public static float scaleToMillimoles(float v, int units) {
        // Here code 1 is the simpler case, unlike the first two methods where 0 is; example: 2
        // with code 0 gives 2 * 100000 / 18.2 ≈ 10989.
        if (units == 1) {
            return (v * 1000f);
        }
        return (v * 100000f / 18.2f);
    }

    public static float scaleFromMillimoles(float m, int units) {
        if (units == 1) {
            return m;
        }
        return (m * 100f / 18.2f);
    }
}
