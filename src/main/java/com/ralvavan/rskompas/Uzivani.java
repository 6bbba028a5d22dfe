/*
 * Record of one use: time in millis, offset, location, count, flag, note and photo URIs. It
 * converts to and from JSON with the TAG_ keys, and getOffsetFormated renders the offset as hours
 * and minutes.
 */
package com.ralvavan.rskompas;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Uzivani {

    public final static String TAG_MILLIS = "millis";
    public final static String TAG_OFFSET = "offset";
    public final static String TAG_LOCATION = "location";
    public final static String TAG_POCET = "pocet";
    public final static String TAG_UZITO = "uzito";
    public final static String TAG_NOTE = "note";
    public final static String TAG_PHOTOS = "photos";

    public long millis;
    public long offset;
    public String location;
    public boolean uzito;
    public int pocet;
    public String note;
    public List<Uri> photos;


    /**
     * Starts with empty location and note, zero offset and no photos.
     */
    Uzivani(long millis, int pocet, boolean uzito) {
        this.millis = millis;
        this.pocet = pocet;
        this.uzito = uzito;
        this.location = "";
        this.note = "";
        this.offset = 0;
        this.photos = new ArrayList<Uri>();
    }

    /**
     * Every TAG_ key must be present with the right type, or the JSONObject getters throw
     * JSONException; photos are stored as URI strings.
     */
    Uzivani(JSONObject json) throws JSONException {
        millis = json.getLong(TAG_MILLIS);
        offset = json.getLong(TAG_OFFSET);
        location = json.getString(TAG_LOCATION);
        pocet = json.getInt(TAG_POCET);
        note = json.getString(TAG_NOTE);
        uzito = json.getBoolean(TAG_UZITO);
        photos = new ArrayList<Uri>();
        JSONArray photosArray = json.getJSONArray(TAG_PHOTOS);
        for (int i=0;i<photosArray.length();i++) {
            photos.add(Uri.parse(photosArray.getString(i)));
        }
    }

    /**
     * Writes the same keys the JSON constructor reads, so its output can be read back. A
     * JSONException is only printed, and the object built so far is returned.
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG_MILLIS, millis);
            json.put(TAG_OFFSET, offset);
            json.put(TAG_LOCATION, location);
            json.put(TAG_POCET, pocet);
            json.put(TAG_NOTE, note);
            json.put(TAG_UZITO, uzito);
            JSONArray jsonArray =new JSONArray();
            for (int i=0;i<photos.size();i++) {
                jsonArray.put(i,photos.get(i).toString());
            }
            json.put(TAG_PHOTOS, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Treats offset as milliseconds and drops its sign. Hours wrap at 24 and minutes are padded to
     * two digits; offset -5400000 (90 minutes) gives "1:30", and 0 gives "".
     */
    public String getOffsetFormated () {
        if (offset==0) {
            return "";
        }
        else {
            long offsetMillis;
            if (offset<0) {
                offsetMillis = offset*-1;
            }
            else {
                offsetMillis = offset;
            }

            long offsetMinutes = offsetMillis / 1000 / 60;
            long offsetHours = offsetMinutes / 60;
            Object offsetMinutesString = (offsetMinutes%60)<10 ? "0" + (offsetMinutes%60) : (offsetMinutes%60);
            return (offsetHours % 24) + ":" + offsetMinutesString.toString();
        }
    }
}
