package logging;

/**
 * Receives text one line at a time.
 */
public interface LineLogger {
    void log(String message);
}
