/*
 * Drives ReportActivity through Robolectric against preferences seeded with one Lek that holds one
 * Uzivani, with a location and a photo URI pointing at a text file. Static state is reset first:
 * BaseActivity's cached preferences, the AsyncTask executor, which is made to run work inline, and
 * FileProvider's path cache. The enterEmail helper fills the e-mail dialog from list row 0. The
 * test then uses row 3 to create and mail the report, and row 1 to pick a start date that pulls
 * the row 2 end date along.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ralvavan.rskompas.util.BitmapTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    /**
     * Row 0 opens the e-mail dialog, whose custom view is cast straight to an EditText, so the
     * cast fails if that dialog's layout changes.
     */
    private static void enterEmail(ListView list, String email) {
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, such as the toast and the list refresh,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A malformed e-mail is refused, a good one stored; "create" mails the written PDF, also with a photo that is no image. */
    @Test
    public void storesEmailAndMailsPdf() throws Exception {
        // Nulling the static cache makes BaseActivity load preferences again, so an instance kept
        // from an earlier test does not hide the "leky" string written below.
        BaseActivity.defaultSharedPreferences = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Lek lek = new Lek("Lek", new ArrayList<LekVariant>());
        Uzivani uzivani = new Uzivani(System.currentTimeMillis(), 1, true);
        uzivani.location = "A3";
        // A plain text file stands in for the photo, so decoding it gives null once invalid image
        // data is refused below, and the PDF must still be written.
        File notImage = new File(app.getFilesDir(), "note.txt");
        Files.write(notImage.toPath(), "no picture".getBytes("US-ASCII"));
        uzivani.photos.add(Uri.fromFile(notImage));
        lek.listUzivani.add(uzivani);
        // The list is stored as a JSON array whose single Lek sits at index 0, the index the
        // intent extras select.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("leky", "[" + lek.toJSON() + "]").commit();

        Intent intent = new Intent(app, ReportActivity.class);
        intent.putExtra(LekActivity.CISLO_LEKU, 0);
        intent.putExtra(LekActivity.CISLO_VARIANTY, 0);
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_view);

        // The address has no dot in its domain part, so it is refused: a toast shows and the
        // stored e-mail stays empty.
        enterEmail(list, "lekar@nemocnice");
        assertEquals(activity.getString(R.string.report_wrong_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.loadReportFromSettings(app).getEmail());
        enterEmail(list, "lekar@nemocnice.cz");
        assertEquals("lekar@nemocnice.cz", activity.loadReportFromSettings(app).getEmail());
        assertEquals("lekar@nemocnice.cz", ((TextView) list.getChildAt(0).findViewById(R.id.treatmentNameText)).getText().toString());

        // As on a device, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        list.performItemClick(list.getChildAt(3), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"lekar@nemocnice.cz"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is found by the stream URI's last path segment inside BitmapTool's images
        // folder, and its first four bytes must be the PDF header.
        byte[] bytes = Files.readAllBytes(new File(BitmapTool.GetImagesFolder(app), pdf.getLastPathSegment()).toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, "US-ASCII"));

        // A start after the end moves the end to the start's day, and a redraw
        // leaves it there.
        list.performItemClick(list.getChildAt(1), 1, 1);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(2099, 0, 10);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The end row is bound twice, each time with a fresh view, so the moved end date must come
        // from stored state rather than a change made to one view.
        for (int bind = 0; bind < 2; bind++) {
            View end = list.getAdapter().getView(2, null, list);
            assertEquals("10.01.2099", ((TextView) end.findViewById(R.id.treatmentNameText)).getText().toString());
        }
    }
}
