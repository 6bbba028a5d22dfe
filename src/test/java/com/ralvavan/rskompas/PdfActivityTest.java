/*
 * Opens PdfActivity with a PDF name and title and checks that it finishes at once after handing
 * the file to a viewer. The asset is copied byte for byte into the images folder and offered
 * through a chooser wrapping an ACTION_VIEW intent for application/pdf. That intent has a
 * FileProvider content URI with a read grant. reset clears the static preferences and
 * FileProvider's path cache before each test.
 */
package com.ralvavan.rskompas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.ralvavan.rskompas.util.BitmapTool;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PdfActivityTest {

    @Before
    public void reset() {
        // Resetting these statics keeps state from earlier tests out of this one.
        BaseActivity.defaultSharedPreferences = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The flyer PDF is copied and offered to a PDF viewer through the FileProvider. */
    @Test
    public void handsPdfToViewer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class);
        intent.putExtra("pdf_name", "pribal_20mg.pdf");
        intent.putExtra("pdf_title", RuntimeEnvironment.getApplication().getString(R.string.menu_title_flyer));
        PdfActivity activity = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();

        // The activity shows nothing itself and must be finishing right after setup.
        assertTrue(activity.isFinishing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.menu_title_flyer), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // Without the read grant, the viewer app could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = view.getData();
        assertEquals(CameraActivity.COM_RALVAVAN_RSKOMPAS_FILEPROVIDER, uri.getAuthority());
        // The first path segment is the provider's name for the images folder where the copy is
        // stored.
        assertEquals("/rskompas_report/pribal_20mg.pdf", uri.getPath());
        File copy = new File(BitmapTool.GetImagesFolder(activity), "pribal_20mg.pdf");
        try (InputStream asset = activity.getAssets().open("pribal_20mg.pdf")) {
            // The copy must match the bundled asset exactly.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }
}
