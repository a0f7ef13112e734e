/*
 * Holds one place visit: optional arrival, departure, coordinates and timestamp, plus a required
 * accuracy and two flags. It converts to and from JSON.
 */
package com.lorvivel.ratatouille.channels;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitChannelData implements IRatatouilleChannelData {

	/**
	 * Boxed so that "unknown" can be null. The JSON form leaves such keys out.
	 */
	public Long arrivalDate;

	public Long departureDate;

	public Double latitude;

	public Double longitude;

	public double horizontalAccuracy;

	public Long timestamp;

	public boolean inPlace;

	public boolean isEmpty;

	public VisitChannelData(Long arrivalDate,
							Long departureDate,
							Double latitude,
							Double longitude,
							double horizontalAccuracy,
							Long timestamp,
							boolean inPlace,
							boolean isEmpty) {
		this.arrivalDate = arrivalDate;
		this.departureDate = departureDate;
		this.latitude = latitude;
		this.longitude = longitude;
		this.horizontalAccuracy = horizontalAccuracy;
		this.timestamp = timestamp;
		this.inPlace = inPlace;
		this.isEmpty = isEmpty;
	}

	/**
	 * org.json's put with a null value removes the key, so null boxed fields are simply absent
	 * from the output.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("arrivalDate", arrivalDate);
			jsonObject.put("departureDate", departureDate);
			jsonObject.put("latitude", latitude);
			jsonObject.put("longitude", longitude);
			jsonObject.put("horizontalAccuracy", horizontalAccuracy);
			jsonObject.put("timestamp", timestamp);
			jsonObject.put("inPlace", inPlace);
			jsonObject.put("isEmpty", isEmpty);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	/**
	 * Optional keys are read only when present, so absent ones stay null and a round trip keeps
	 * nulls. horizontalAccuracy, inPlace and isEmpty are required and throw JSONException when
	 * missing.
	 */
	public VisitChannelData(JSONObject jsonObject) throws JSONException {

		if(jsonObject.has("arrivalDate")) {
			arrivalDate = jsonObject.getLong("arrivalDate");
		}
		if(jsonObject.has("departureDate")) {
			departureDate = jsonObject.getLong("departureDate");
		}
		if(jsonObject.has("latitude")) {
			latitude = jsonObject.getDouble("latitude");
		}
		if(jsonObject.has("longitude")) {
			longitude = jsonObject.getDouble("longitude");
		}
		horizontalAccuracy = jsonObject.getDouble("horizontalAccuracy");
		if(jsonObject.has("timestamp")) {
			timestamp = jsonObject.getLong("timestamp");
		}
		inPlace =jsonObject.getBoolean("inPlace");
		isEmpty =jsonObject.getBoolean("isEmpty");
	}
}
