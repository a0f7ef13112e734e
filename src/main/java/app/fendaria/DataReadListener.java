/*
 * Handles a successful Google Fit data read. The result is cast to DataReadResponse and its data
 * sets are written into the EntryStore through GoogleFitSync.processDataSets. Only after that is
 * the pending counter decremented and the remaining count passed to notifySyncDone. Both kind
 * values run the same steps.
 */
package app.fendaria;

import app.database.EntryStore;

import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.atomic.AtomicInteger;

public final class DataReadListener implements OnSuccessListener {
    public final int kind;
    public final GoogleFitSync callback;
    public final GoogleFitSyncStep owner;
    public final AtomicInteger pending;
    public final EntryStore store;

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object sessions) {
        switch (this.kind) {
            case 0:
                DataReadResponse response = (DataReadResponse) sessions;
                this.callback.processDataSets(this.store, response);
                // The decrement comes after processing, so any completion reported from this call
                // follows the write of this response's data.
                int remaining = this.pending.decrementAndGet();
                GoogleFitSync.notifySyncDone(this.callback, this.owner, remaining);
                break;
            default:
                DataReadResponse response2 = (DataReadResponse) sessions;
                this.callback.processDataSets(this.store, response2);
                int stillPending = this.pending.decrementAndGet();
                GoogleFitSync.notifySyncDone(this.callback, this.owner, stillPending);
                break;
        }
    }

    public DataReadListener(GoogleFitSync callback, EntryStore store, GoogleFitSyncStep owner, AtomicInteger pending, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.store = store;
        this.owner = owner;
        this.pending = pending;
    }
}
