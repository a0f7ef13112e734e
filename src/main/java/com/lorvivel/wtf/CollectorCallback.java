package com.lorvivel.wtf;

/**
 * Told when a collector's scan has ended.
 */
public interface CollectorCallback {

    void onFinished();
}
