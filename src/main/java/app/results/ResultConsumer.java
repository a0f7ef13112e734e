package app.results;

/**
 * Takes values sent to it, one at a time.
 */
public interface ResultConsumer {
    void accept(Object value);
}
