package com.lorvivel.core.attributes;

/**
 * A user attribute of type string.
 */
public class StringAttribute extends UserAttribute {

    public StringAttribute() {
        super("string");
    }

    public void setValue(String name, String value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
