/*
 * Builds an event record from a server JSON object by copying each field and nesting
 * PlacerLocation and Place objects. The getters return the raw fields, and getEventType maps the
 * type string through EventType.parseType.
 */
package com.talsanix.client.entities;

import com.talsanix.utils.JsonOptionals;

import java.util.Date;

import org.json.JSONObject;

public class Event {

	public Date creation_time;
	public String id;
	public Date time;
	public Date end_time;
	public String source;
	public PlacerLocation loc;
	public Double accuracy;
	public String place_id;
	public String type;
	public Double timezone;
	public Double arrival_transit_time;
	public Double departure_transit_time;
	public Integer place_type_id;
	// detailed place object
	public Place place;
	// internal event state
	public boolean is_ongoing;

	public Event(JSONObject event_json){

		// A null object leaves every field null and is_ongoing false.
		if (event_json == null){
			return;
		}

		creation_time = JsonOptionals.getDate(event_json, "creation_time", null);
		id = event_json.optString("id");
		time = JsonOptionals.getDate(event_json, "time", null);
		end_time = JsonOptionals.getDate(event_json, "end_time", null);
		source = event_json.optString("source");
		// A PlacerLocation is built even when "loc" is absent, so loc is non-null after parsing
		// any non-null object.
		loc = new PlacerLocation(event_json.optJSONObject("loc"));

		// optDouble gives NaN for a missing key, so these Double fields are never null after
		// parsing. Likewise optInt sets place_type_id to 0 when the key is absent.
		accuracy = event_json.optDouble("accuracy");
		place_id = event_json.optString("place_id");
		type = event_json.optString("type");
		timezone = event_json.optDouble("timezone");
		arrival_transit_time = event_json.optDouble("arrival_transit_time");
		departure_transit_time = event_json.optDouble("departure_transit_time");
		place_type_id = event_json.optInt("place_type_id");

		// detailed place object
		JSONObject place_json = event_json.optJSONObject("place");
		// Unlike loc, place stays null when the key is absent.
		place = place_json != null ? new Place(place_json) : null;

		// internal event state
		is_ongoing = event_json.optBoolean("is_ongoing", false);
	}

	public Date getArrivalTime() {
		return time;
	}

	public Double getArrivalTransitTime() {
		return arrival_transit_time;
	}

	public Date getDepartureTime() {
		return end_time;
	}

	public Double getDepartureTransitTime() {
		return departure_transit_time;
	}

	public EventType getEventType(){
		return EventType.parseType(type);
	}

	public String getId() {
		return id;
	}

	public PlacerLocation getLocation() {
		return loc;
	}

	public Place getPlace() {
		return place;
	}

	public String getPlaceId() {
		return place_id;
	}

	public Integer getPlaceTypeId() {
		return place_type_id;
	}

	public boolean isOnGoing(){
		return is_ongoing;
	}
}
