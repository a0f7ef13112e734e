package app.flow;

import G2.j_2;
import l2.f_2;
import n2.c_2;

public final class EmitContinuation extends c_2 {
    public Object result;
    public int label;
    public final j_2 owner;

    public EmitContinuation(j_2 owner, f_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // The sign bit is set on label after result stores the value this continuation resumed
        // with.
        this.label |= 0x80000000;
        return this.owner.emit(null, this);
    }
}
