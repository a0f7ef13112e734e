/*
 * Holds shared constants: an extra key string, millisecond timeouts, and enums for picker cookies,
 * picker selections, state alerts and source modes.
 */
package com.lorvivel.android.consts;

public final class Consts {

    public static String extraType = "com.lorvivel.android.EXTRA_TYPE";

    /**
     * The values are in milliseconds, for example 1500000 = 25 × 60 × 1000; 1800000, 60000 and
     * 900000 follow the same conversion.
     */
    public static long timeout25Minutes = 1500000;

    public static long timeout30Minutes = 1800000;

    public static long timeout1Minute = 60000;

    public static long fifteenMinutesInterval = 900000;

    public static long fifteenMinutesDelay = 900000;

    public enum PickersCookie {
        None,
        UpdatePerson,
        UpdatePlaceFromFreeLabel,
        NewPlace
    }

    public enum PickersSelection {
        People,
        Places,
        Activities,
        Services,
        Account,
        Date,
        Time,
        Name,
        None,
        NodeWasAddedAndLabeled
    }
    public enum LorvivelStateAlert {
        None,
        Permission,
        Sensor
    }

    public enum Source{
        continuous,
        onChange
    }
}
