package app.fendaria;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A failed read still counts as finished, so the pending counter keeps falling, and the last read
 * to finish reports the sync as done, as the success listeners do. Both kinds behave the same.
 */
public final class CounterFailureListener implements OnFailureListener {
    public final int kind;
    public final AtomicInteger counter;
    public final GoogleFitSync callback;
    public final GoogleFitSyncStep owner;

    @Override // com.google.android.gms.tasks.OnFailureListener
    public final void onFailure(Exception e) {
        switch (this.kind) {
            case 0:
                Log.getStackTraceString(e);
                GoogleFitSync.notifySyncDone(this.callback, this.owner, this.counter.decrementAndGet());
                return;
            default:
                Log.getStackTraceString(e);
                GoogleFitSync.notifySyncDone(this.callback, this.owner, this.counter.decrementAndGet());
                return;
        }
    }

    public CounterFailureListener(GoogleFitSync callback, GoogleFitSyncStep owner, AtomicInteger counter, int kind) {
        this.callback = callback;
        this.owner = owner;
        this.kind = kind;
        this.counter = counter;
    }
}
