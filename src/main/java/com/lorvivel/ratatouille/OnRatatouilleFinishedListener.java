package com.lorvivel.ratatouille;

/**
 * Told when a Ratatouille run or channel update has finished; the result is null for an update.
 */
public interface OnRatatouilleFinishedListener {

    void onFinish(RatatouilleResult result);
}
