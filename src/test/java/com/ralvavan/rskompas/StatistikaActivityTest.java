/*
 * Seeds preferences with one Lek that has one variant and two Uzivani. The first is at the start
 * of due's month, built with a true flag, and the second is at due itself, built with a false
 * flag. The test first builds StatistikaActivity with no extras to check for an empty list. It
 * then passes the drug index, the variant index and a time inside that month. It checks that a
 * note typed into row 0's dialog is stored, and that only row 1's click starts BodyActivity.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvavan.rskompas.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatistikaActivityTest {

    /**
     * One hour before now, so the second dose is already past its time; near the start of a month
     * this falls in the previous month, which setUp follows by taking the month from due, not from
     * now.
     */
    private final long due = System.currentTimeMillis() - 3600000L;

    @Before
    public void setUp() {
        BaseActivity.defaultSharedPreferences = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<LekVariant> variants = new ArrayList<>();
        variants.add(new LekVariant("20", 0, 0, 0, false, 10, "2020-01-01", "20:00", "20:00", "20:00", "20:00",
                "2", "2", "2", "2", new boolean[7]));
        Lek lek = new Lek("Lek", variants);
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(due);
        // Day 1 of due's month, set by TimeUtils.SetTodayMinimum to that day's minimum time, gives
        // the first Uzivani a time that is earlier than due but in the same month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        TimeUtils.SetTodayMinimum(month);
        lek.listUzivani.add(new Uzivani(month.getTimeInMillis(), 1, true));
        lek.listUzivani.add(new Uzivani(due, 1, false));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("leky", "[" + lek.toJSON() + "]").commit();
    }

    /** A taken dose's note dialog stores the note; a dose due now opens BodyActivity. */
    @Test
    public void noteAndDueDose() {
        // Without a drug index the diary shows an empty list.
        ListView none = Robolectric.buildActivity(StatistikaActivity.class, new Intent()).setup().get().findViewById(R.id.list_view);
        assertEquals(0, none.getAdapter().getCount());

        StatistikaActivity activity = Robolectric.buildActivity(StatistikaActivity.class,
                new Intent().putExtra("cisloLeku", 0).putExtra("cisloVarianty", 0)
                        .putExtra("monthOfUsageInMillis", due)).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // Both Uzivani fall in the month passed as monthOfUsageInMillis, so both rows are laid
        // out.
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.noteImageButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("modrina");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading back through nactiLeky checks that the note reached the stored data, not only
        // the dialog.
        assertEquals("modrina", BaseActivity.nactiLeky(activity).get(0).listUzivani.get(0).note);

        // Clicking the row built with the true flag starts nothing, while the row at due starts
        // BodyActivity; the expected uzivani_id of 1 matches that entry's position in listUzivani.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent body = shadowOf(activity).getNextStartedActivity();
        assertEquals(BodyActivity.class.getName(), body.getComponent().getClassName());
        assertEquals(1, body.getIntExtra("uzivani_id", -1));
    }
}
