/*
 * Robolectric tests of dose reminders. The first test checks that starting MainActivity schedules
 * TimeAlarm broadcasts, that fired alarms post notifications opening StatistikaActivity, that a
 * late alarm adds nothing and that switching reminders off clears every alarm. The second checks
 * that an alarm due while the app is in front leads through the diary to BodyActivity. RxJava's
 * computation scheduler is replaced by a TestScheduler and AsyncTasks run inline, so delayed work
 * happens only when a test advances that clock and then idles the main looper.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralvavan.rskompas.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private final TestScheduler debounce = new TestScheduler();
    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Clears the static preferences cache, so this test reads the preferences of its own fresh
        // application instead of a previous test's.
        BaseActivity.defaultSharedPreferences = null;
        // Timed Rx operators on the computation scheduler now wait until debounce.advanceTimeBy is
        // called.
        RxJavaHooks.setOnComputationScheduler(s -> debounce);
        // AsyncTasks run on the calling thread, so their results are in place when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so the activity sees the value as soon as it starts.
        prefs.edit().putBoolean("login_code_entered", true).commit();
        // The shadow records every alarm set or cancelled, so tests can list the alarms and fire
        // them by hand.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        // Restores the real schedulers so the hook does not leak into other test classes.
        RxJavaHooks.reset();
    }

    private ActivityController<MainActivity> startApp() {
        // setup() takes the activity through create, start and resume. The 15 s advance then
        // releases any timed Rx work due by then, and idle() runs whatever that work posted to the
        // main thread.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        debounce.advanceTimeBy(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The saved drugs schedule alarms for the notified variant's next doses; TimeAlarm notifies and drops a late one; switched off, none stay. */
    @Test
    public void remindersScheduleAndNotify() {
        ActivityController<MainActivity> main = startApp();
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The saved alarm count must match what AlarmManager actually holds.
        assertEquals(prefs.getInt("pocet_alarmu", 0), scheduled.size());
        assertTrue(scheduled.size() >= 12);
        ScheduledAlarm latest = scheduled.get(0);
        for (ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(TimeAlarm.class.getName(), intent.getComponent().getClassName());
            assertEquals(0, intent.getIntExtra("lek_id", -1));
            assertEquals(0, intent.getIntExtra("variant_id", -1));
            assertEquals(alarm.triggerAtTime, intent.getLongExtra("time", 0));
            long lekTime = intent.getLongExtra("lek_time", 0);
            // Each alarm sits 30 min before, at, 30 min after or 2 h after its dose. For example,
            // an 8:00 dose gives alarms at 7:30, 8:00, 8:30 and 10:00.
            assertTrue(Arrays.asList(-30L, 0L, 30L, 120L).contains((alarm.triggerAtTime - lekTime) / 60000));
            Calendar dose = Calendar.getInstance();
            dose.setTimeInMillis(lekTime);
            assertEquals(8, dose.get(Calendar.HOUR_OF_DAY));
            latest = alarm.triggerAtTime > latest.triggerAtTime ? alarm : latest;
        }
        // The latest alarm is expected at 10:00 three days from today, which is the 2 h alarm of
        // that day's 8:00 dose.
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DATE, 3);
        TimeUtils.SetTodayMinimum(last);
        last.set(Calendar.HOUR_OF_DAY, 10);
        assertEquals(last.getTimeInMillis(), latest.triggerAtTime);

        // The screen is paused before firing, so the alarms post notifications;
        // alarmOpensItsOwnDose shows that with the app in front an alarm opens the diary instead.
        main.pause();
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(next);
        alarms.fireAlarm(latest);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(2, notifications.size());
        // Each notification opens its own alarm's month and dose.
        for (ScheduledAlarm alarm : new ScheduledAlarm[]{next, latest}) {
            // Each notification is looked up by the alarm intent's "code" extra, which serves as
            // its id.
            Notification notification = notifications.getNotification(shadowOf(alarm.operation).getSavedIntent().getIntExtra("code", -1));
            assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(StatistikaActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals(alarm.triggerAtTime, opens.getLongExtra("monthOfUsageInMillis", 0));
        }

        // A copy of the earliest alarm is sent with a "time" three hours in the past. The count
        // staying at 2 shows that an alarm this late posts nothing.
        Intent late = new Intent(shadowOf(next.operation).getSavedIntent());
        late.putExtra("time", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));
        app.sendBroadcast(late);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, notifications.size());

        // Reminders switched off after a late alarm leave no alarm behind.
        List<Lek> leky = BaseActivity.nactiLeky(app);
        // Reminders are switched off on the same variant the alarms belong to (lek 0, variant 0).
        // The save is then given 15 s of test time to reschedule.
        leky.get(0).variants.get(0).setNotified(false);
        main.get().ulozLeky(app, leky, true);
        debounce.advanceTimeBy(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Returns the controller to the resumed state it was in before the pause.
        main.resume();
    }

    /** The alarm for the dose due in an hour, with the app in front, opens the diary and BodyActivity for that dose. */
    @Test
    public void alarmOpensItsOwnDose() {
        // The dose is one hour ahead, with seconds and milliseconds zeroed. Times are stored as
        // "HH:mm", so only a whole minute can make the exact trigger comparison below succeed.
        Calendar dose = Calendar.getInstance();
        dose.add(Calendar.HOUR_OF_DAY, 1);
        dose.set(Calendar.SECOND, 0);
        dose.set(Calendar.MILLISECOND, 0);
        String time = new SimpleDateFormat("HH:mm").format(dose.getTime());
        boolean[] daily = {true, true, true, true, true, true, true};
        List<LekVariant> variants = new ArrayList<>();
        // Reminders are on, there are 100 in stock, the start date is today and all four times are
        // the dose time, with every weekday flagged.
        variants.add(new LekVariant("Lék 20 mg", 0, 0, 0, true, 100, new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                time, time, time, time, "2", "4", "6", "6", daily));
        Lek lek = new Lek("Lék", variants);
        for (int k = 30; k > 0; k--) {
            Calendar taken = (Calendar) dose.clone();
            taken.add(Calendar.DATE, -k);
            lek.listUzivani.add(new Uzivani(taken.getTimeInMillis(), 1, true));
        }
        // Stored as a one-drug JSON array, the form MainActivity loads at start.
        prefs.edit().putString("leky", "[" + lek.toJSON() + "]").commit();
        MainActivity main = startApp().get();

        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Only the alarm at the dose time itself is fired, not the one 30 min before it.
            if (alarm.triggerAtTime == dose.getTimeInMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // With the app in front, the alarm starts the diary itself instead of posting a
        // notification.
        Intent diary = shadowOf(main).getNextStartedActivity();
        assertEquals(StatistikaActivity.class.getName(), diary.getComponent().getClassName());
        ActivityController<StatistikaActivity> diaryScreen = Robolectric.buildActivity(StatistikaActivity.class, diary).setup();
        // The diary opened for this dose at once starts the next screen, which is used as
        // BodyActivity's intent.
        Intent confirm = shadowOf(diaryScreen.get()).getNextStartedActivity();
        assertNotNull(confirm);
        BodyActivity body = Robolectric.buildActivity(BodyActivity.class, confirm).setup().get();
        body.onBackPressed();
        // Back from BodyActivity returns to the diary at the dose's own time.
        assertEquals(dose.getTimeInMillis(), shadowOf(body).getNextStartedActivity().getLongExtra("monthOfUsageInMillis", 0));

        // Back on the diary, the dose screen does not open again.
        diaryScreen.pause().resume();
        assertNull(shadowOf(diaryScreen.get()).getNextStartedActivity());
    }
}
