/*
 * Handles successful Google Fit reads. Kind 0 treats the result as a DataReadResponse and stores
 * its data sets through processDataSets. Any other kind treats it as a SessionReadResponse and
 * turns each qualifying session into a LogEntry, adding the session's time range to the callback's
 * skipRanges. Both paths end by decrementing the pending counter and passing the remaining count
 * to GoogleFitSync.notifySyncDone.
 */
package app.fendaria;

import app.database.EntryStore;
import app.database.LogEntry;
import app.util.StringUtils;

import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.SessionReadResponse;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionReadListener implements OnSuccessListener {
    public final GoogleFitSync callback;
    public final int kind;
    public final GoogleFitSyncStep owner;
    public final AtomicInteger pending;
    public final EntryStore store;

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object sessions) {
        switch (this.kind) {
            case 0:
                DataReadResponse response = (DataReadResponse) sessions;
                this.callback.processDataSets(this.store, response);
                int remaining = this.pending.decrementAndGet();
                GoogleFitSync.notifySyncDone(this.callback, this.owner, remaining);
                break;
            default:
                SessionReadResponse sessionResponse = (SessionReadResponse) sessions;
                // An empty session list goes straight to the decrement, so the read still counts
                // as finished.
                if (sessionResponse.getSessions().size() > 0) {
                    sessionResponse.getSessions().size();
                    for (Session s : sessionResponse.getSessions()) {
                        // A session whose lower-cased activity name is in skippedTypes is ignored
                        // entirely, and its range is not added to skipRanges.
                        if (!GoogleFitSync.skippedTypes.contains(s.getActivity().toLowerCase())) {
                            s.getName();
                            String packageName = s.getAppPackageName();
                            // A session with no package name, or one written by this app's own
                            // package, is skipped, so entries this app wrote are not read back as
                            // new ones.
                            if (packageName != null && !packageName.equals(this.callback.context.getPackageName())) {
                                TimeUnit unit = TimeUnit.MILLISECONDS;
                                long startTime = s.getStartTime(unit);
                                // Truncates the start to whole seconds, so 1234567 ms becomes
                                // 1234000. The duration is then measured from this rounded start
                                // in whole minutes: an end of 1324567 gives 90567 ms, which is 1
                                // minute.
                                long roundedStart = startTime - (startTime % 1000);
                                long endTime = s.getEndTime(unit);
                                long duration = (endTime - roundedStart) / 60000;
                                String sessionName = s.getActivity();
                                String desc = s.getDescription();
                                Format dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                                s.getName();
                                dateFormat.format(Long.valueOf(roundedStart));
                                dateFormat.format(Long.valueOf(endTime));
                                s.getIdentifier();
                                LogEntry r = new LogEntry(roundedStart);
                                r.setFlag4();
                                r.sourceType = 14;
                                // location holds the minutes and illness holds the activity code,
                                // with 1 used for any name absent from activityCodes.
                                Integer illness = (Integer) GoogleFitSync.activityCodes.get(sessionName);
                                if (illness != null) {
                                    r.illness = illness.intValue();
                                } else {
                                    r.illness = 1;
                                }
                                r.location = (int) duration;
                                r.tags = s.getName();
                                // packageName is known to be non-null here, so only an empty name
                                // falls back to the fixed source name.
                                if (!packageName.isEmpty()) {
                                    r.sourceName = packageName;
                                } else {
                                    r.sourceName = "GoogleFit";
                                }
                                if (desc != null && !desc.isEmpty()) {
                                    desc = "\n".concat(desc);
                                } else {
                                    desc = "";
                                }
                                // The note is "[GoogleFit: " plus the package and "]", followed by
                                // a newline and the description only when a description exists.
                                r.notes = StringUtils.concat("[GoogleFit: ", packageName, "]", desc);
                                LogEntry existing = this.store.getEntryAtTime(roundedStart);
                                // An entry already at the exact start time is merged only when its
                                // illness is 0. Otherwise it is left as it is, and no new row is
                                // saved.
                                if (existing != null) {
                                    if (existing.illness == 0) {
                                        existing.mergeFrom(r);
                                        existing.flagBits = 1;
                                        this.store.updateEntry(existing);
                                    }
                                } else {
                                    r.flagBits = 1;
                                    this.store.saveEntry(r);
                                }
                                // The range is recorded whether or not an entry was written or
                                // merged, so every session that passed the filters above reaches
                                // skipRanges.
                                TimeSpan span = new TimeSpan();
                                span.startTime = roundedStart;
                                span.endTime = endTime;
                                this.callback.skipRanges.add(span);
                            }
                        }
                    }
                }
                // Runs for every session response, including empty ones, so each read lowers the
                // pending count exactly once.
                int stillPending = this.pending.decrementAndGet();
                GoogleFitSync.notifySyncDone(this.callback, this.owner, stillPending);
                break;
        }
    }

    public SessionReadListener(GoogleFitSync callback, EntryStore savedata, GoogleFitSyncStep owner, AtomicInteger pending, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.store = savedata;
        this.owner = owner;
        this.pending = pending;
    }
}
