/*
 * Returns a fixed wheel circumference for cycling speed and cadence callers; the callback argument
 * is accepted but never read, so every call yields 2340.
 */
package app.ble.cycling;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.common.profile.csc.CyclingSpeedAndCadenceCallback;

public abstract class CyclingSpeedHelper {

    private static final int DEFAULT_WHEEL_CIRCUMFERENCE = 2340;

    public static float getWheelCircumference(@NonNull CyclingSpeedAndCadenceCallback callback) {
        float wheelCircumferenceMm = DEFAULT_WHEEL_CIRCUMFERENCE;
        return wheelCircumferenceMm;
    }

}
