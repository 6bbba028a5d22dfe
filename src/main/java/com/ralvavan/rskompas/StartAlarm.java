/*
 * Rebuilds all reminder alarms each time this receiver gets a broadcast. It cancels the alarms the
 * previous run counted (request codes 0 to count-1) and records an install time if none is stored.
 * It then reads the app_cs.xml asset for the index of the first item whose first element child is
 * named reminder. Next it walks every notified variant of every drug and schedules RTC_WAKEUP
 * broadcasts to TimeAlarm around upcoming Uzivani entries not yet marked uzito. Codes are numbered
 * from 0 in scheduling order, and the final count is stored so the next run can cancel them.
 */
package com.ralvavan.rskompas;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ralvavan.rskompas.util.TimeUtils;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StartAlarm extends BroadcastReceiver {
    public static final String TAG = StartAlarm.class.getSimpleName();

    /**
     * Assigned at the start of onReceive; setOneTimeAlarm uses it, so it must be called only after
     * that.
     */
    AlarmManager am;

    List<String> strFrekvence;
    List<String> strDavkovani;
    List<String> strUzivani;

    /**
     * Preference key for a timestamp written once, while the stored value is still 0.
     */
    public static final String DATUM_INSTALACE = "datum_instalace";

    public static final String NOTIFY2 = "notify2";
    public static final String NOTIFY = "notify";

    public static final String NOTIFY_MENU = "menu"; //Int
    public static final String NOTIFY_LEK_ID = "lek_id"; //Int
    public static final String NOTIFY_VARIANT_ID = "variant_id"; //Int
    public static final String NOTIFY_UZIVANI_ID = "uzivani_id"; //Int
    public static final String NOTIFY_LEK_TIME = "lek_time"; //Long

    public static final String NOTIFY_DAY = "day";
    public static final String NOTIFY_TIME = "time"; //Long
    public static final String NOTIFY_CODE = "code"; //Int


    public static final String NOTIFY_TITLE = "title";
    public static final String NOTIFY_TEXT = "text";
    public static final String NOTIFY_TIP = "tip";
    public static final String REMINDER_TITLE = "message_title";
    public static final String REMINDER_MESSAGE = "message_text";

    /**
     * Preference key for how many alarms the last run set; their request codes are 0 to this count
     * minus 1.
     */
    public static final String SETTINGS_POCET_ALARMU = "pocet_alarmu";



    /**
     * Puts every argument as an extra on an intent for TimeAlarm and schedules it for the
     * wall-clock time alarmTime. The request code is `code`, and FLAG_UPDATE_CURRENT replaces the
     * extras of an existing PendingIntent with that code. A failure is logged and swallowed, so
     * the caller's loop goes on to the next alarm.
     */
    public void setOneTimeAlarm(Context context, int code, long alarmTime, long startDate, String reminderTitle,
                                String messageText, int messageTip, int menu, int lekId, int variantId,
                                int uzivaniId) {

        Intent intent = new Intent(context, TimeAlarm.class);
        intent.putExtra(NOTIFY_TITLE, reminderTitle);
        intent.putExtra(NOTIFY_TEXT, messageText);
        intent.putExtra(NOTIFY_TIP, messageTip);
        intent.putExtra(NOTIFY_MENU, menu);
        intent.putExtra(NOTIFY_LEK_ID, lekId);
        intent.putExtra(NOTIFY_VARIANT_ID, variantId);
        intent.putExtra(NOTIFY_CODE, code);
        intent.putExtra(NOTIFY_UZIVANI_ID, uzivaniId);
        intent.putExtra(NOTIFY_LEK_TIME, startDate);
        intent.putExtra(NOTIFY_TIME, alarmTime);

        PendingIntent sender = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            am.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
        } catch (Exception e) {
            Log.i(TAG, "Set alarm failed for time: " + alarmTime);
            e.printStackTrace();
        }
    }

    /**
     * Returns the node's value parsed as an int, or defaultValue on any exception; for example
     * "12" gives 12 and "abc" gives the default.
     */
    private int optIntNodeValue(Node node, int defaultValue) {
        int returnValue = defaultValue;
        try {
            returnValue = Integer.parseInt(node.getNodeValue());
        } catch (Exception e) {
        }
        return returnValue;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Async on receive call");
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads 0 when nothing was ever stored, and then no cancellation runs.
        int pocetAlarmu = settings.getInt(SETTINGS_POCET_ALARMU, 0);

        for (int i = 0; i < pocetAlarmu; i++) {
            //Delete all alarms
            Intent oldIntent = new Intent(context, TimeAlarm.class);
            // PendingIntent matching ignores extras, so an intent with only the TimeAlarm
            // component and request code i finds the alarm set earlier under code i, whatever its
            // extras were.
            PendingIntent senderOld = PendingIntent.getBroadcast(context, i, oldIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            am.cancel(senderOld);
        }
        Log.d(TAG, "Alarms canceled");

        Calendar now = Calendar.getInstance();

        if (settings.getLong(DATUM_INSTALACE, 0) == 0) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putLong(DATUM_INSTALACE, now.getTimeInMillis());
            settingsEditor.commit();
        }

        //Preberu parametry z xml
        int reminderNode = -1;
        NodeList nList = null;
        Node nNode = null;
        String messageTitle = "";
        String messageText = "";

        // Any exception from the parse ends the scan with a toast, leaving reminderNode at -1 and
        // both message strings empty; scheduling below still runs.
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            Locale.getDefault().toString().substring(0,2).toLowerCase();

            InputStream is = null;
            try {
                is = context.getAssets().open("app_cs.xml");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            Document doc = dBuilder.parse(is, null);

            doc.getDocumentElement().normalize();
            // Items are visited in document order; if items 0 and 1 start with "title" and
            // "reminder", reminderNode becomes 1.
            nList = doc.getElementsByTagName("item");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                nNode = nList.item(temp);
                // Only the first element child of each item is checked
                NodeList nodeList2 = nNode.getChildNodes();
                for (int temp2 = 0; temp2 < nodeList2.getLength(); temp2++) {
                    if (nodeList2.item(temp2).getNodeType() == Node.ELEMENT_NODE) {
                        // Lowercasing with Locale.US keeps the name comparison independent of the
                        // device language.
                        if (nodeList2.item(temp2).getNodeName().toLowerCase(Locale.US).equals("reminder"))  {
                            nNode = nodeList2.item(temp2);
                            reminderNode = temp;
                            // The message strings are set only on a match, otherwise they stay
                            // empty.
                            messageTitle = context.getResources().getString(R.string.reminder_notification_title);
                            messageText = context.getResources().getString(R.string.reminder_notification_text);
                        }
                        break;
                    }
                }
                // Stops at the first match so later items cannot override the index.
                if (reminderNode > -1) break;
            }
        } catch (Exception e) {
            Toast.makeText(context, "XML: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }

        Log.d(TAG, "XML Loaded");

        List<Lek> leky = BaseActivity.nactiLeky(context);
        Log.d(TAG, "Drugs loaded");

        // Taken once, so every candidate time in the loops is compared with the same instant.
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        int code = 0;
        Calendar todayNow = Calendar.getInstance();
        // todayNow, after SetTodayMinimum, is the lower bound given to getFutureUsageList.
        TimeUtils.SetTodayMinimum(todayNow);

        // lekId and variantId are list positions and go into the alarm extras as they are.
        for (int lekId = 0; lekId < leky.size(); lekId++) {
            Lek lek = leky.get(lekId);
            for (int variantId = 0; variantId < lek.variants.size(); variantId++) {
                LekVariant variant = lek.variants.get(variantId);
                if (variant.isNotified()) {
                    String notiftitleTEXT = context.getString(R.string.app_name);

                    lek.dejDleVzoru(messageText, strFrekvence, strDavkovani, strUzivani, variant);

                    int last = 4;
                    // last = min(4, lek.listUzivani.size()): 2 entries give 2 and 10 give 4.
                    if (lek.listUzivani.size()<4) last = lek.listUzivani.size();
                    //Upozornime na prvni 4 nadchazejici davky.
                    List<Uzivani> listSchedules = lek.getFutureUsageList(todayNow.getTimeInMillis(), last);

                    for (int uz = 0; uz < listSchedules.size(); uz++) {
                        Uzivani uzivani = listSchedules.get(uz);
                        Calendar doseMonth = Calendar.getInstance();
                        doseMonth.setTimeInMillis(uzivani.millis);
                        if (!uzivani.uzito) {
                            // remind takes the values -30, 0, 30, 60, 90, 120; skipping 60 and 90
                            // leaves four offsets: 30 minutes before, at the time, 30 after and
                            // 120 after.
                            for (int remind = -30; remind <= 120; remind += 30) {
                                if ((remind != 60) && (remind != 90)) { //TE PULKULUS NEDAVAT
                                    String reminderText = context.getString(R.string.reminder_notification_text_now);
                                    // Only the early alarm gets the "in 30" text; the other three
                                    // use the "now" text.
                                    if (remind == -30)
                                        reminderText = context.getString(R.string.reminder_notification_text_in_30);

                                    // The int product is at most 120 * 60000 = 7,200,000 ms before
                                    // it is added to the long; for example remind -30 gives
                                    // 1,800,000 ms before the entry.
                                    long notifiTime = uzivani.millis + remind * 60 * 1000;
                                    // Past times are skipped without taking a code, so the codes
                                    // stay consecutive from 0.
                                    if (notifiTime > nowMillis) {
                                        // The last argument is the entry's index in the list
                                        // getUzivaniForMonthOfYear returns for the entry's month,
                                        // or -1 from indexOf when it is absent there.
                                        setOneTimeAlarm(context, code, notifiTime, uzivani.millis, notiftitleTEXT, reminderText, 0, reminderNode, lekId, variantId, lek.getUzivaniForMonthOfYear(doseMonth).indexOf(uzivani));
                                        code++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        SharedPreferences.Editor settingsEditor = settings.edit();
        // Stores the number of codes used; alarms from a larger earlier count were already
        // cancelled at the start of this run.
        settingsEditor.putInt(SETTINGS_POCET_ALARMU, code);
        settingsEditor.commit();
        Log.d(TAG, "Alarms set");
    }


}
