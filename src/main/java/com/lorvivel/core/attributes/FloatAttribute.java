package com.lorvivel.core.attributes;

/**
 * A user attribute of type float.
 */
public class FloatAttribute extends UserAttribute {

    public FloatAttribute() {
        super("float");
    }

    public void setValue(String name, float value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
