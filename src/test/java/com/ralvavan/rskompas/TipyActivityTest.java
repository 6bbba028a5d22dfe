package com.ralvavan.rskompas;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TipyActivityTest {

    @Before
    public void reset() {
        BaseActivity.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Tips job: the tips item opens on "1/3", the forward arrow shows "2/3", a right swipe goes back. */
    @Test
    public void pagesThroughTips() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TipyActivity.class);
        intent.putExtra(MainActivity.CISLO_STRANKY, 6L);
        TipyActivity activity = Robolectric.buildActivity(TipyActivity.class, intent).setup().get();
        TextView stranka = activity.findViewById(R.id.text_stranka2);
        TextView tip = activity.findViewById(R.id.text_tip1);
        assertEquals("1/3", stranka.getText().toString());
        assertEquals(activity.getString(R.string.tip_text_1), tip.getText().toString());

        activity.findViewById(R.id.image_sipka_seda).performClick();
        assertEquals("2/3", stranka.getText().toString());
        assertEquals(activity.getString(R.string.tip_text_2), tip.getText().toString());

        View layout = activity.findViewById(R.id.layout_tip);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(t, t + 20 * i, actions[i], 20 + 100 * i, 50, 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals("1/3", stranka.getText().toString());
    }
}
