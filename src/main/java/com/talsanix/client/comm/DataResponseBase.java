/*
 * Base for server responses that share an error and result status and a list of data items;
 * loadResponseStatus fills the status fields.
 */
package com.talsanix.client.comm;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class DataResponseBase<T> {
    /**
     * This class never assigns it, so getData returns null until something sets it.
     */
    public ArrayList<T> data;
    public String error;
    public String result;

    public DataResponseBase() {
        this.error = null;
        this.result = null;
    }

    public ArrayList<T> getData() {
        return this.data;
    }

    public String getError() {
        return this.error;
    }

    public boolean isError() {
        return this.error != null;
    }

    public boolean isResultSuccess() {
        // The match ignores case, so "success" and "Success" both count.
        return this.result != null && this.result.equalsIgnoreCase("SUCCESS");
    }

    public void loadResponseStatus(JSONObject json) {
        if (json == null) {
            return;
        }
        // A missing key falls back to null, so isError is true only when the response has an error
        // key.
        this.error = json.optString("error", (String) null);
        this.result = json.optString("result", (String) null);
    }
}
