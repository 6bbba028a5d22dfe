/*
 * Robolectric tests of BodyActivity, the injection site screen. openDueDose stores one drug with
 * an untaken dose due an hour ago, and with takenBefore also a taken dose at A3 on the first of
 * that month. It then opens the diary for that month, clicks the due dose's row and builds
 * BodyActivity from the intent the diary starts. The helpers find point views by their Point tag,
 * read the due dose back by its millis, and parse the body model saved in preferences with Gson.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ralvavan.rskompas.body.BodyModel;
import com.ralvavan.rskompas.body.Point;
import com.ralvavan.rskompas.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BodyActivityTest {

    /**
     * Fixed once per test instance, so storedDose can find the dose by exact equality.
     */
    private final long due = System.currentTimeMillis() - 3600000L;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        BaseActivity.defaultSharedPreferences = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = BaseActivity.getDefaultPreferences(RuntimeEnvironment.getApplication());
    }

    private BodyActivity openDueDose(boolean takenBefore) {
        List<LekVariant> variants = new ArrayList<>();
        // Reminders are off and no weekday is flagged.
        variants.add(new LekVariant("20", 0, 0, 0, false, 10, "2020-01-01", "20:00", "20:00", "20:00", "20:00",
                "2", "2", "2", "2", new boolean[7]));
        Lek lek = new Lek("Lek", variants);
        if (takenBefore) {
            // Midnight on the first of due's month puts the earlier dose in the same month the
            // diary shows.
            Calendar month = Calendar.getInstance();
            month.setTimeInMillis(due);
            month.set(Calendar.DAY_OF_MONTH, 1);
            TimeUtils.SetTodayMinimum(month);
            Uzivani taken = new Uzivani(month.getTimeInMillis(), 1, true);
            taken.location = "A3";
            lek.listUzivani.add(taken);
        }
        lek.listUzivani.add(new Uzivani(due, 1, false));
        prefs.edit().putString("leky", "[" + lek.toJSON() + "]").commit();
        StatistikaActivity diary = Robolectric.buildActivity(StatistikaActivity.class,
                new Intent().putExtra("cisloLeku", 0).putExtra("cisloVarianty", 0)
                        .putExtra("monthOfUsageInMillis", due)).setup().get();
        ListView list = diary.findViewById(R.id.list_view);
        // The due dose was added last, so its row index is the last index in listUzivani, both
        // with and without the earlier dose.
        int row = lek.listUzivani.size() - 1;
        list.performItemClick(list.getChildAt(row), row, row);
        return Robolectric.buildActivity(BodyActivity.class, shadowOf(diary).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
    }

    private View point(BodyActivity body, String name) {
        // The body view's first child holds the part views, and each point view is tagged with its
        // Point.
        ViewGroup parts = (ViewGroup) ((ViewGroup) body.findViewById(R.id.body)).getChildAt(0);
        for (int i = 0; i < parts.getChildCount(); i++) {
            Object tag = parts.getChildAt(i).getTag();
            // A null name selects the point currently suggested instead of one chosen by name.
            if (tag instanceof Point && (name == null ? ((Point) tag).isIsCurrent() : name.equals(((Point) tag).getName()))) {
                return parts.getChildAt(i);
            }
        }
        return null;
    }

    private Uzivani storedDose(BodyActivity body) {
        for (Uzivani u : BaseActivity.nactiLeky(body).get(0).listUzivani) {
            if (u.millis == due) return u;
        }
        return null;
    }

    private BodyModel storedModel() {
        return new Gson().fromJson(prefs.getString(BodyActivity.PREF_BODY_JSON, ""), BodyModel.class);
    }

    /** A due dose gets suggested points, "different point" moves on, confirm records it and returns. */
    @Test
    public void injectionSite() {
        BodyActivity body = openDueDose(true);
        Point first = (Point) point(body, null).getTag();
        // Because the last dose was at A3, the suggestion must avoid area A.
        assertNotEquals("A", first.getAreaId());
        assertEquals(View.VISIBLE, body.findViewById(R.id.differentPoint).getVisibility());

        body.findViewById(R.id.differentPoint).performClick();
        Point second = (Point) point(body, null).getTag();
        // "Different point" has to move the suggestion to another area, not just to another point
        // in the same area.
        assertNotEquals(first.getAreaId(), second.getAreaId());

        body.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uzivani dose = storedDose(body);
        assertTrue(dose.uzito);
        assertEquals(second.getName(), dose.location);
        // The dose was due an hour before confirming, so the recorded offset is at least 3600000
        // ms.
        assertTrue(dose.offset >= 3600000L);
        // The first suggestion, which was refused, is stored as the drug's first prohibited place.
        assertEquals(first.getName(), BaseActivity.nactiLeky(body).get(0).prohibitedItems.get(0).place);
        Intent diary = shadowOf(body).getNextStartedActivity();
        assertEquals(StatistikaActivity.class.getName(), diary.getComponent().getClassName());
        assertEquals(due, diary.getLongExtra("monthOfUsageInMillis", 0));
        assertTrue(body.isFinishing());
    }

    /** With no dose taken yet, A3 is offered, the hint shows and any point can be chosen. */
    @Test
    public void firstApplication() {
        BodyActivity body = openDueDose(false);
        // With no earlier dose, A3 is the starting suggestion.
        assertEquals("A3", ((Point) point(body, null).getTag()).getName());
        assertEquals(View.VISIBLE, body.findViewById(R.id.otherInfoText).getVisibility());
        assertEquals(View.GONE, body.findViewById(R.id.differentPoint).getVisibility());

        // The first click zooms and the second picks B2, following the zoom-then-click order
        // described in manageAreas.
        point(body, "B2").performClick();
        point(body, "B2").performClick();
        assertEquals("B2", ((Point) point(body, null).getTag()).getName());
        body.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B2", storedDose(body).location);
    }

    /** With manage_areas a long press toggles an area, a click after the zoom click toggles a point. */
    @Test
    public void manageAreas() {
        // The intent carries only the manage flag and no dose, so the screen opens in area
        // management.
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class,
                new Intent().putExtra(LekActivity.INTENT_MANAGE_AREAS, true)).setup().windowFocusChanged(true).get();
        assertEquals(View.VISIBLE, body.findViewById(R.id.areasInfoView).getVisibility());

        // A long press on B1 locks the whole of area_b, which is checked through B4. Area_a stays
        // untouched.
        point(body, "B1").performLongClick();
        assertFalse(storedModel().getArea("area_b").getPoints().get("B4").isEnabled());
        assertTrue(storedModel().getArea("area_a").getPoints().get("A3").isEnabled());

        // The first click on A3 only zooms and leaves it enabled; the second click disables it.
        point(body, "A3").performClick();
        assertTrue(storedModel().getArea("area_a").getPoints().get("A3").isEnabled());
        point(body, "A3").performClick();
        assertFalse(storedModel().getArea("area_a").getPoints().get("A3").isEnabled());

        // Turning the body shows the other side, where the D points live.
        body.findViewById(R.id.turnBodyNext).performClick();
        assertNotNull(point(body, "D1"));

        // At a scale of 1 the picture itself comes back, not recycled.
        Bitmap picture = BitmapFactory.decodeResource(body.getResources(), R.drawable.krizek);
        // At a scale of 1 the call hands back the picture itself, so it must not have been
        // recycled.
        assertFalse(body.getScaledBitmap(body, 1f, 1f, picture).isRecycled());
    }
}
