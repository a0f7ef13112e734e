package app.ble.sensor;

public final class OAuthSigner {
}
