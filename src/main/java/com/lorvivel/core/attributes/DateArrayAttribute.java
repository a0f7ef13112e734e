package com.lorvivel.core.attributes;

import java.util.Date;

/**
 * A user attribute of type date_array.
 */
public class DateArrayAttribute extends UserAttribute {

    public DateArrayAttribute() {
        super("date_array");
    }

    public void setValue(String name, Date[] value) throws InvalidUserAttributeException {
        set(name, value);
    }
}
