package com.lorvivel.core.attributes;

/**
 * A user attribute of type integer.
 */
public class IntegerAttribute extends UserAttribute {

    public IntegerAttribute() {
        super("integer");
    }

    public void setValue(String name, int value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
