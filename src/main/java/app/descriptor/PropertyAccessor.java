/*
 * Reads a property's value, getter or delegate from a given receiver object.
 */
package app.descriptor;

import kotlin.jvm.functions.Function1;

public interface PropertyAccessor extends PropertyDescriptor, Function1 {

    Object getDelegate(Object receiver);

    PropertyGetter getGetter();

    Object get(Object receiver);
}
