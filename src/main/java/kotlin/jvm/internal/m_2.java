/*
 * Abstract one-receiver property reference that serves as its own reflected form. Invoking it with
 * a receiver reads the property through get, which subclasses supply, and getDelegate forwards to
 * the reflected property.
 */
package kotlin.jvm.internal;

import kotlin.reflect.KCallable;
import kotlin.reflect.KProperty;
import kotlin.reflect.KProperty1;

public abstract class m_2 extends PropertyReference
        implements KProperty1 {
    public m_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public KCallable computeReflected() {
        return this;
    }

    public KProperty.Getter getGetter_2() {
        getGetter();
        return null;
    }

    @Override
    public KProperty1.Getter getGetter() {
        ((KProperty1) getReflected()).getGetter();
        return null;
    }

    @Override
    public Object invoke(Object receiver) {
        // Calling the reference as a function is the same as reading the property on that
        // receiver.
        return get(receiver);
    }

    @Override
    public Object getDelegate(Object receiver) {
        return ((KProperty1) getReflected()).getDelegate(receiver);
    }
}
