/*
 * Holds a label and a value; toString returns only the label.
 */
package app.listeners;

public final class ChoiceItem {

    public String label;
    public String value;

    @Override
    public String toString() {
        return label;
    }
}
