/*
 * Holds one Wi-Fi router reading as flat JSON. VisibleAccessPointsChannelData also nests it as
 * list entries.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

public class RouterChannelData implements IRatatouilleChannelData {

	public String mac;

	public String networkName;

	public boolean isConnected;

	public int signalStrength;

	public long timestamp;


	public RouterChannelData(String mac, String networkName, boolean isConnected, int signalStrength, long timestamp) {
		this.mac = mac;
		this.networkName = networkName;
		this.isConnected = isConnected;
		this.signalStrength = signalStrength;
		this.timestamp = timestamp;
	}

	/**
	 * Every field is written under its own name. The JSON constructor reads back the same five
	 * keys.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mac", mac);
			jsonObject.put("networkName", networkName);
			jsonObject.put("isConnected", isConnected);
			jsonObject.put("signalStrength", signalStrength);
			jsonObject.put("timestamp", timestamp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * All five keys are required, or JSONException is thrown. This makes any malformed entry abort
	 * the whole VisibleAccessPoints parse.
	 */
	public RouterChannelData(JSONObject jsonObject) throws JSONException {
		mac = jsonObject.getString("mac");
		networkName = jsonObject.getString("networkName");
		isConnected = jsonObject.getBoolean("isConnected");
		signalStrength = jsonObject.getInt("signalStrength");
		timestamp = jsonObject.getLong("timestamp");
	}
}
