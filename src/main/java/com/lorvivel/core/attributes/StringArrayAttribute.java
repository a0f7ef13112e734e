package com.lorvivel.core.attributes;

/**
 * A user attribute of type string_array.
 */
public class StringArrayAttribute extends UserAttribute {

    public StringArrayAttribute() {
        super("string_array");
    }

    public void setValue(String name, String[] value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
