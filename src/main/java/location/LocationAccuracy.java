/*
 * Static wrappers for the bearing, speed and vertical accuracy getters, setters and has-checks of
 * Location, which exist from Android O. Each clear method reads the byte field that CommonUtils
 * returns reflectively, ANDs it with the complement of the matching mask and writes it back. This
 * turns off one flag and leaves the others unchanged. Reflection failures are rethrown as
 * NoSuchFieldError or IllegalAccessError with the original exception as cause.
 */
package location;

import android.location.Location;

import app.oauth.util.CommonUtils;

public abstract class LocationAccuracy {
    public static float getBearingAccuracy(Location location) {
        return location.getBearingAccuracyDegrees();
    }

    public static float getSpeedAccuracy(Location location) {
        return location.getSpeedAccuracyMetersPerSecond();
    }

    public static float getVerticalAccuracy(Location location) {
        return location.getVerticalAccuracyMeters();
    }

    public static boolean hasBearingAccuracy(Location location) {
        return location.hasBearingAccuracy();
    }

    public static boolean hasSpeedAccuracy(Location location) {
        return location.hasSpeedAccuracy();
    }

    public static boolean hasVerticalAccuracy(Location location) {
        return location.hasVerticalAccuracy();
    }

    public static void clearBearingAccuracyFlag(Location location) {
        try {
            byte fieldsMask = CommonUtils.getFieldsMaskField().getByte(location);
            int mask = CommonUtils.getBearingAccuracyMask();
            // Example: a field value of 0b0110 with a mask of 0b0100 becomes 0b0010. The byte cast
            // drops only the upper bits of ~mask, which are set anyway.
            byte cleared = (byte)(fieldsMask & ~mask);
            CommonUtils.getFieldsMaskField().setByte(location, cleared);
        } catch (NoSuchFieldException e) {
            // Checked reflection exceptions become linkage errors that keep the cause, so callers
            // need no throws clause.
            NoSuchFieldError error = new NoSuchFieldError();
            error.initCause(e);
            throw error;
        } catch (IllegalAccessException e) {
            IllegalAccessError error = new IllegalAccessError();
            error.initCause(e);
            throw error;
        }
    }

    public static void clearSpeedAccuracyFlag(Location location) {
        try {
            byte fieldsMask = CommonUtils.getFieldsMaskField().getByte(location);
            int mask = CommonUtils.getSpeedAccuracyMask();
            byte cleared = (byte)(fieldsMask & ~mask);
            CommonUtils.getFieldsMaskField().setByte(location, cleared);
        } catch (NoSuchFieldException e) {
            NoSuchFieldError error = new NoSuchFieldError();
            error.initCause(e);
            throw error;
        } catch (IllegalAccessException e) {
            IllegalAccessError error = new IllegalAccessError();
            error.initCause(e);
            throw error;
        }
    }

    public static void clearVerticalAccuracyFlag(Location location) {
        try {
            byte fieldsMask = CommonUtils.getFieldsMaskField().getByte(location);
            int mask = CommonUtils.getVerticalAccuracyMask();
            byte cleared = (byte)(fieldsMask & ~mask);
            CommonUtils.getFieldsMaskField().setByte(location, cleared);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            IllegalAccessError error = new IllegalAccessError();
            error.initCause(e);
            throw error;
        }
    }

    public static void setBearingAccuracy(Location location, float value) {
        location.setBearingAccuracyDegrees(value);
    }

    public static void setSpeedAccuracy(Location location, float value) {
        location.setSpeedAccuracyMetersPerSecond(value);
    }

    public static void setVerticalAccuracy(Location location, float value) {
        location.setVerticalAccuracyMeters(value);
    }
}
