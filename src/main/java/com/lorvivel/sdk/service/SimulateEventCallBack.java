package com.lorvivel.sdk.service;

/**
 * Receives the result of asking the server to simulate an event.
 */
public interface SimulateEventCallBack {

    /** The server sent the simulated event back. */
    void onSuccess(String eventName);

    /** The event could not be simulated, with the reason. */
    void onFailure(String eventName, String reason);
}
