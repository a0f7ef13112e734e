package ui;

/**
 * Told when something it watches was updated.
 */
public interface UpdateListener {
    void onUpdated();
}
