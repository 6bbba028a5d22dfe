/*
 * Seeds the medicine through MainActivity and opens LekActivity, whose row 1 yields the intent for
 * MonthlyStatisticsActivity. The test then checks that the statistics list shows a year header
 * followed by month rows that count one dose a day: the current month from today on, and the next
 * month in full. Clicking the last month row must open StatistikaActivity for medicine 0, variant
 * 0 and that month.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.ralvavan.rskompas.util.TimeUtils;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MonthlyStatisticsActivityTest {

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.treatmentNameText)).getText().toString();
    }

    /** The seeded daily variant's months with their counts; a month opens its diary. */
    @Test
    public void monthsOpenDiary() {
        BaseActivity.defaultSharedPreferences = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LekActivity lek = Robolectric.buildActivity(LekActivity.class, new Intent(app, LekActivity.class)).setup().get();
        ListView lekList = lek.findViewById(R.id.list_view);
        // Only the position matters here; no row view is passed.
        lekList.performItemClick(null, 1, 1);
        Intent intent = shadowOf(lek).getNextStartedActivity();
        assertEquals(MonthlyStatisticsActivity.class.getName(), intent.getComponent().getClassName());

        MonthlyStatisticsActivity activity = Robolectric.buildActivity(MonthlyStatisticsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        TimeUtils.SetTodayMinimum(next);
        // The expected month extra is 08:00 on the first day of next month, after SetTodayMinimum.
        next.set(Calendar.HOUR_OF_DAY, 8);
        String injections = app.getString(R.string.text_injection) + " ";
        int last = list.getCount() - 1;
        // The list holds a year header and two months, plus one more header when next month is
        // January and so falls in a new year.
        assertEquals(next.get(Calendar.MONTH) == 0 ? 4 : 3, list.getCount());
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.treatmentNameLabelText)).getText().toString());
        // Days left including today; for example, day 20 of a 31-day month gives 31 - 20 + 1 = 12
        // doses.
        int left = now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH) + 1;
        // The text before the first comma holds the dose count.
        assertEquals(injections + left, text(list.getAdapter().getView(1, null, list)).split(",")[0]);
        View row = list.getAdapter().getView(last, null, list);
        // The next month has one dose for each of its days.
        assertEquals(injections + next.getActualMaximum(Calendar.DAY_OF_MONTH), text(row));

        list.performItemClick(row, last, last);
        Intent diary = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatistikaActivity.class.getName(), diary.getComponent().getClassName());
        assertEquals(0, diary.getIntExtra("cisloLeku", -1));
        assertEquals(0, diary.getIntExtra("cisloVarianty", -1));
        assertEquals(next.getTimeInMillis(), diary.getLongExtra("monthOfUsageInMillis", 0));
    }
}
