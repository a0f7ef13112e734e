package status;

import java.io.Serializable;

/**
 * Told of a status change: a numeric code and an optional payload (a Throwable for error codes).
 */
public interface StatusListener {
    void onStatus(int code, Serializable payload);
}
