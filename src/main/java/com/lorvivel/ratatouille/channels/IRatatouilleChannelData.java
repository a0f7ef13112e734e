package com.lorvivel.ratatouille.channels;

import org.json.JSONObject;

/**
 * The data of one input channel of the Ratatouille engine, handed to it as JSON.
 */
public interface IRatatouilleChannelData {

    JSONObject toJson();
}
