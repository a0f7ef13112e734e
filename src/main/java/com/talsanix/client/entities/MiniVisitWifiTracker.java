/*
 * Keeps a bounded record of the Wi-Fi scans taken during one short stay: the reference scan, the
 * earliest scans in a begin array, and a sliding window of the latest three in an end array.
 * updateWithNewScan copies each incoming scan and sends it to the begin array until that holds
 * three entries (the reference scan counts as the first), and after that to updateEndWifiScans,
 * which keeps only the newest three. getAllScans flattens begin then end into one list, optionally
 * skipping the first numOfScansAlreadyStored entries. toJson and fromJson round-trip every field
 * under the STR_KEY constants. The scan-handling methods lock on the instance, but toJson and
 * fromJson do not.
 */
package com.talsanix.client.entities;

import com.talsanix.client.PlacerLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiniVisitWifiTracker {

    public static final String STR_KEY_REFERENCE_WIFI_SCAN_JO = "reference_wifi_scan";
    public static final String STR_KEY_MV_BEGIN_WIFI_SCANS_JA = "mv_begin_wifi_scans";
    public static final String STR_KEY_MV_END_WIFI_SCANS_JA = "mv_end_wifi_scans";
    public static final String STR_KEY_DID_END_BOOL = "did_end";
    public static final String STR_KEY_TS_REF_SCAN_LONG = "ts_ref_scan";
    public static final String STR_KEY_NUM_OF_SCANS_ALREADY_STORED_INT = "num_of_scans_already_stored";

    public JSONObject referenceWifiScan = null;
    public JSONArray miniVisitBeginWifiScans = new JSONArray();
    public JSONArray miniVisitEndWifiScans = new JSONArray();
    public long timestampOfRefScan = 0;
    public boolean didEnd = false;
    /**
     * Only fromJson sets this field here; getAllScans reads it as the number of leading scans to
     * skip.
     */
    public int numOfScansAlreadyStored = 0;


    public MiniVisitWifiTracker(JSONObject referenceWifiScan){
        try {
            // The parsed copy is discarded, so the field and the begin array hold the caller's own
            // object, and later changes made by the caller show through.
            new JSONObject(referenceWifiScan.toString());
            this.referenceWifiScan = referenceWifiScan;
            miniVisitBeginWifiScans.put(referenceWifiScan);
            // If this key is missing, the reference scan is already stored and in the begin array,
            // and the timestamp stays 0.
            this.timestampOfRefScan = referenceWifiScan.getLong("wifi_networks_scan_original_ts");
        }
        catch (JSONException e){
            PlacerLogger.e("MiniVisitWifiTracker: exception - "+e);
        }

        PlacerLogger.d("MiniVisitWifiTracker: now tracking new mini visit, timestamp - "+timestampOfRefScan+", ref scan - "+referenceWifiScan);
    }


    public static MiniVisitWifiTracker fromJson(JSONObject mvJsonObj){
        if (mvJsonObj != null){
            try{
                JSONObject referenceWifiScanJson = mvJsonObj.getJSONObject("reference_wifi_scan");
                // The constructor seeds the begin array with the reference scan, but the begin
                // array is replaced just below, so the reference scan is not added twice.
                MiniVisitWifiTracker parsedObj = new MiniVisitWifiTracker(referenceWifiScanJson);
                parsedObj.timestampOfRefScan = mvJsonObj.getLong(STR_KEY_TS_REF_SCAN_LONG);
                // Re-parsing the string gives arrays that are independent of mvJsonObj; any
                // missing key lands in the catch, so the result is all or nothing.
                parsedObj.miniVisitBeginWifiScans = new JSONArray(mvJsonObj.getJSONArray(STR_KEY_MV_BEGIN_WIFI_SCANS_JA).toString());
                parsedObj.miniVisitEndWifiScans = new JSONArray(mvJsonObj.getJSONArray(STR_KEY_MV_END_WIFI_SCANS_JA).toString());
                parsedObj.didEnd = mvJsonObj.getBoolean(STR_KEY_DID_END_BOOL);
                parsedObj.numOfScansAlreadyStored = mvJsonObj.getInt(STR_KEY_NUM_OF_SCANS_ALREADY_STORED_INT);
                return parsedObj;
            }catch (JSONException e){
                PlacerLogger.e("MiniVisitWifiTracker: fromJson: exception - "+e.getMessage());
                return null;
            }
        } else{
            PlacerLogger.e("MiniVisitWifiTracker: fromJson: argument is null");
            return null;
        }

    }
    /**
     * The arrays are put directly rather than copied, so the returned object shares them with the
     * tracker; org.json drops a key whose value is null, so a null reference scan produces output
     * that fromJson rejects.
     */
    public static JSONObject toJson(MiniVisitWifiTracker inputObj) {
        JSONObject mvJsonObj = new JSONObject();
        try {
            mvJsonObj.put(STR_KEY_REFERENCE_WIFI_SCAN_JO, inputObj.referenceWifiScan);
            mvJsonObj.put(STR_KEY_MV_BEGIN_WIFI_SCANS_JA, inputObj.miniVisitBeginWifiScans);
            mvJsonObj.put(STR_KEY_MV_END_WIFI_SCANS_JA, inputObj.miniVisitEndWifiScans);
            mvJsonObj.put(STR_KEY_TS_REF_SCAN_LONG, inputObj.timestampOfRefScan);
            mvJsonObj.put(STR_KEY_DID_END_BOOL, inputObj.didEnd);
            mvJsonObj.put(STR_KEY_NUM_OF_SCANS_ALREADY_STORED_INT, inputObj.numOfScansAlreadyStored);
            return mvJsonObj;
        } catch (JSONException e){
            PlacerLogger.e("MiniVisitWifiTracker: toJson: exception - "+e);
            return null;
        }
    }

    /**
     * Sliding window of three: with [a, b, c] stored, adding d gives [b, c, d]. An end array
     * loaded with more than three entries also shrinks to its second and third entries plus the
     * new one. On a read failure the window is emptied and the new scan is lost.
     */
    private void updateEndWifiScans(JSONObject scan){
        if (miniVisitEndWifiScans.length() >= 3){
            JSONArray newMini = new JSONArray();
            try {
                JSONObject second = miniVisitEndWifiScans.getJSONObject(1);
                JSONObject third = miniVisitEndWifiScans.getJSONObject(2);
                newMini.put(second);
                newMini.put(third);
                newMini.put(scan);
                miniVisitEndWifiScans = newMini;

            } catch (JSONException e){
                PlacerLogger.e("MiniVisitWifiTracker: updateEndWifiScans: exception - "+e.getMessage());
                miniVisitEndWifiScans = new JSONArray();
            }

        } else {
            miniVisitEndWifiScans.put(scan);
        }
    }

    /**
     * The skip count runs across both arrays in order. For example, with numOfScansAlreadyStored
     * 4, three begin scans and three end scans, all begin scans and the first end scan are
     * skipped, leaving two. The list holds the stored objects themselves, not copies.
     */
    public synchronized List<JSONObject> getAllScans(boolean skipReported){
        PlacerLogger.d("MiniVisitWifiTracker: getAllScans: total scans - "+getNumberOfSavedScans()+", skipReported - "+skipReported);
        if (skipReported){
            PlacerLogger.d("MiniVisitWifiTracker: getAllScans: will skip "+this.numOfScansAlreadyStored+" scans");
        }
        List<JSONObject> allScans = new ArrayList<>();
        int skipped = 0;
        for (int i=0; i < this.miniVisitBeginWifiScans.length(); i++){
            if (skipReported && skipped < this.numOfScansAlreadyStored){
                skipped = skipped + 1;
                PlacerLogger.w("MiniVisitWifiTracker: getAllScans: skipping scan number "+skipped);
            } else {
                try {
                    JSONObject scan = this.miniVisitBeginWifiScans.getJSONObject(i);
                    allScans.add(scan);
                } catch (JSONException e){
                    PlacerLogger.e("MiniVisitWifiTracker: getAllScans: ("+i+") exception - "+e.getMessage());
                }
            }
        }
        for (int i=0; i < this.miniVisitEndWifiScans.length(); i++){
            if (skipReported && skipped < this.numOfScansAlreadyStored) {
                skipped = skipped + 1;
                PlacerLogger.w("MiniVisitWifiTracker: getAllScans: skipping scan number "+skipped);
            } else {
                try {
                    JSONObject scan = this.miniVisitEndWifiScans.getJSONObject(i);
                    allScans.add(scan);
                } catch (JSONException e) {
                    PlacerLogger.e("MiniVisitWifiTracker: getAllScans: (" + i + ") exception - " + e.getMessage());
                }
            }
        }
        return allScans;
    }

    public synchronized int getNumberOfSavedScans(){
        // The count includes the reference scan, which sits in the begin array.
        return miniVisitBeginWifiScans.length() + miniVisitEndWifiScans.length();
    }

    public synchronized void updateWithNewScan(JSONObject argWifiScan) {
        PlacerLogger.d("MiniVisitWifiTracker: updateWithNewScan");
        if (referenceWifiScan == null){
            PlacerLogger.e("MiniVisitWifiTracker: updateWithNewScan: referenceWifiScan is null");
            return;
        }
        if (argWifiScan == null){
            PlacerLogger.e("MiniVisitWifiTracker: updateWithNewScan: argWifiScan is null");
            return;
        }
        JSONObject wifiScan = null;
        try{
            // A string round-trip gives a private copy, so later changes by the caller do not
            // alter the stored scan.
            wifiScan = new JSONObject(argWifiScan.toString());
        } catch (JSONException e){
            PlacerLogger.e("MiniVisitWifiTracker: updateWithNewScan: exception - "+e.getMessage());
            return;
        }
        if (miniVisitBeginWifiScans.length() < 3 ){
            miniVisitBeginWifiScans.put(wifiScan);
        } else {
            this.updateEndWifiScans(wifiScan);
        }
    }
}
