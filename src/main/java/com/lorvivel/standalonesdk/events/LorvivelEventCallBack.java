package com.lorvivel.standalonesdk.events;

/**
 * Told of an assistant event that arrived by push.
 */
public interface LorvivelEventCallBack {

    void lorvivelEventDetected(LorvivelEvent event);
}
