/*
 * Holds the context values of a glucose record, filled in by GlucoseDataCallback. It can also load
 * mode, amount, location and concentration from a ConstraintLayout PropertySet attribute set.
 */
package app.glucose.ble;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import android.view.View;

import androidx.constraintlayout.widget.R;

public final class LayoutAttributes {
    public int mode;
    public int location;
    public float amount;
    public float concentration;

    public void readAttributes(Context context, AttributeSet attrs) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PropertySet);
        int indexCount = obtainStyledAttributes.getIndexCount();
        // Only attributes present in attrs are visited, and each getter falls back to the field's
        // current value.
        for (int i = 0; i < indexCount; i++) {
            int index = obtainStyledAttributes.getIndex(i);
            if (index == 1) {
                this.amount = obtainStyledAttributes.getFloat(index, this.amount);
            } else if (index == 0) {
                // A raw value outside 0 to 2 makes the array lookup below throw.
                this.mode = obtainStyledAttributes.getInt(index, this.mode);
                // The raw int indexes the visibility flags visible, invisible and gone, which
                // ConstraintSet keeps private.
                this.mode = new int[] {View.VISIBLE, View.INVISIBLE, View.GONE}[this.mode];
            } else if (index == 4) {
                this.location = obtainStyledAttributes.getInt(index, this.location);
            } else if (index == 3) {
                this.concentration = obtainStyledAttributes.getFloat(index, this.concentration);
            }
        }
        // The TypedArray must be recycled once reading ends, and no value is read from it
        // afterwards.
        obtainStyledAttributes.recycle();
    }
}
