/*
 * Checks the delayed save done on pause. The "remaining" preference is set to -1, a value that any
 * later save overwrites. A pause followed at once by a resume must leave -1 in place. A pause
 * alone must replace it, but no sooner than 3 s after the pause.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A screen paused for more than 3 s saves the drugs again; a quick return does not. */
    @Test
    public void pauseSavesDrugs() throws Exception {
        BaseActivity.defaultSharedPreferences = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("remaining", -1).commit();

        // Resuming right after pausing must stop the pending save; 3.5 s later the -1 is still
        // there.
        controller.pause().resume();
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, prefs.getInt("remaining", 0));

        long paused = System.currentTimeMillis();
        controller.pause();
        // Polls every 100 ms for up to 10 s, idling the main looper each time so that work the
        // save posted there can run.
        while (prefs.getInt("remaining", 0) == -1 && System.currentTimeMillis() - paused < 10000) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The save must not have come sooner than 3 s after the pause.
        assertTrue(System.currentTimeMillis() - paused >= 3000);
        assertEquals(12, prefs.getInt("remaining", 0));
    }
}
