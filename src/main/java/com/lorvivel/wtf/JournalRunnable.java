package com.lorvivel.wtf;

import com.garrotix.comm.dto.assistant.LorvivelJournal;

import api.ApiClient;

/**
 * Reads the assistant's journal of the day of the time from the server and hands it to the
 * callback (null when it could not be read).
 */
public final class JournalRunnable implements Runnable {

    private final LorvivelManager helper;
    private final long time;
    private final LorvivelManager.JournalCallback callback;

    public JournalRunnable(LorvivelManager helper, long time, LorvivelManager.JournalCallback callback) {
        this.helper = helper;
        this.time = time;
        this.callback = callback;
    }

    @Override
    public void run() {
        LorvivelJournal journal = null;
        try {
            ApiClient api = new ApiClient(helper.context);
            journal = api.gson.fromJson(api.getText("/user/get_lorvivel_journal?date=" + time / 1000L), LorvivelJournal.class);
        } catch (Exception e) {
            ApiClient.handleError(e, helper.context);
        }
        callback.onJournal(journal);
    }
}
