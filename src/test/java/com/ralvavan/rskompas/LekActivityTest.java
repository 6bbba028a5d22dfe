/*
 * Exercises LekActivity's settings list for the medicine that MainActivity seeds. Before each
 * test, seed resets the preferences, runs MainActivity once, opens LekActivity and keeps its list
 * view. row renders a view straight from the adapter, text reads its treatment name, click
 * performs an item click and drains the main looper, and stored reloads a variant from storage.
 * The tests rely on fixed row positions: 0 is the variant, 5 the weekday row, 7 the remaining
 * count and 8 the start date.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LekActivityTest {

    private Context app;
    private ListView list;

    @Before
    public void seed() {
        BaseActivity.defaultSharedPreferences = null;
        // AsyncTasks run inline, so saves triggered by clicks are stored before the helpers reload
        // them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LekActivity activity = Robolectric.buildActivity(LekActivity.class, new Intent(app, LekActivity.class)).setup().get();
        list = activity.findViewById(R.id.list_view);
    }

    private View row(int position) {
        // Passing no convertView builds a fresh row each call, so text read after a change
        // reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position) {
        return ((TextView) row(position).findViewById(R.id.treatmentNameText)).getText().toString();
    }

    private void click(int position) {
        // The position is also passed as the row id; idling afterwards lets the dialog that the
        // click opens be shown.
        list.performItemClick(row(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LekVariant stored(int variant) {
        return BaseActivity.nactiLeky(app).get(0).variants.get(variant);
    }

    /** The seeded variant is shown; choosing the other one activates it; the remaining count is stored. */
    @Test
    public void chooseVariantAndRemaining() {
        String name40 = app.getString(R.string.medicine_variant_40);
        assertEquals(app.getString(R.string.medicine_variant_20), text(0));
        assertEquals("12", text(7));

        click(0);
        // Item 1 of the choice dialog is the 40 variant: it must become active and notified, the
        // other variant neither, and its name must be saved as the last drug.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name40, text(0));
        assertTrue(stored(1).getActive() && stored(1).isNotified());
        assertFalse(stored(0).getActive() || stored(0).isNotified());
        assertEquals(name40, BaseActivity.getDefaultPreferences(app).getString(LekActivity.SETTINGS_LAST_DRUG, ""));

        click(7);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, BaseActivity.nactiLeky(app).get(0).getZbyva(stored(1)));
        assertEquals("30", text(7));

        // A start date picked a second time is stored too.
        for (int day : new int[]{5, 6}) {
            click(8);
            DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Calendar months are zero-based, so month index 2 appears as month 3 in getDatumCZ's
            // day.month.year text; the loop checks that the second pick, not the first, is kept.
            picker.updateDate(2024, 2, day);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("6.3.2024", stored(1).getDatumCZ());
    }

    /** Opened with extras, the chosen variant stays after a resume; an unknown last-used name shows the first variant. */
    @Test
    public void variantAfterResumeAndUnknownLastName() {
        ActivityController<LekActivity> screen = Robolectric.buildActivity(LekActivity.class, new Intent(app, LekActivity.class)
                .putExtra(LekActivity.CISLO_LEKU, 0).putExtra(LekActivity.CISLO_VARIANTY, 0)).setup();
        list = screen.get().findViewById(R.id.list_view);
        click(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        screen.pause().resume();
        assertEquals(app.getString(R.string.medicine_variant_40), text(0));

        // A saved last-drug name that matches no variant must fall back to showing the first
        // variant.
        BaseActivity.getDefaultPreferences(app).edit().putString(LekActivity.SETTINGS_LAST_DRUG, "Přejmenovaný").commit();
        list = Robolectric.buildActivity(LekActivity.class, new Intent(app, LekActivity.class)).setup().get().findViewById(R.id.list_view);
        assertEquals(app.getString(R.string.medicine_variant_20), text(0));
    }

    /** The "20" variant hides the day arrows; the "40" one steps through the configurations both ways, wrapping. */
    @Test
    public void dayConfigurations() {
        // The seeded active variant is the 20 one, whose weekday row hides the arrow buttons.
        assertEquals(View.GONE, row(5).findViewById(R.id.buttonNext).getVisibility());
        click(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View days = row(5);
        ToggleButton sunday = days.findViewById(R.id.swSun).findViewById(R.id.toggle);
        assertEquals(View.VISIBLE, days.findViewById(R.id.buttonNext).getVisibility());
        assertFalse(sunday.isChecked());

        days.findViewById(R.id.buttonPrevious).performClick();
        // Stepping back from the initial configuration lands on index 2, which is also saved as a
        // preference; this shows that the backward step wraps.
        assertArrayEquals(new boolean[]{false, false, true, false, true, false, true}, stored(1).getDays());
        assertTrue(sunday.isChecked());
        assertEquals(2, BaseActivity.getDefaultPreferences(app).getInt(LekActivity.SETTINGS_COP_40_CONFIGURATION, -1));

        days.findViewById(R.id.buttonNext).performClick();
        // Two forward steps from index 2 wrap past the end and give a pattern with Sunday off
        // again; the same row view, captured earlier, must update its toggles.
        days.findViewById(R.id.buttonNext).performClick();
        assertArrayEquals(new boolean[]{false, true, false, true, false, true, false}, stored(1).getDays());
        assertFalse(sunday.isChecked());
    }
}
