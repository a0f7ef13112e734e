/*
 * Converts temperatures by unit code, with 0 as Celsius and 1 as Fahrenheit; for example, 212 with
 * code 1 gives 100 Celsius.
 */
package app.units.temperature;

public abstract class TemperatureUnits {
    public static float toCelsius(float value, int units) {
        if (units == 0) return value;
        return (value - 32.0f) / 1.8f;
    }

    public static float toFahrenheit(float value, int units) {
        if (units == 1) return value;
        return (value * 1.8f + 32.0f);
    }
}
