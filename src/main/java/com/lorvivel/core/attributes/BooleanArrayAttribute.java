package com.lorvivel.core.attributes;

/**
 * A user attribute of type boolean_array.
 */
public class BooleanArrayAttribute extends UserAttribute {

    public BooleanArrayAttribute() {
        super("boolean_array");
    }

    public void setValue(String name, boolean[] value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
