/*
 * Unit tests for Lek's dose schedule generation, injection-point suggestion and save/load round
 * trip. day() returns local midnight shifted by a number of days, with the hour then set. dose,
 * variant, at and millis build on it, so each expected schedule is a list of 08:00 timestamps.
 * setUp resets the static preferences and acquires them again for the test application before each
 * test.
 */
package com.ralvavan.rskompas;

import android.net.Uri;

import com.google.gson.Gson;
import com.ralvavan.rskompas.model.ProhibitedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LekTest {

    @Before
    public void setUp() {
        BaseActivity.defaultSharedPreferences = null;
        BaseActivity.getDefaultPreferences(RuntimeEnvironment.getApplication());
    }

    private static Calendar day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        // Time fields are cleared before adding days, so the shift is whole days from midnight;
        // for example, day(1, 8) is tomorrow at 08:00 local time.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c;
    }

    private static Uzivani dose(int offset, int hour, boolean taken) {
        return new Uzivani(day(offset, hour).getTimeInMillis(), 2, taken);
    }

    private static LekVariant variant(String name, boolean active, String time, boolean[] days) {
        // The start date is ten days ago in yyyy-MM-dd form, so the variant is already running;
        // only the name, active flag, first time and weekday mask vary between calls.
        String start = new SimpleDateFormat("yyyy-MM-dd").format(day(-10, 0).getTime());
        return new LekVariant(name, 1, 1, 1, active, 12, start, time, "12:00", "16:00", "20:00",
                "2", "4", "6", "6", days);
    }

    private static List<Long> millis(List<Uzivani> list, int n) {
        List<Long> result = new ArrayList<>();
        for (Uzivani u : list.subList(0, n)) result.add(u.millis);
        return result;
    }

    private static List<Long> at(int... offsets) {
        List<Long> result = new ArrayList<>();
        for (int offset : offsets) result.add(day(offset, 8).getTimeInMillis());
        return result;
    }

    private static String areas(String[] points) {
        StringBuilder b = new StringBuilder();
        // Keeps the first letter of each point; for example, {"D2", "A1", "F3"} gives "DAF".
        for (String p : points) b.append(p.charAt(0));
        return b.toString();
    }

    /** Schedule of a daily variant: past and taken doses kept, one dose a day, inactive variants ignored. */
    @Test
    public void dailyScheduleKeepsPastAndTakenDoses() throws Exception {
        boolean[] all = {true, true, true, true, true, true, true};
        Lek lek = new Lek("Lék", new ArrayList<>(Arrays.asList(
                variant("20 mg", true, "08:00", all), variant("40 mg", false, "20:00", all))));
        Uzivani taken = dose(0, 8, true);
        lek.listUzivani.addAll(Arrays.asList(dose(-2, 8, true), dose(-1, 8, false), taken,
                dose(1, 10, false), dose(2, 10, false)));
        // Starting from doses on days -2 to +2, five days are generated up to +5, all at 08:00:
        // the future untaken 10:00 doses no longer appear at 10:00, the taken dose today is kept
        // as the same object, and the inactive variant's 20:00 time appears nowhere.
        lek.vygenerujUzivani(5);
        List<Uzivani> l = lek.listUzivani;
        assertEquals(at(-2, -1, 0, 1, 2, 3, 4, 5), millis(l, 8));
        assertSame(taken, l.get(2));
        assertEquals(2, l.get(3).pocet);
        assertTrue(!l.get(3).uzito && !l.get(1).uzito && l.get(0).uzito);

        // An active variant with no weekday adds nothing and returns.
        Lek noDay = new Lek("Lék", new ArrayList<>(Arrays.asList(variant("10 mg", true, "09:00", new boolean[7]))));
        // Generating on a daemon thread joined for 30 seconds turns an endless loop into a failed
        // assertion instead of a hung run.
        Thread generate = new Thread(() -> noDay.vygenerujUzivani(5));
        generate.setDaemon(true);
        generate.start();
        generate.join(30000);
        assertTrue(!generate.isAlive() && noDay.listUzivani.isEmpty());
    }

    /** A "40" variant doses only on its weekdays and never on the day after a dose; another name does. */
    @Test
    public void fortyVariantSkipsTheDayAfterADose() {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (value + 5) % 7 gives Monday 0
        // through Sunday 6; for example, Sunday gives (1 + 5) % 7 = 6.
        int today = (day(0, 0).get(Calendar.DAY_OF_WEEK) + 5) % 7;
        boolean[] days = new boolean[7];
        // The weekdays are today, today + 2 and today + 4; with a dose yesterday, the 40 variant
        // must skip today as the day after a dose, giving -1, 2, 4, 7, while 20 mg gives -1, 0, 2,
        // 4.
        for (int d : new int[]{0, 2, 4}) days[(today + d) % 7] = true;
        for (String name : new String[]{"40 mg", "20 mg"}) {
            Lek lek = new Lek("Lék", new ArrayList<>(Arrays.asList(variant(name, true, "08:00", days))));
            lek.listUzivani.add(dose(-1, 8, true));
            lek.vygenerujUzivani(3);
            List<Long> expected = name.contains("40") ? at(-1, 2, 4, 7) : at(-1, 0, 2, 4);
            assertEquals(name, expected, millis(lek.listUzivani, 4));
        }
    }

    /** Suggested points: none before a dose, one per area, longest-unused areas first, prohibited pushed back. */
    @Test
    public void nextInjectionPoint() throws Exception {
        // Creating BodyActivity writes the body JSON into the preferences, which are then read
        // through the static field.
        Robolectric.buildActivity(BodyActivity.class).create();
        String body = BaseActivity.defaultSharedPreferences.getString(BodyActivity.PREF_BODY_JSON, "");
        Lek lek = new Lek("Lék", new ArrayList<LekVariant>());
        lek.listUzivani.add(dose(1, 8, false));
        // With only a future untaken dose, no point is suggested.
        assertNull(lek.getNextInjectionPoint(body));

        String[] used = {"D1", "A2", "F1", "B1", "G1", "C1", "E1"};
        for (int i = 0; i < used.length; i++) {
            Uzivani u = dose(i - 7, 8, true);
            u.location = used[i];
            // Inserting at index i places the seven taken doses on days -7 to -1 before the future
            // dose, oldest first.
            lek.listUzivani.add(i, u);
        }
        // Areas come out in order of least recent use, one letter each: D was used on day -7, A on
        // day -6 and F on day -5.
        assertEquals("DAF", areas(lek.getNextInjectionPoint(body)));

        for (String p : new String[]{"D1", "D2", "D3", "D4"}) {
            lek.prohibitedItems.add(new ProhibitedItem(p, new Date().getTime()));
        }
        // Prohibiting every D point as of now pushes area D back, so the next three oldest areas
        // follow.
        assertEquals("AFB", areas(lek.getNextInjectionPoint(body)));
    }

    /** Drugs saved by BaseActivity's save path load back equal with nactiLeky. */
    @Test
    public void drugsSurviveSaveAndLoad() throws Exception {
        LekVariant v20 = new LekVariant("20 mg", 2, 3, 1, true, 17, "2024-02-29", "08:05", "12:10",
                "16:15", "20:20", "1", "2", "3", "5", new boolean[]{true, false, true, true, false, true, false});
        LekVariant v40 = variant("40 mg", false, "07:30", new boolean[]{false, true, false, false, false, false, true});
        Lek lek = new Lek("Lék", new ArrayList<>(Arrays.asList(v20, v40)));
        Uzivani u = dose(-1, 8, true);
        u.location = "A3";
        u.offset = 60000;
        u.note = "ok";
        u.photos.add(Uri.parse("content://x/1.jpg"));
        lek.listUzivani.add(u);
        lek.prohibitedItems = new ArrayList<>(Arrays.asList(new ProhibitedItem("B2", 123L)));

        BodyActivity a = Robolectric.buildActivity(BodyActivity.class).create().get();
        a.ulozLeky(a, new ArrayList<>(Arrays.asList(lek)), true);
        // Waits for the background save to finish before loading.
        a.saveDrugsAsyncTask.get();

        List<Lek> loaded = BaseActivity.nactiLeky(a);
        assertEquals(1, loaded.size());
        assertEquals(lek.toJSON(), loaded.get(0).toJSON());
        // The variants are also compared through Gson, which covers every field Gson serializes,
        // not only what toJSON writes.
        assertEquals(new Gson().toJson(lek.variants), new Gson().toJson(loaded.get(0).variants));
    }
}
