package com.lorvivel.core.attributes;

/**
 * A user attribute of type boolean.
 */
public class BooleanAttribute extends UserAttribute {

    public BooleanAttribute() {
        super("boolean");
    }

    public void setValue(String name, boolean value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
