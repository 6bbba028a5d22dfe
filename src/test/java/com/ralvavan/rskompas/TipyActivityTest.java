/*
 * Opens TipyActivity on menu item 6 and checks the "current/total" counter and the tip text. The
 * user pages forward with the arrow button and back with a right swipe sent as raw MotionEvents.
 * OneTipActivity overrides dejXML to keep only the first tip element, so the counter reads "1/1".
 * The second test also checks the width of a bitmap returned by BaseActivity.getBitmapFromAsset.
 * Before each test, the shared preferences cache is set to the current application's defaults
 * instead of being cleared.
 */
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
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class TipyActivityTest {

    @Before
    public void reset() {
        // Assigning the current application's default preferences replaces any instance kept from
        // an earlier test in the same JVM.
        BaseActivity.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The tips item opens on "1/3", the forward arrow shows "2/3", a right swipe goes back. */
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
            // The swipe runs x = 20, 120, 220, 320 at y = 50, at times t, t+20, t+40 and t+60: 300
            // px to the right in 60 ms, which must count as a back swipe from "2/3" to "1/3".
            MotionEvent event = MotionEvent.obtain(t, t + 20 * i, actions[i], 20 + 100 * i, 50, 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        assertEquals("1/3", stranka.getText().toString());
    }

    /** The tips item as the XML gives it, but with its first tip only. */
    public static class OneTipActivity extends TipyActivity {
        @Override
        public Document dejXML() throws Exception {
            Document xml = super.dejXML();
            NodeList tips = xml.getElementsByTagName("tip");
            // The NodeList from getElementsByTagName is live, so each removal shrinks it, and
            // removing item(1) until one is left keeps just the first tip.
            while (tips.getLength() > 1) {
                tips.item(1).getParentNode().removeChild(tips.item(1));
            }
            return xml;
        }
    }

    /** An item with one tip opens on "1/1"; a tip photo is decoded at the sample size it needs. */
    @Test
    public void oneTipAndSampledPhoto() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneTipActivity.class);
        intent.putExtra(MainActivity.CISLO_STRANKY, 6L);
        TipyActivity activity = Robolectric.buildActivity(OneTipActivity.class, intent).setup().get();
        assertEquals("1/1", ((TextView) activity.findViewById(R.id.text_stranka2)).getText().toString());

        // The check passes only if the decoded bitmap comes back exactly 80 pixels wide, the width
        // requested.
        assertEquals(80, BaseActivity.getBitmapFromAsset(activity, "images/tip1.png", 80, 50).getWidth());
    }
}
