package com.ralvavan.rskompas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.ralvavan.rskompas.util.BitmapTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the PDF asset named by "pdf_name" into the images folder and hands it to a PDF viewer
 * in a chooser titled "pdf_title", then finishes. Sets no content view.
 */
public class PdfActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pdfName = getIntent().getStringExtra("pdf_name");
        String pdfTitle = getIntent().getStringExtra("pdf_title");

        // Without pdf_name (a menu title matching no document) nothing is opened.
        try {
            BitmapTool.createStorageFolder(this);
            File file = new File(BitmapTool.GetImagesFolder(this), pdfName);

            InputStream in = getAssets().open(pdfName);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();

            Uri uri = FileProvider.getUriForFile(this, CameraActivity.COM_RALVAVAN_RSKOMPAS_FILEPROVIDER, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, pdfTitle));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
