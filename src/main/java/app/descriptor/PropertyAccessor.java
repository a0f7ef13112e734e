package app.descriptor;

import app.callback.OnCompletion;

/**
 * A property whose value is read from a given receiver object.
 */
public interface PropertyAccessor extends PropertyDescriptor, OnCompletion {

    Object getDelegate(Object receiver);

    PropertyGetter getGetter();

    Object get(Object receiver);
}
