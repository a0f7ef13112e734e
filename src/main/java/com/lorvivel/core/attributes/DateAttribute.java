package com.lorvivel.core.attributes;

import java.util.Date;

/**
 * A user attribute of type date.
 */
public class DateAttribute extends UserAttribute {

    public DateAttribute() {
        super("date");
    }

    public void setValue(String name, Date value) throws InvalidUserAttributeException {
        set(name, value != null ? value.getTime() : null);
    }
}
