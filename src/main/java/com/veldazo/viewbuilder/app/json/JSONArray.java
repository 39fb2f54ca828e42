package com.veldazo.viewbuilder.app.json;

import java.util.ArrayList;

/**
 * A JSON array: an ordered list of values, built with put or read as part of a JSONObject.
 * Values and getter rules are those of JSONObject; a getter throws JSONException when the index
 * is out of range or the value has the wrong type.
 */
public class JSONArray {

    final ArrayList<Object> list = new ArrayList<>();

    /** Creates an empty array. */
    public JSONArray() {
    }

    public int length() {
        return list.size();
    }

    /** A string as is, a number or boolean as its JSON text; anything else throws. */
    public String getString(int index) {
        return JSONObject.asString(value(index), index);
    }

    /** The stored object itself, so changes to it show in this array. */
    public JSONObject getJSONObject(int index) {
        Object v = value(index);
        if (v instanceof JSONObject) return (JSONObject) v;
        throw JSONObject.wrong(v, index, "a JSONObject");
    }

    /**
     * Appends a value, as JSONObject.put accepts them.
     *
     * @return this array
     */
    public JSONArray put(Object value) {
        list.add(JSONObject.check(value));
        return this;
    }

    /** Removes and returns the value at index, or returns null if index is out of range. */
    public Object remove(int index) {
        return index >= 0 && index < list.size() ? list.remove(index) : null;
    }

    /** Compact JSON text. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        JSONObject.write(sb, this);
        return sb.toString();
    }

    private Object value(int index) {
        if (index < 0 || index >= list.size()) throw new JSONException(JSONObject.at(index) + " not found");
        return list.get(index);
    }
}
