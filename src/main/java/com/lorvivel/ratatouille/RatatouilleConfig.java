/*
 * Holds a JSON object that setConfig turns into text and sends to the native side.
 */
package com.lorvivel.ratatouille;

import org.json.JSONObject;

public class RatatouilleConfig {

	public JSONObject mConfig;

	public RatatouilleConfig(JSONObject config) {
		mConfig = config;
	}

	public JSONObject toJson() {
		return mConfig;
	}

}
