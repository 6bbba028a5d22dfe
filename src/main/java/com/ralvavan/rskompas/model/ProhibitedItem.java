/*
 * A place paired with a time in a long, converted to and from a JSON object under the keys
 * prohibited_place and prohibited_date.
 */
package com.ralvavan.rskompas.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ProhibitedItem {
    public long date;
    public String place;
    private static final String TAG_DATE="prohibited_date";
    private static final String TAG_PLACE="prohibited_place";

    public ProhibitedItem(String place, long date) {
        this.place=place;
        this.date=date;
    }

    /**
     * Throws JSONException when either key is missing or cannot be converted, so no item is built
     * from partial data.
     */
    public ProhibitedItem(JSONObject item) throws JSONException {
        this.place=item.getString(TAG_PLACE);
        this.date=item.getLong(TAG_DATE);
    }

    public JSONObject toJSON(){
        JSONObject item = new JSONObject();
        // On a JSON error the stack trace is printed and the object is returned with whatever was
        // put before the error.
        try {
            item.put(TAG_PLACE,place);
            item.put(TAG_DATE,date);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }
}
