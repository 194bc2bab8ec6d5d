package com.elrerel.callCollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reading of server responses: a null object or a missing key gives the default value
 * instead of an exception.
 */
public class JSON {

    public static boolean hasKey(JSONObject jsonObject, String key) {
        return jsonObject != null && key != null && jsonObject.has(key);
    }

    /**
     * Numeric strings are accepted; anything else gives 0.
     */
    public static int getIntFromJSONObject(JSONObject jsonObject, String key) {
        // Doubles are truncated, e.g. 3.7 gives 3.
        return jsonObject != null && key != null ? jsonObject.optInt(key, 0) : 0;
    }

    /**
     * Never null: a missing key or a JSON null gives "".
     */
    public static String getStringFromJSONObject(JSONObject jsonObject, String key) {
        // isNull is checked first because optString turns a JSON null into the text "null".
        if (jsonObject == null || key == null || jsonObject.isNull(key)) {
            return "";
        }
        // Other values are turned into text, e.g. the number 5 gives "5".
        return jsonObject.optString(key, "");
    }

    /**
     * The nested object, or null when it is missing or not an object.
     */
    public static JSONObject getJSONObjectFromData(JSONObject jsonObject, String key) {
        return jsonObject != null && key != null ? jsonObject.optJSONObject(key) : null;
    }

    /**
     * The nested array; an empty array when it is missing, so callers can loop over it directly.
     */
    public static JSONArray getJSONArrayFromData(JSONObject jsonObject, String key) {
        JSONArray jsonArray = jsonObject != null && key != null ? jsonObject.optJSONArray(key) : null;
        return jsonArray != null ? jsonArray : new JSONArray();
    }

    public static JSONObject getJSONObjectFromJSONArray(JSONArray jsonArray, int index) {
        // An index out of range or an element that is not an object gives null.
        return jsonArray != null ? jsonArray.optJSONObject(index) : null;
    }

    public static int getIntFromJSONArray(JSONArray jsonArray, int index) {
        // An index out of range or an element that is not a number gives 0.
        return jsonArray != null ? jsonArray.optInt(index, 0) : 0;
    }

    /**
     * Parses a JSON object; null for an empty or invalid string.
     */
    public static JSONObject getJSONObjectFromString(String string) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            return null;
        }
    }
}
