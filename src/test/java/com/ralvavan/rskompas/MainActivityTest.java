/*
 * Tests MainActivity started from the package's launch intent. The tests cover the access-code
 * dialog that cannot be cancelled, the expandable menu with the screens it opens, and seeding
 * medicines into an empty store. setUp resets the static preferences and runs AsyncTasks inline.
 * click() presses a menu row, advances the main looper by one second and returns the next started
 * activity, or null when the click started none.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

    @Before
    public void setUp() {
        BaseActivity.defaultSharedPreferences = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Intent click(MainActivity activity, int position) {
        ExpandableListView list = activity.findViewById(R.id.menu_list_view);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // idleFor also runs work posted with a delay of up to one second, so an activity started
        // that way is already recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The access-code dialog, its code and agreement box, and the agreement's mail chooser. */
    @Test
    public void accessCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(login).isCancelable());
        EditText kod = login.findViewById(R.id.edit_kod);
        CheckBox souhlas = login.findViewById(R.id.check_souhlasim);
        kod.setText("123456");
        souhlas.setChecked(true);
        login.findViewById(R.id.button_login).performClick();
        // A code other than the expected one keeps the dialog open even with the agreement ticked.
        assertTrue(login.isShowing());
        kod.setText("105385");
        souhlas.setChecked(false);
        login.findViewById(R.id.button_login).performClick();
        // The expected code without the agreement ticked also keeps it open.
        assertTrue(login.isShowing());

        // The image opens the agreement dialog; its mail button sends an ACTION_SEND inside a
        // chooser, addressed to the button's own text.
        login.findViewById(R.id.loginTextImage).performClick();
        Button mail = ShadowDialog.getLatestDialog().findViewById(R.id.button_mail);
        mail.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {mail.getText().toString()}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        souhlas.setChecked(true);
        // The expected code is still in the field, so ticking the agreement is the only change;
        // the dialog must close and the flag must be saved.
        login.findViewById(R.id.button_login).performClick();
        assertFalse(login.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(MainActivity.SETTINGS_KOD_ZADAN, false));
    }

    /** Menu rows from app_cs.xml, each module's screen, help and the header's remaining count. */
    @Test
    public void mainMenu() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = activity.findViewById(R.id.menu_list_view);
        // Five top-level rows; row 1 is the reminder.
        assertEquals(5, list.getCount());
        assertEquals(activity.getString(R.string.menu_title_reminder), ((TextView) list.getChildAt(1).findViewById(R.id.text1)).getText().toString());

        assertEquals(LekActivity.class.getName(), click(activity, 1).getComponent().getClassName());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After returning from the reminder screen, the header shows the seeded remaining count of
        // 12.
        assertEquals("12", ((TextView) activity.findViewById(R.id.text_cislo)).getText().toString());

        // The row numbers here depend on what the earlier clicks did: position 4 first opens page
        // 4 and later starts nothing, so reordering these clicks changes the results.
        assertNull(click(activity, 3));
        Intent page = click(activity, 4);
        assertEquals(StrankaActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(4L, page.getLongExtra(MainActivity.CISLO_STRANKY, 0));
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(click(activity, 4));
        Intent pdf = click(activity, 5);
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("pribal_20mg.pdf", pdf.getStringExtra("pdf_name"));

        activity.findViewById(R.id.help_button).performClick();
        // The help button opens the manual through the same PDF extra.
        assertEquals("manual.pdf", shadowOf(activity).getNextStartedActivity().getStringExtra("pdf_name"));
    }

    /** MainActivity seeds the medicines from app_cs.xml only while none are stored. */
    @Test
    public void seedsOnlyEmptyStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        List<Lek> leky = BaseActivity.nactiLeky(app);
        // A first launch seeds one medicine with two variants, with only the first active and a
        // count of 12.
        assertEquals(1, leky.size());
        List<LekVariant> variants = leky.get(0).getVariants();
        assertEquals(2, variants.size());
        assertEquals(activity.getString(R.string.medicine_variant_20), variants.get(0).getNazev());
        assertTrue(variants.get(0).getActive());
        assertFalse(variants.get(1).getActive());
        assertEquals(12, variants.get(0).getPocet());

        variants.get(0).setPocet(5);
        // After the stored count is changed to 5, a second launch must keep it rather than seed
        // again.
        activity.ulozLeky(app, leky, false);
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        leky = BaseActivity.nactiLeky(app);
        assertEquals(1, leky.size());
        assertEquals(5, leky.get(0).getVariants().get(0).getPocet());
    }
}
