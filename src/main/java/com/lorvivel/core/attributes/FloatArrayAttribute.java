package com.lorvivel.core.attributes;

/**
 * A user attribute of type float_array.
 */
public class FloatArrayAttribute extends UserAttribute {

    public FloatArrayAttribute() {
        super("float_array");
    }

    public void setValue(String name, float[] value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
