package ui;

/**
 * Listener a date or time input field holds for changes to its value.
 */
public interface DateTimeChangeListener {
    /** Called when the field's value changed. */
    void onChanged();
}
