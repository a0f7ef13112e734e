/*
 * Label-value pair whose toString returns the label, so list adapters display the label.
 */
package app.ui2;

public final class Option {

    public String label;
    public String value;

    @Override
    public final String toString() {
        return label;
    }
}
