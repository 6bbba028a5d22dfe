/*
 * Starts StrankaActivity for menu page 4 and checks the title text and its colour. It also checks
 * the HTML handed to the WebView through loadDataWithBaseURL, which the shadow records. Before
 * each test, BaseActivity's cached preferences are cleared so an instance kept from another test
 * is not reused.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StrankaActivityTest {

    @Before
    public void reset() {
        BaseActivity.defaultSharedPreferences = null;
    }

    /** Page 4 of app_cs.xml shows its title and colour and loads stranka1.html. */
    @Test
    public void showsPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StrankaActivity.class);
        // The page number is put as a long, so the activity must read it with a long getter to
        // find it.
        intent.putExtra(MainActivity.CISLO_STRANKY, 4L);
        StrankaActivity activity = Robolectric.buildActivity(StrankaActivity.class, intent).setup().get();

        TextView nadpis = activity.findViewById(R.id.text_nadpis2);
        assertEquals(activity.getString(R.string.menu_title_page1), nadpis.getText().toString());
        assertEquals(Color.parseColor("#0077C5"), nadpis.getCurrentTextColor());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.web_view))
                .getLastLoadDataWithBaseURL();
        // The asset base URL lets the relative images/stranka1.png path in the HTML resolve inside
        // the app's assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<img src=\"images/stranka1.png\""));
    }
}
