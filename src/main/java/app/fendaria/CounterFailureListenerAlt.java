package app.fendaria;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identical to CounterFailureListener: both kinds only count the failed read as finished by
 * decrementing.
 */
public final class CounterFailureListenerAlt implements OnFailureListener {
    public final AtomicInteger counter;
    public final int kind;

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception e) {
        switch (this.kind) {
            case 0:
                Log.getStackTraceString(e);
                this.counter.decrementAndGet();
                return;
            default:
                Log.getStackTraceString(e);
                this.counter.decrementAndGet();
                return;
        }
    }

    public CounterFailureListenerAlt(AtomicInteger counter, int kind) {
        this.kind = kind;
        this.counter = counter;
    }
}
