package com.lorvivel.core.attributes;

/**
 * A user attribute of type integer_array.
 */
public class IntegerArrayAttribute extends UserAttribute {

    public IntegerArrayAttribute() {
        super("integer_array");
    }

    public void setValue(String name, int[] value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
