/*
 * Keeps a named item with its variants, string history entries, Uzivani records and prohibited
 * items, and converts all of them to and from a JSON object with fixed keys. vygenerujUzivani
 * rebuilds listUzivani: it keeps past or uzito records, adds future unused records built from each
 * active variant's weekday flags, time and start date, then sorts everything by millis. The
 * counting and display methods (getZbyva, dejProcentaUziti, getFutureUsageList, the month
 * grouping) read that list, so they show the state left by the last rebuild.
 * calculateNextInjectionPoint combines a Gson-parsed BodyModel with the uzito records and
 * prohibitedItems to return up to three point names.
 */
package com.ralvavan.rskompas;

import android.content.Context;
import android.util.Log;

import com.ralvavan.rskompas.body.Area;
import com.ralvavan.rskompas.body.BodyModel;
import com.ralvavan.rskompas.body.Point;
import com.ralvavan.rskompas.body.Side;
import com.ralvavan.rskompas.model.ProhibitedItem;
import com.ralvavan.rskompas.util.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lek {
    /**
     * These keys are shared by the JSONObject constructor and toJSON. Changing a value makes
     * stored data unreadable, because the constructor's getString/getJSONArray throw JSONException
     * when a required key is missing.
     */
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_VARIANTS = "variants";
    public static final String JSON_KEY_HISTORY = "usage_history";
    public static final String JSON_KEY_UZITO = "uzito";
    public static final String JSON_KEY_PROHIBITED = "prohibited";

    public String name;
    public List<LekVariant> variants;
    public List<String> usageHistory;
    /**
     * After vygenerujUzivani this list is in ascending millis order. getYearMonthListUzivani and
     * getFutureUsageList walk it in list order and depend on that order.
     */
    public List<Uzivani> listUzivani;
    /**
     * calculateNextInjectionPoint can remove entries from this list. Because the field is public
     * it may also be null, which toJSON checks for.
     */
    public List<ProhibitedItem> prohibitedItems;

    private static final String TAG = LekVariant.class.getSimpleName();

    /**
     * Every list starts empty rather than null, so the loops in the other methods need no null
     * checks.
     */
    public Lek(){
        name = "";
        variants = new ArrayList<>();
        usageHistory = new ArrayList<>();
        listUzivani = new ArrayList<>();
        prohibitedItems = new ArrayList<>();
    }

    /**
     * The given list object is stored as the field itself. A null list makes toJSON and
     * vygenerujUzivani throw NullPointerException.
     */
    public Lek(String name, List<LekVariant> variants){
        this.name = name;
        this.variants = variants;
        this.listUzivani = new ArrayList<>();
        this.usageHistory = new ArrayList<>();
        this.prohibitedItems = new ArrayList<>();
    }

    /**
     * Calls this() first so that every field has a value. The name, variants, usage_history and
     * uzito keys are required, and a missing one throws JSONException out of the constructor. The
     * prohibited key is optional: its JSONException is caught and printed, and any items read
     * before the failure stay in the list.
     */
    public Lek(JSONObject jsonObject) throws JSONException {
        this();
        this.name = jsonObject.getString(JSON_KEY_NAME);
        this.variants = new ArrayList<>();
        JSONArray jsonVariants = jsonObject.getJSONArray(JSON_KEY_VARIANTS);
        for (int i = 0; i < jsonVariants.length(); i++){
            this.variants.add(new LekVariant(jsonVariants.getJSONObject(i)));
        }

        this.usageHistory = new ArrayList<>();
        JSONArray array = jsonObject.getJSONArray(JSON_KEY_HISTORY);
        for (int i =0; i<array.length(); i++){
            this.usageHistory.add(array.getString(i));
        }
        this.listUzivani = new ArrayList<>();
        JSONArray jsonUzivaniArr = jsonObject.getJSONArray(JSON_KEY_UZITO);
        for (int i =0; i<jsonUzivaniArr.length(); i++){
            this.listUzivani.add(new Uzivani(jsonUzivaniArr.getJSONObject(i)));
        }

        this.prohibitedItems = new ArrayList<>();
        try{
            JSONArray jsonProhibitedArr = jsonObject.getJSONArray(JSON_KEY_PROHIBITED);
            for (int i = 0; i<jsonProhibitedArr.length(); i++){
                this.prohibitedItems.add(new ProhibitedItem(jsonProhibitedArr.getJSONObject(i)));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<LekVariant> getVariants() {
        return variants;
    }

    public void setVariants(List<LekVariant> variants) {
        this.variants = variants;
    }

    /**
     * A JSONException stops the building at that point. The exception is printed and the text of
     * the object built so far is still returned, so keys after the failure can be missing from the
     * result.
     */
    public String toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_KEY_NAME, name);
            JSONArray jsonVariants = new JSONArray();
            for (LekVariant variant : variants){
                jsonVariants.put(variant.toJSON());
            }
            jsonObject.put(JSON_KEY_VARIANTS, jsonVariants);

            JSONArray uzivaniArr = new JSONArray();
            for (int i = 0; i < usageHistory.size(); i++){
                // Each history string is parsed back with new JSONObject, so an entry that is not
                // JSON object text throws. That ends the rest of toJSON as described above.
                uzivaniArr.put(i, new JSONObject(usageHistory.get(i)));
            }
            jsonObject.put(JSON_KEY_HISTORY, uzivaniArr);

            JSONArray listUzivaniArr = new JSONArray();
            for (int i = 0; i< listUzivani.size(); i++){
               listUzivaniArr.put(i, listUzivani.get(i).toJSON());
            }
            jsonObject.put(JSON_KEY_UZITO, listUzivaniArr);

            JSONArray jsonProhibitedArr = new JSONArray();

            // A null prohibitedItems is written as an empty array, so the constructor can read it
            // back.
            if(prohibitedItems != null){
                for (int i = 0; i<prohibitedItems.size(); i++){
                   jsonProhibitedArr.put(i, prohibitedItems.get(i).toJSON());
                }
            }
            jsonObject.put(JSON_KEY_PROHIBITED, jsonProhibitedArr);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The used sum adds pocet from every uzito record in listUzivani, whichever variant it came
     * from. Example: variant pocet 10 and uzito records with pocet 2 and 3 give 5. If used reaches
     * 12, the negative result is clamped to 0.
     */
    public int getZbyva(LekVariant variant){
        int used = 0;
        for(Uzivani uzivani : listUzivani){
            if(uzivani.uzito){
                used += uzivani.pocet;
            }
        }
        int zbyva = variant.getPocet() - used;
        if(zbyva <= 0) return 0;
        return zbyva;
    }
    /**
     * Inverse of getZbyva: it stores newZbyva plus the same used sum. Example: used 5 and newZbyva
     * 4 store pocet 9, and getZbyva then returns 4. A negative newZbyva makes getZbyva return 0.
     */
    public void setZbyva(LekVariant variant, int newZbyva){
        int used = 0;
        for(Uzivani uzivani : listUzivani){
            if(uzivani.uzito){
                used += uzivani.pocet;
            }
        }
        variant.setPocet(newZbyva+used);
    }


    /**
     * pocet is the number of new records to add for each active variant. The loop counter i only
     * advances when a record is actually added.
     */
    public void vygenerujUzivani(int pocet){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        List<Uzivani> uzivaniList = new ArrayList<>();
        // The placeholder sits at millis 0, so when no record is kept both day checks return false
        // at once and nothing is treated as a clash.
        Uzivani posledniUzito = new Uzivani(0,0,false);

        Calendar todayCal = Calendar.getInstance();
        // After TimeUtils.SetTodayMinimum adjusts todayCal, its millis is the cutoff both for
        // keeping existing records and for accepting generated times.
        TimeUtils.SetTodayMinimum(todayCal);

        for(Uzivani uzivani : listUzivani){

            // A record is kept if it is before the cutoff or is uzito. Future unused records are
            // dropped and generated again below. posledniUzito ends as the last kept record in
            // list order.
            if(!(uzivani.millis < todayCal.getTimeInMillis() ||
                    uzivani.uzito)){
                continue;
            }

            uzivaniList.add(uzivani);
            posledniUzito = uzivani;
        }

        for(LekVariant lekVariant : variants){
            // male is true when the variant name contains "40". It switches on the stricter rule
            // below, which also rejects a time next to an existing record.
            boolean male = lekVariant.getNazev().contains("40");
            if(!lekVariant.getActive()) continue;
            // Without a weekday flagged no dose is ever added, and the loop below would not end.
            boolean anyDay = false;
            for (boolean day : lekVariant.getDays()) anyDay |= day;
            if(!anyDay) continue;
            // Only the first time, getCas(0), is used, and it must look like "8:30". Text without
            // ':' throws ArrayIndexOutOfBoundsException at cas[1], and non-digits throw
            // NumberFormatException.
            String[] cas = lekVariant.getCas(0).split(":");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lekVariant.getDatumMillis());

            int startPocet = 0;
            // Maps DAY_OF_WEEK (Sunday 1 to Saturday 7) to an index with Monday at 0. Monday 2
            // gives 0, Saturday 7 gives 5, and Sunday 1 gives -1, which becomes 6.
            int week = calendar.get(Calendar.DAY_OF_WEEK) - 2;
            if(week == -1) {
                week = 6;
                startPocet = 0;
            }else if (week == -2){
                week =5;
                startPocet = 0;
            }

            // the counter only advances when a usage is actually added
            for(int i = 0; i< pocet; ){
                // Each pass runs from the current weekday to the end of days[], and later passes
                // start at Monday. On a flagged day the calendar moves forward startPocet days,
                // then startPocet resets to 1. Each unflagged day adds one more. Example: start
                // Wednesday with only Mon and Wed flagged: Wed adds 0, Thu to Sun raise startPocet
                // to 5, Mon adds 5, Tue raises it to 2, and the next Wed adds 2.
                for(int j = week; j < lekVariant.getDays().length; j++) {

                    boolean day = lekVariant.getDays()[j];

                    // The variant's time is set on each step so every candidate carries it.
                    // calendar.add below keeps these fields.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cas[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(cas[1]));
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    if (day) {
                        calendar.add(Calendar.DATE, startPocet);

                        // Times at or before the cutoff are skipped, but the walk still moves
                        // forward. An old start date therefore catches up to today before any
                        // record is added.
                        if (calendar.getTimeInMillis() > todayCal.getTimeInMillis()) {
                            // Both checks only search when the candidate is within two days of
                            // posledniUzito. Records generated earlier in this call, including
                            // those of other variants, count once they are in uzivaniList.
                            boolean sameDayAsPrevious = isInSameDayAsOther(dateFormat, posledniUzito, calendar, uzivaniList);

                            boolean add = false;

                            if(!male){
                                add = !sameDayAsPrevious;
                            }else{
                                boolean nextDayGivenAsPrevious = isNextDayUsageAsOther(dateFormat, posledniUzito, calendar, uzivaniList);
                                add = !sameDayAsPrevious && !nextDayGivenAsPrevious;
                            }


                            if (add && (calendar.getTimeInMillis() > todayCal.getTimeInMillis())) {
                                // A new record is not uzito and carries getDavkovani() + 1 as its
                                // pocet.
                                uzivaniList.add(new Uzivani(calendar.getTimeInMillis(), lekVariant.getDavkovani() + 1, false));
                                i++;
                            }
                        }
                        startPocet = 1;
                    } else {
                        startPocet++;
                    }
                }
                week = 0;
            }

            Log.d(TAG, calendar.toString());
        }

        // Compares with < and == rather than subtracting, because the difference of two long
        // millis values cast to int could overflow and give the wrong sign.
        Collections.sort(uzivaniList, new Comparator<Uzivani>() {
            @Override
            public int compare(Uzivani o1, Uzivani o2) {
                return o1.millis < o2.millis ? -1 : o1.millis == o2.millis ? 0 : 1;
            }
        });

        // The list is cleared and refilled in place, so any other holder of this list object sees
        // the new records.
        listUzivani.clear();
        for(Uzivani uzivani : uzivaniList){
            listUzivani.add(uzivani);
        }
    }

    /**
     * Returns false unless the candidate is within 172,800,000 ms (two days) of posledniUzito on
     * either side. Otherwise it scans uzivaniList from the end and asks TimeUtils.IsSameDay with a
     * one-day offset of 86,400,000 ms, where isInSameDayAsOther passes 0.
     */
    private boolean isNextDayUsageAsOther(SimpleDateFormat dateFormat, Uzivani posledniUzito, Calendar calendar, List<Uzivani> uzivaniList) {
        if(posledniUzito.millis-(2*24*60*60*1000) > calendar.getTimeInMillis()) return false;
        if(posledniUzito.millis+(2*24*60*60*1000) < calendar.getTimeInMillis()) return false;

        for(int i = uzivaniList.size()-1; i>=0; i--){
            Uzivani uziv = uzivaniList.get(i);

            if(TimeUtils.IsSameDay(calendar.getTimeInMillis(), uziv.millis, dateFormat, 24*60*60*1000)){
                return true;
            }
        }

        return false;
    }

    /**
     * Uses the same two-day window as isNextDayUsageAsOther. The only difference is the zero
     * offset passed to TimeUtils.IsSameDay.
     */
    private boolean isInSameDayAsOther(SimpleDateFormat dateFormat, Uzivani posledniUzito, Calendar calendar, List<Uzivani> uzivaniList) {
        if(posledniUzito.millis-(2*24*60*60*1000) > calendar.getTimeInMillis()) return false;
        if(posledniUzito.millis+(2*24*60*60*1000) < calendar.getTimeInMillis()) return false;

        for(int i = uzivaniList.size()-1; i>=0; i--){
            Uzivani uziv = uzivaniList.get(i);

            if(TimeUtils.IsSameDay(calendar.getTimeInMillis(), uziv.millis, dateFormat, 0)){
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when there is no uzito record. Otherwise it returns at most three point names,
     * ranked oldest use first, with no two sharing a first character.
     */
    private String[] calculateNextInjectionPoint(String jsonTelo) throws Exception {
        Type type = new TypeToken<BodyModel>(){}.getType();
        BodyModel model = new Gson().fromJson(jsonTelo, type);

        List<Uzivani> listUziti = new ArrayList<>();
        for (Uzivani uzivani : listUzivani){
            if (uzivani.uzito){
                listUziti.add(uzivani);
            }
        }

        if(listUziti.size() == 0) return null;

        /* fill available points into collection. */
        final List<AvailablePoint> availablePlaces = new ArrayList<>();
        // Gathers every enabled point from all sides and areas, each starting with lastUsage 0,
        // which means never used.
        for(Side side : model.getSides().values()){
            for(Area area : side.getAreas().values()){
                for(Point point : area.getPoints().values()){
                    if (!point.isEnabled()) continue;
                    availablePlaces.add(new AvailablePoint(point.getName(), 0));
                }
            }
        }

        /* randomize points */
        Collections.shuffle(availablePlaces);

        Map<String, Long> areaUsageMap = new HashMap<>();

        // For every uzito record, the point whose name matches its location (ignoring case) gets
        // the latest millis. areaUsageMap keeps the latest millis for each first character of the
        // location. Locations that match no enabled point are ignored.
        for (Uzivani uzivani : listUziti){
            for (AvailablePoint availablePlace : availablePlaces){
                String point = uzivani.location;
                if (availablePlace.place.equalsIgnoreCase(point)){
                    if (availablePlace.lastUsage < uzivani.millis){
                        availablePlace.lastUsage = uzivani.millis;
                    }

                    String oblast = point.substring(0, 1);
                    if (areaUsageMap.get(oblast) != null){
                        Long lastUsageArea = areaUsageMap.get(oblast);
                        if (lastUsageArea < uzivani.millis){
                            areaUsageMap.put(oblast, uzivani.millis);
                        }
                    }else{
                        areaUsageMap.put(oblast, uzivani.millis);
                    }

                }
            }
        }
        sortAvailablePlaces(availablePlaces);


        /* apply the latest usage of the area to each of its points */
        for(AvailablePoint availablePoint : availablePlaces){
            String oblast = availablePoint.place.substring(0, 1);
            Long lastDateForOblast = areaUsageMap.get(oblast);
            if (lastDateForOblast != null){
                availablePoint.lastUsage = lastDateForOblast;
            }
        }

        /* remove prohibited places for injection */
        for (AvailablePoint availablePoint : availablePlaces){
            Iterator<ProhibitedItem> itemIterator = prohibitedItems.iterator();
            while (itemIterator.hasNext()){
                ProhibitedItem prohibitedItem = itemIterator.next();
                if (prohibitedItem.place.equalsIgnoreCase(availablePoint.place)){
                    if (prohibitedItem.date > availablePoint.lastUsage){
                        availablePoint.lastUsage = prohibitedItem.date;
                    }else{
                        itemIterator.remove();
                    }
                }
            }
        }

        sortAvailablePlaces(availablePlaces);

        // Walks the sorted list oldest first and skips any point whose first character is already
        // selected. Example: the order A2, A1, B3, C1, D2 yields A2, B3, C1, and D2 is not reached
        // because the loop stops at three.
        List<String> selectedItems = new ArrayList<>();
        for(AvailablePoint availablePoint : availablePlaces) {
            boolean add = true;
            String oblast = availablePoint.place.substring(0, 1);
            for (String selected : selectedItems) {
                if (selected.substring(0, 1).equalsIgnoreCase(oblast)) {
                    add = false;
                    break;
                }
            }
            if (add) {
                selectedItems.add(availablePoint.place);
                if (selectedItems.size() >= 3) {
                    break;
                }
            }
        }

        return selectedItems.toArray(new String[selectedItems.size()]);
    }

    /**
     * Sorts ascending by lastUsage, so the least recently used point comes first.
     */
    private void sortAvailablePlaces(final List<AvailablePoint> availablePlaces){
        /* sort by last usage, the oldest at begin */
        Collections.sort(availablePlaces, new Comparator<AvailablePoint>() {
            @Override
            public int compare(AvailablePoint lhs, AvailablePoint rhs) {
                if(lhs.lastUsage > rhs.lastUsage) return 1;
                if(lhs.lastUsage < rhs.lastUsage) return -1;
                return 0;
            }
        });
    }

    /**
     * Only records before now are counted. Integer division truncates: 7 uzito out of 9 past
     * records gives 77. With no past records the result is 0.
     */
    public int dejProcentaUziti(){
        Date today = new Date();
        int dnu = 0;
        int jsouUzito = 0;
        for (Uzivani uzivani : listUzivani){
            if (uzivani.millis < today.getTime()) {
                dnu++;
                if (uzivani.uzito){
                    jsouUzito++;
                }
            }
        }
        int procent = 0;
        if (dnu > 0){
            procent = (jsouUzito * 100) / dnu;
        }
        return procent;
    }

    /**
     * Passes through any exception from the Gson parsing or the BodyModel lookups.
     */
    public String[] getNextInjectionPoint(String jsonTelo) throws Exception {
        return calculateNextInjectionPoint(jsonTelo);
    }


    /**
     * Emits one month entry per year and month, with a year entry in front whenever the year
     * changes. lastCalendar starts at the epoch so the first record opens a month. The >= test
     * relies on ascending order: for example, December followed by January of the next year fails
     * on the year and opens a new month.
     */
    public List<UsageItem> getYearMonthListUzivani(Context context) {
        List<UsageItem> uzivaniItemList = new ArrayList<>();
        Calendar lastCalendar = Calendar.getInstance();
        lastCalendar.setTimeInMillis(0);
        Calendar yearMonthMaximum = Calendar.getInstance();
        // One month ahead, then adjusted by TimeUtils.SetMonthMaximum. Records after this point
        // produce no entries.
        yearMonthMaximum.add(Calendar.MONTH, 1);
        TimeUtils.SetMonthMaximum(yearMonthMaximum);

        for (Uzivani u : listUzivani) {
            UsageItem usageItem = new UsageItem();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(u.millis);

            if (lastCalendar.get(Calendar.YEAR) >= calendar.get(Calendar.YEAR) &&
                    lastCalendar.get(Calendar.MONTH) >= calendar.get(Calendar.MONTH)) {
                //je tam mesic
            } else {

                if (calendar.getTimeInMillis() > yearMonthMaximum.getTimeInMillis()) {
                    continue;
                }

                if (lastCalendar.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
                    //pridej header
                    UsageItem usageItemYear = new UsageItem();
                    usageItemYear.year = calendar.get(Calendar.YEAR);
                    usageItemYear.type = UsageItem.TYPE_YEAR;
                    uzivaniItemList.add(usageItemYear);
                }

                usageItem.type = UsageItem.TYPE_MONTH;
                usageItem.month = StatistikaActivity.dateFormat.format(calendar.getTimeInMillis());
                // Capitalises only the first letter of the formatted month text and lowercases the
                // rest.
                usageItem.month = usageItem.month.substring(0,1).toUpperCase() + usageItem.month.substring(1).toLowerCase();
                usageItem.date = calendar;
                usageItem.usageInfo = getUzivaniFormatedForMonth(calendar, context);
                uzivaniItemList.add(usageItem);

                // Only updated when an entry is added, so records in skipped later months do not
                // move the comparison point.
                lastCalendar = calendar;
            }
        }

        return uzivaniItemList;
    }

    /**
     * Matches the YEAR and MONTH fields against yearMonth, reusing one Calendar for every record.
     */
    public List<Uzivani> getUzivaniForMonthOfYear(Calendar yearMonth){
        List<Uzivani> uzivaniList = new ArrayList<>();
        Calendar lastCalendar = Calendar.getInstance();
        for (Uzivani u : listUzivani){
            lastCalendar.setTimeInMillis(u.millis);

            if (yearMonth.get(Calendar.YEAR) == lastCalendar.get(Calendar.YEAR) &&
                    yearMonth.get(Calendar.MONTH) == lastCalendar.get(Calendar.MONTH)){
                uzivaniList.add(u);
            }
        }
        return uzivaniList;
    }

    /**
     * Both bounds are inclusive, so a record at exactly dateFrom or dateTo is included.
     */
    public List<Uzivani> getUzivaniForTime(long dateFrom, long dateTo){
        List<Uzivani> uzivaniList = new ArrayList<>();
        for (Uzivani uzito : listUzivani){
            if (uzito.millis >= dateFrom && uzito.millis <= dateTo){
                uzivaniList.add(uzito);
            }
        }

        return uzivaniList;
    }

    /**
     * procento counts every record in the month. miuzito counts those that are not uzito and are
     * already past. Example output: "<text_injection> 8, 2 <text_injection_not_used>", where the
     * second part only appears when miuzito is above 0.
     */
    private String getUzivaniFormatedForMonth(Calendar calendar, Context context) {
        List<Uzivani> listUziti = getUzivaniForMonthOfYear(calendar);
        int procento = 0;
        int miuzito = 0;
        long today = new Date().getTime();
        for (Uzivani uziti : listUziti){
            procento++;
            if(uziti.uzito){

            }else{
                if(uziti.millis < today){
                miuzito++;
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(context.getResources().getString(R.string.text_injection)+" ");
        builder.append(procento);
        if (miuzito > 0) {
            builder.append(", ");
            builder.append(miuzito);
            builder.append(" "+context.getString(R.string.text_injection_not_used));
        }
        return builder.toString();
    }


    public String dejDleVzoru(String vzor, List<String> kniha, List<String> dlouhe, List<String> kratke, LekVariant lekVariant) {
        // The regex matches a literal backslash followed by n, which is turned into a real line
        // break. #count is then replaced with the current getZbyva value.
        vzor = vzor.replaceAll("\\\\n", "\n");
        vzor = vzor.replace("#name", lekVariant.getNazev());
        vzor = vzor.replaceAll("#count", Integer.toString(getZbyva(lekVariant)));
        return vzor;
    }

    /**
     * Both bounds are inclusive: min 1 and max 3 give nextInt(3) + 1, which is 1 to 3. When max <
     * min the bound is not positive and nextInt throws IllegalArgumentException.
     */
    public int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * The cutoff is yesterday adjusted by TimeUtils.SetTodayMaximum. It takes as many unused
     * future records as getZbyva returns and formats the last one as d.M.yyyy. Example: getZbyva 3
     * and unused records on the 5th, 7th, 9th and 11th give the 9th. With none found, today's date
     * is returned.
     */
    public String getLastUzivaniDate(LekVariant lekVariant) {
        SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy");
        int pocetToChange = getZbyva(lekVariant);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        TimeUtils.SetTodayMaximum(cal);
        List<Uzivani> futureList = getFutureUsageList(cal.getTimeInMillis(), pocetToChange);
        String dateString;
        if(futureList.size()>0){
            Uzivani uzivani = futureList.get(futureList.size()-1);
            dateString = sdf.format(new Date(uzivani.millis));
        }else {
            dateString = sdf.format(new Date());
        }
        return dateString;
    }

    /**
     * Collects unused records after afterDate in list order and stops once the count reaches
     * pocetToChange. The check runs after each add, so a pocetToChange of 0 or less still returns
     * one record if any matches.
     */
    public List<Uzivani> getFutureUsageList(long afterDate, int pocetToChange) {
        List<Uzivani> list = new ArrayList<>();

        int counter = 0;
        for(Uzivani uzivani : listUzivani){
            if(uzivani.millis > afterDate) {
                if(!uzivani.uzito){
                    list.add(uzivani);
                    counter++;
                    if (counter >= pocetToChange){
                        break;
                    }
                }
            }

        }
        return list;
    }

    /**
     * A mutable pair whose lastUsage is overwritten in turn by point use, area use and prohibited
     * dates before the final sort.
     */
    private class AvailablePoint{
        public String place;
        public long lastUsage;

        public AvailablePoint(String place, long lastUsage){
            this.place = place;
            this.lastUsage = lastUsage;
        }
    }
}
