/*
 * Holds the JSON state that init sends to native code. With the no-arg constructor mJson stays
 * null, so init skips initCore.
 */
package com.lorvivel.ratatouille;

import org.json.JSONException;
import org.json.JSONObject;

public class RatatouillePersistence {

	public JSONObject mJson;

	public RatatouillePersistence() {

	}

	public RatatouillePersistence(JSONObject json) {
		mJson = json;
	}

	/**
	 * Throws JSONException when the text is not a JSON object.
	 */
	public RatatouillePersistence(String json) throws JSONException{
		this(new JSONObject(json));
	}

	public JSONObject toJson() {
		return mJson;
	}
}
