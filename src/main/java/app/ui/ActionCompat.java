package app.ui;

/**
 * A Bluetooth device offered for pairing: the name shown to the user and the device id.
 */
public class ActionCompat {
    public String name;
    public String deviceId;
}
