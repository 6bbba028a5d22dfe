/*
 * The report e-mail and the time of the last report, read from and written to a JSON string under
 * the keys "report" and "last_report".
 */
package com.ralvavan.rskompas.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Report {
    private long lastReport;
    public static final String KEY_LAST_REPORT ="last_report";
    private String email;
    public static final String KEY_EMAIL="report";

    public Report() {
        email="";
        lastReport=0;
    }

    public Report(String email, long lastReport){
        this.email=email;
        this.lastReport=lastReport;
    }

    public Report(String json) {
        this();
        // A string shorter than three characters keeps the defaults, an empty e-mail and 0; the
        // empty object "{}" is only two characters, so it takes this path. A null string throws.
        if (json.length()<3) return;
        try {
            JSONObject mainPart= new JSONObject(json);
            email=mainPart.getString(KEY_EMAIL);
            // The fields are assigned one after the other, so if the e-mail is read but
            // last_report is missing, the new e-mail stays and lastReport stays 0.
            lastReport =mainPart.getLong(KEY_LAST_REPORT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getLastReport() {
        return lastReport;
    }

    public void setLastReport(long lastReport) {
        this.lastReport = lastReport;
    }

    /**
     * The output uses the same keys the String constructor reads, so it can be parsed back into a
     * Report.
     */
    public String toJson(){
        JSONObject mainPart= new JSONObject();
        try {
            mainPart.put(KEY_EMAIL,email);
            mainPart.put(KEY_LAST_REPORT, lastReport);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainPart.toString();
    }
}
