package kotlin.jvm.internal;

public abstract class m_2 extends p
        implements y2.h_2 {
    public m_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public y2.b_2 computeReflected() {
        // The object serves as its own reflected form, so nothing further is looked up.
        return this;
    }

    public y2.f_2 getGetter_2() {
        getGetter();
        return null;
    }

    @Override
    public y2.g_2 getGetter() {
        ((y2.h_2) getReflected()).getGetter();
        return null;
    }

    @Override
    public Object invoke(Object receiver) {
        // Invoking with one receiver returns the same as get on that receiver.
        return get(receiver);
    }

    @Override
    public Object getDelegate(Object receiver) {
        return ((y2.h_2) getReflected()).getDelegate(receiver);
    }
}
