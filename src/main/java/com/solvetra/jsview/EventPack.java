/*
 * Collects key/value pairs for an event bound for the script side. put returns this so calls can
 * chain, and toJson hands over the same JSONObject rather than a copy.
 */
package com.solvetra.jsview;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发往JS端事件的数据包(key/value)，由JsView.emitEvent交给内核
 */
public class EventPack {
    /** 事件来源标识，随每个事件一并交给内核 */
    public static String source = "java";

    public JSONObject data = new JSONObject();

    public EventPack put(String key, Object value) {
        try {
            // A value that JSONObject rejects, such as a NaN double, is logged and left out, and
            // the chain carries on.
            data.put(key, value);
        } catch (JSONException e) {
            Log.e("EventPack", "put error:", e);
        }
        return this;
    }

    public JSONObject toJson() {
        return data;
    }
}
