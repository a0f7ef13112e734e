/*
 * Unbound property reference to the dataStore property of the owner class, identified by its
 * getter signature. It reports itself as its reflected form, and a() forwards to the reflected
 * reference's a().
 */
package kotlin.jvm.internal;

@SuppressWarnings("rawtypes")
public final class o_2 extends p
        implements y2.i {
    public o_2(Class owner) {
        super(c_2.NO_RECEIVER, owner, "dataStore",
                "getDataStore(Landroid/content/Context;)Landroidx/datastore/core/DataStore;", 0);
    }

    public final void a() {
        ((o_2) getReflected()).a();
    }

    @Override
    public final y2.b_2 computeReflected() {
        return this;
    }

    @Override
    public final Object invoke(Object receiver, Object value) {
        a();
        throw null;
    }
}
