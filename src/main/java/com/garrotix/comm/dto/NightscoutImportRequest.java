/*
 * Carries the Nightscout URL, API secret and timezone for an import. The constructor takes its
 * arguments in a different order than the fields are declared.
 */
package com.garrotix.comm.dto;

public class NightscoutImportRequest {

    String timezone;
    String nightscout_url;
    String api_secret;

    public NightscoutImportRequest(String url, String secret, String tz) {
        timezone = tz;
        nightscout_url = url;
        api_secret = secret;
    }
}
