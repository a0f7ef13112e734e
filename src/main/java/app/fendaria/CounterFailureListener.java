package app.fendaria;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A failed read still counts as finished, so the pending counter keeps falling. Both kinds behave
 * the same.
 */
public final class CounterFailureListener implements OnFailureListener {
    public final int kind;
    public final AtomicInteger counter;

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception e) {
        switch (this.kind) {
            case 0:
                Log.getStackTraceString(e);
                // Unlike the success listeners, no UpdateSync call follows this decrement.
                this.counter.decrementAndGet();
                return;
            default:
                Log.getStackTraceString(e);
                this.counter.decrementAndGet();
                return;
        }
    }

    public CounterFailureListener(AtomicInteger counter, int kind) {
        this.kind = kind;
        this.counter = counter;
    }
}
