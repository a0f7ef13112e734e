/*
 * Handles the failure callback of a Google Fit task. It decrements the AtomicInteger it was built
 * with and passes the new count, along with its GoogleFitSync and GoogleFitSyncStep, to
 * GoogleFitSync.notifySyncDone.
 */
package app.fendaria;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identical to CounterFailureListener: both kinds count the failed read as finished, and the last
 * one to finish reports the sync as done.
 */
public final class CounterFailureListenerAlt implements OnFailureListener {
    /**
     * decrementAndGet is atomic, so callbacks that finish at the same time each get a distinct
     * remaining count.
     */
    public final AtomicInteger counter;
    public final GoogleFitSync callback;
    public final GoogleFitSyncStep owner;
    public final int kind;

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

    public CounterFailureListenerAlt(GoogleFitSync callback, GoogleFitSyncStep owner, AtomicInteger counter, int kind) {
        this.callback = callback;
        this.owner = owner;
        this.kind = kind;
        this.counter = counter;
    }
}
