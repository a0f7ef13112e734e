/*
 * Builds one JSON object of per-key user attribute operations through a fluent builder, and toJson
 * returns that same object. A key holds a plain value, an {"inc": n} object, or an object with
 * "add" and/or "remove" string arrays. Each builder call edits the shared object in place and
 * returns the builder, so later calls on a key merge with or overwrite earlier ones.
 */
package com.lorvivel.standalonesdk.engagement;

import com.lorvivel.wtf.BaseUserAttribute;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EngagementUserAttribute extends BaseUserAttribute {

    public static class Builder {

        /**
         * The constructor creates this once, and build returns this same instance, so calls made
         * after build still change it.
         */
        public EngagementUserAttribute mUserAttr;

        public Builder() {
            mUserAttr = new EngagementUserAttribute();
        }

        public Builder add(String key, String [] values) {
            JSONArray valuesArr = new JSONArray();
            JSONObject operationObj = new JSONObject();

            for (String value: values) {
                valuesArr.put(value);
            }

            try {
                // isNull is true for an absent key, so the first add creates {"add": [...]}.
                // Otherwise the existing object gains or replaces its "add" array; for example,
                // remove then add on one key yields {"remove": [...], "add": [...]}.
                if (mUserAttr.mAttribute.isNull(key)) {
                    operationObj.put("add", valuesArr);
                    mUserAttr.mAttribute.accumulate(key ,operationObj);
                } else {
                    mUserAttr.mAttribute.getJSONObject(key).put("add", valuesArr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder remove(String key, String [] values) {
            JSONArray valuesArr = new JSONArray();
            JSONObject operationObj = new JSONObject();

            for (String value: values) {
                valuesArr.put(value);
            }

            try {
                // This mirrors add. A key holding a plain value makes getJSONObject throw, and
                // that exception is only printed.
                if (mUserAttr.mAttribute.isNull(key)) {
                    operationObj.put("remove", valuesArr);
                    mUserAttr.mAttribute.accumulate(key, operationObj);
                } else {
                    mUserAttr.mAttribute.getJSONObject(key).put("remove", valuesArr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setParam(String key, int value) {
            try {
                mUserAttr.mAttribute.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setParam(String key, String value) {
            try {
                mUserAttr.mAttribute.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setParam(String key, Date value) {
            try {
                // Stores the Date's toString text rather than a number.
                mUserAttr.mAttribute.put(key, value.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setParam(String key, boolean value) {
            try {
                mUserAttr.mAttribute.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder inc(String key, int value) {

            JSONObject incJsonObj = new JSONObject();
            try {
                incJsonObj.put("inc", value);
                // Replaces any earlier value for the key, so inc drops a prior add/remove object,
                // and a second inc keeps only its own value.
                mUserAttr.mAttribute.put(key, incJsonObj);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public EngagementUserAttribute build() {
            return mUserAttr;
        }
    }

    private EngagementUserAttribute () {
        mAttribute = new JSONObject();
    }

    @Override
    public JSONObject toJson () {
        return mAttribute;
    }

}
