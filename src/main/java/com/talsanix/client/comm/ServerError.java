/*
 * Holds the fields of an error reply from the server, read from a JSONObject. A null object leaves
 * the strings null and error_code 0. A missing key gives "" for a string and 0 for the code, the
 * optString and optInt defaults.
 */
package com.talsanix.client.comm;

import org.json.JSONObject;

public class ServerError {

	public String result;
	public String details;
	public String error;
	public int error_code;

	public ServerError(JSONObject server_error) {

		if (server_error == null) {
			return;
		}

		result = server_error.optString("result");
		details = server_error.optString("details");
		error = server_error.optString("error");
		error_code = server_error.optInt("error_code");
	}

	public String getError() {
		return error;
	}

	public int getErrorCode() {
		return error_code;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "ServerError{" +
			   "result='" + result + '\'' +
			   ", details='" + details + '\'' +
			   ", error='" + error + '\'' +
			   ", error_code=" + error_code +
			   '}';
	}
}
