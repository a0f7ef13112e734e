/*
 * Describes an event by code, time, confidence and free-form metadata. addMetadata fills the
 * metadata map, and toString renders it.
 */
package com.lorvivel.ratatouille;

import app.util.StringUtils;
import text.StringBuilders;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RatatouilleEvent {

	public String name;

	public long timestamp;

	public double confidence;

	public Map<String, Object> metadata;

	public String eventCode;

	public RatatouilleEvent(String eventCode) {
		this.eventCode = eventCode;
	}

	/**
	 * The map is created on the first call, so getMetadata returns null until then. A value that
	 * parses as a JSON object is stored as a JSONObject; any other value is stored as the raw
	 * string. A repeated key overwrites the earlier value.
	 */
	public void addMetadata(String key, String value) {
		if (metadata == null) {
			metadata = new HashMap<String, Object>();
		}
		try {
			JSONObject json = new JSONObject(value);
			metadata.put(key, json);
		} catch (JSONException e) {
			metadata.put(key, value);
		}
	}

	public double getConfidence() {
		return confidence;
	}

	public String getEventCode() {
		return eventCode;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public String getName() {
		return name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}



	/**
	 * Joins eventCode, " at " and the timestamp. When metadata is non-empty it appends key:value
	 * pairs separated by ", " inside braces, in the map's iteration order.
	 */
	@Override
	public String toString() {
		String res = eventCode + " at " + timestamp;
		if (metadata != null && metadata.size() > 0) {
			res = StringUtils.concat(res, " {");

			boolean first = true;
			for( Map.Entry<String, Object> entry : metadata.entrySet()){
				if (first) {
					first = false;
				} else {
					res = StringUtils.concat(res, ", ");
				}
				res = StringBuilders.of(res)
							     .append(entry.getKey()).append(":").append(entry.getValue()).toString();
			}

			res = StringUtils.concat(res, "}");
		}

		return res;
	}
}
