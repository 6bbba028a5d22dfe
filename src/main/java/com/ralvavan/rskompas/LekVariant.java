/*
 * Holds one medicine variant's settings: its name, use, frequency and dosage indexes, reminder
 * flags, stock count, start date, four dose times, four depth values and seven weekday flags. The
 * JSON constructor and toJSON read and write the same TAG_ keys, so an object written by toJSON
 * can be read back. Depths are addressed by area name through the position of that name in
 * OBLASTI. The date helpers turn the stored "yyyy-MM-dd" text into local-midnight milliseconds or
 * into d.M.yyyy text.
 */
package com.ralvavan.rskompas;

import com.ralvavan.rskompas.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of a medicine. It round-trips through JSON under the TAG_ keys.
 */
public class LekVariant {

    public final static String TAG_NAZEV = "nazev";
    public final static String TAG_UZITI = "uziti";
    public final static String TAG_FREKVENCE = "frekvence";
    public final static String TAG_DAVKOVANI = "davkovani";
    public final static String TAG_ACTIVE = "active";
    public final static String TAG_NOTIFIED = "notified";
    public final static String TAG_POCET = "pocet";
    public final static String TAG_DATUM = "datum";
    public final static String TAG_CAS = "cas";
    public final static String TAG_HLOUBKA = "hloubka";
    public final static String TAG_DNY = "dny";

    /** Depth areas in the order of depth1..depth4. */
    private static final List<String> OBLASTI = Arrays.asList("ruce", "bricho", "hyzde", "stehna");

    private String nazev;
    private int uziti;
    private int frekvence;
    private int davkovani;
    private boolean active;
    private boolean notified;
    private int pocet;
    private String datum;
    /**
     * These array lengths (4, 4 and 7) fix how many entries the JSON constructor reads. Extra JSON
     * entries are ignored, and a shorter JSON array throws JSONException.
     */
    private String[] cas = new String[4];
    private int[] hloubka = new int[4];
    private boolean[] dny = new boolean[7];

    /**
     * use, frequency and dosage are 0-based indexes, datum is "yyyy-MM-dd", times are "HH:mm",
     * depths are seek bar progress as text and days start on Monday. remind sets both notified
     * and active.
     */
    public LekVariant(String nazev, int uziti, int frekvence, int davkovani, boolean remind, int pocet,
                      String datum, String cas1, String cas2, String cas3, String cas4,
                      String hloubka1, String hloubka2, String hloubka3, String hloubka4, boolean[] dny) {
        this.nazev = nazev;
        this.uziti = uziti;
        this.frekvence = frekvence;
        this.davkovani = davkovani;
        this.active = remind;
        this.notified = remind;
        this.pocet = pocet;
        this.datum = datum;
        this.cas = new String[]{cas1, cas2, cas3, cas4};
        // Each depth string must be a whole number. Text such as "" or "12.5" throws
        // NumberFormatException from Integer.parseInt.
        this.hloubka = new int[]{Integer.parseInt(hloubka1), Integer.parseInt(hloubka2),
                Integer.parseInt(hloubka3), Integer.parseInt(hloubka4)};
        // The caller's array is stored itself, so later writes by either side are shared. It needs
        // seven entries for getDay and toJSON to match the JSON constructor.
        this.dny = dny;
    }

