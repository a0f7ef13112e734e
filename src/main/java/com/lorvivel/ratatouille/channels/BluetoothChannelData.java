/*
 * Holds one Bluetooth connection reading with a flag, a timestamp and a MAC. It converts to and
 * from flat JSON.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothChannelData implements IRatatouilleChannelData {

	public boolean isConnected;

	public long timestamp;

	public String mac;

	public BluetoothChannelData(boolean isConnected, long timestamp, String mac) {
		this.isConnected = isConnected;
		this.timestamp = timestamp;
		this.mac = mac;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("isConnected", isConnected);
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("mac", mac);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * All three keys are required; a missing or mistyped key throws JSONException.
	 */
	public BluetoothChannelData(JSONObject jsonObject) throws JSONException {
		isConnected = jsonObject.getBoolean("isConnected");
		timestamp = jsonObject.getLong("timestamp");
		mac = jsonObject.getString("mac");
	}

}
