/*
 * Holder that pairs a label and an index with a fixed initial float and a changeable current
 * value.
 */
package app.ui;

public final class ValueItem {

    /**
     * Not set by the constructor, so it stays 0.0 until assigned.
     */
    public float currentValue;

    public final float initialValue;
    public final String label;
    public final int index;

    public ValueItem(float initialValue, int index, String label) {
        this.initialValue = initialValue;
        this.label = label;
        this.index = index;
    }
}
