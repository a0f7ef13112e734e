package com.lorvivel.core.attributes;

/**
 * A named value of the user that the app hands to the SDK; the subclasses take each value type.
 */
public abstract class UserAttribute {

    public String name;
    /** The value: a number, string, boolean, date time in milliseconds, or an array of them. */
    public Object value;
    /** The value type's name, as the server takes it. */
    public final String type;

    protected UserAttribute(String type) {
        this.type = type;
    }

    /** Takes the name and value; a missing name or value is refused. */
    protected void set(String name, Object value) throws InvalidUserAttributeException {
        if (name == null || name.trim().isEmpty()) {
            throw new InvalidUserAttributeException("Name can't be empty");
        }
        if (value == null) {
            throw new InvalidUserAttributeException("Value can't be null, property: \"" + name + "\"");
        }
        this.name = name;
        this.value = value;
    }
}
