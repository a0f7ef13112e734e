package api;

/**
 * Background part of DiarySync.fetchAll: kind 0 syncs the account profile with the server, kind
 * 1 checks the account (verification, subscription, plan features) and reports to the listener.
 */
public final class SyncAccountRunnable implements Runnable {
    public final DiarySync sync;
    public final CheckUserProfileListener listener;
    public final int kind;

    public SyncAccountRunnable(DiarySync sync, CheckUserProfileListener listener, int kind) {
        this.sync = sync;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            sync.syncProfile(null);
        } else {
            sync.checkAccount(listener);
        }
    }
}