    /**
     * All keys are required, and a missing one throws JSONException.
     */
    public LekVariant(JSONObject json) throws JSONException {
        nazev = json.getString(TAG_NAZEV);
        uziti = json.getInt(TAG_UZITI);
        frekvence = json.getInt(TAG_FREKVENCE);
        davkovani = json.getInt(TAG_DAVKOVANI);
        active = json.getBoolean(TAG_ACTIVE);
        notified = json.getBoolean(TAG_NOTIFIED);
        pocet = json.getInt(TAG_POCET);
        datum = json.getString(TAG_DATUM);
        JSONArray casArray = json.getJSONArray(TAG_CAS);
        // Fills the preallocated field arrays in place, reading only the first cas.length entries
        // of the JSON array.
        for (int i = 0; i < cas.length; i++) {
            cas[i] = casArray.getString(i);
        }
        JSONArray hloubkaArray = json.getJSONArray(TAG_HLOUBKA);
        for (int i = 0; i < hloubka.length; i++) {
            hloubka[i] = hloubkaArray.getInt(i);
        }
        JSONArray dnyArray = json.getJSONArray(TAG_DNY);
        for (int i = 0; i < dny.length; i++) {
            dny[i] = dnyArray.getBoolean(i);
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(TAG_NAZEV, nazev);
            json.put(TAG_UZITI, uziti);
            json.put(TAG_FREKVENCE, frekvence);
            json.put(TAG_DAVKOVANI, davkovani);
            json.put(TAG_ACTIVE, active);
            json.put(TAG_NOTIFIED, notified);
            json.put(TAG_POCET, pocet);
            json.put(TAG_DATUM, datum);
            // new JSONArray with a Java array wraps its elements, so each entry becomes a JSON
            // string, number or boolean.
            json.put(TAG_CAS, new JSONArray(cas));
            json.put(TAG_HLOUBKA, new JSONArray(hloubka));
            json.put(TAG_DNY, new JSONArray(dny));
        } catch (JSONException e) {
            // On failure the partly filled object is still returned. Later keys may then be
            // missing, and the JSON constructor would reject it.
            e.printStackTrace();
        }
        return json;
    }

    public String getNazev() {
        return nazev;
    }

    public void setNazev(String nazev) {
        this.nazev = nazev;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    /** Injections in stock. */
    public int getPocet() {
        return pocet;
    }

    public void setPocet(int pocet) {
        this.pocet = pocet;
    }

    /** 0-based dosage index; a dose takes getDavkovani() + 1 units. */
    public int getDavkovani() {
        return davkovani;
    }

    /** "HH:mm" */
    public String getCas(int i) {
        return cas[i];
    }

    public void setCas(int i, String cas) {
        this.cas[i] = cas;
    }

    /** The time without a leading zero in the hour, e.g. "09:05" gives "9:05". */
    public String getCasCZ(int i) {
        String[] split = cas[i].split(":");
        // The hour goes through parseInt to drop its leading zero, while the minutes are kept as
        // text. "00:30" gives "0:30".
        return Integer.parseInt(split[0]) + ":" + split[1];
    }

    /** "yyyy-MM-dd" */
    public void setDatum(String datum) {
        this.datum = datum;
    }

    /** Local midnight of the start date. */
    public long getDatumMillis() {
        String[] split = datum.split("-");
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, so month text "03" becomes 2. getInstance starts from the
        // current moment, so the time of day is still set after this line.
        calendar.set(Integer.parseInt(split[0]), Integer.parseInt(split[1]) - 1, Integer.parseInt(split[2]));
        // Zeroing the time fields makes the result the same for every call on one day; without
        // this the millis would carry the current clock time.
        TimeUtils.SetTodayMinimum(calendar);
        return calendar.getTimeInMillis();
    }

    /** The start date as d.M.yyyy. */
    public String getDatumCZ() {
        // Formats in the default time zone, the same zone getDatumMillis used, so the day shown
        // matches the stored date.
        return new SimpleDateFormat("d.M.yyyy").format(new Date(getDatumMillis()));
    }

    /** Seven flags, index 0 is Monday. */
    public boolean[] getDays() {
        // Returns the field array itself, so writes to it change this variant.
        return dny;
    }

    public boolean getDay(int i) {
        return dny[i];
    }

    public void setDay(boolean day, int i) {
        dny[i] = day;
    }

    /** Seek bar progress for the area "ruce", "bricho", "hyzde" or "stehna"; shown as + 4 mm. */
    public int getDepth(String oblast) {
        // The area name is mapped by its position in OBLASTI, so "hyzde" reads hloubka[2]. A name
        // not in the list gives index -1 and throws ArrayIndexOutOfBoundsException.
        return hloubka[OBLASTI.indexOf(oblast)];
    }

    public void setDepth(String oblast, int progress) {
        // Uses the same name-to-index mapping as getDepth, so the same unknown-name case throws
        // here.
        hloubka[OBLASTI.indexOf(oblast)] = progress;
    }
}
