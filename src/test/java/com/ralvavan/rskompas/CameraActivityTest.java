/*
 * Drives CameraActivity under Robolectric for one stored dose that already holds two photos. The
 * test seeds the preferences with a one-medicine JSON array and opens the screen on that dose. It
 * then checks three things: the camera button is refused at two photos, a long press confirmed
 * with the dialog's positive button removes a photo from both the list and storage, and a camera
 * result delivered after the screen is recreated adds the new photo. storedPhotos rereads the
 * stored medicines, so the assertions check what was saved rather than the activity's in-memory
 * lists.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ralvavan.rskompas.util.BitmapTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private static List<Uri> storedPhotos(Application app) {
        // Resets the shared static preferences field before loading, then returns the photo list
        // of the first dose of the first medicine.
        BaseActivity.defaultSharedPreferences = null;
        return BaseActivity.nactiLeky(app).get(0).listUzivani.get(0).photos;
    }

    /** A third photo is refused, a long press and "delete" removes one, a camera result adds one. */
    @Test
    public void refusesDeletesAndTakesPhotos() throws Exception {
        BaseActivity.defaultSharedPreferences = null;
        // Runs AsyncTask work inline on the calling thread, so saves started by the activity
        // finish before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granting these up front lets the camera button reach its intent without a runtime
        // permission request.
        shadowOf(app).grantPermissions("android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Lek lek = new Lek("Lek", new ArrayList<LekVariant>());
        Uzivani uzivani = new Uzivani(System.currentTimeMillis(), 1, true);
        uzivani.location = "A3";
        uzivani.photos.add(Uri.parse("file:///a.jpg"));
        uzivani.photos.add(Uri.parse("file:///b.jpg"));
        lek.listUzivani.add(uzivani);
        // commit() writes synchronously, so the seeded medicine is in place before the activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("leky", "[" + lek.toJSON() + "]").commit();

        Intent intent = new Intent(app, CameraActivity.class);
        // These extras select medicine 0, its dose 0 and the month of that dose's timestamp.
        intent.putExtra("cisloLeku", 0);
        intent.putExtra("uzivani_id", 0);
        intent.putExtra("monthOfUsageInMillis", uzivani.millis);
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity activity = screen.get();
        ListView list = activity.findViewById(R.id.list_view);

        // The dose already has two photos, so the click must show the max-pictures toast and start
        // no activity.
        activity.findViewById(R.id.cameraImageButton).performClick();
        assertEquals(activity.getString(R.string.text_max_pictures), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs the work posted by the confirm click before the list and
        // storage are checked; only b.jpg should remain.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("[file:///b.jpg]", storedPhotos(app).toString());

        activity.findViewById(R.id.cameraImageButton).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names the output URI; the test writes an 800x600 JPEG under that
        // URI's last path segment in the images folder, as the camera app would.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(BitmapTool.GetImagesFolder(app), output.getLastPathSegment()))) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The screen is recreated while the camera app is in front.
        activity = screen.recreate().get();
        // The result reaches the recreated instance, so the assertions pass only if the requested
        // output URI survives recreation and is then saved as the second photo.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals(output, storedPhotos(app).get(1));
    }
}
