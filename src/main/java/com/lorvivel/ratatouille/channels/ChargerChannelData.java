/*
 * Holds the charging flag, charging type and voltage as a channel payload that converts to and
 * from flat JSON.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargerChannelData implements IRatatouilleChannelData{

	public boolean isCharging;

	public int chargingType;

	public int voltage;

	public ChargerChannelData(boolean isCharging, int chargingType, int voltage) {
		this.isCharging = isCharging;
		this.chargingType = chargingType;
		this.voltage = voltage;
	}

	public int getChargingType() {
		return chargingType;
	}

	public int getVoltage() {
		return voltage;
	}

	public boolean isCharging() {
		return isCharging;
	}

	/**
	 * The keys match those read by the JSON constructor below, so a round trip keeps all three
	 * values.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("isCharging", isCharging);
			jsonObject.put("chargingType", chargingType);
			jsonObject.put("voltage", voltage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	/**
	 * All keys are required; getInt also throws when a value cannot be read as an int.
	 */
	public ChargerChannelData(JSONObject jsonObject) throws JSONException {
		isCharging = jsonObject.getBoolean("isCharging");
		chargingType = jsonObject.getInt("chargingType");
		voltage = jsonObject.getInt("voltage");
	}
}
