/*
 * Shows the photos attached to one uzivani entry, picked out of leky by intent extras, and lets
 * the user add up to two by camera or remove one with a long press. onCreate resolves the entry
 * and, through the permissions dispatcher, binds the list once storage access is granted. The
 * camera button goes through the same dispatcher before takePhoto launches the capture app toward
 * a FileProvider URI. onActivityResult saves the picture under the name chosen in takePhoto,
 * appends its URI to uzivani.photos and passes leky to ulozLeky, and deletion follows the same
 * path.
 */
package com.ralvavan.rskompas;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ralvavan.rskompas.util.BitmapTool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CameraActivity extends BaseActivity {

    private static final int CROP_PICTURE = 2;
    private static final int TAKE_PICTURE = 1;
    private static final int MY_PERMISSIONS = 987;
    /**
     * Static, like lastImageName, so the URI set in takePhoto can still be read in
     * onActivityResult if the activity instance is recreated in the same process while the
     * camera app is in front.
     */
    private static Uri imageUri;
    private RelativeLayout layout;
    private ListView listView;
    private BaseAdapter adapter;

    private List<Lek> leky;
    private List<Uzivani> listUzivani;
    private LekVariant lekVariant;
    private Uzivani uzivani;
    /**
     * Indexes read from the launching intent: cisloLeku selects an entry of leky and uzivaniId
     * selects one entry of that month's uzivani list.
     */
    private int cisloLeku;
    private int cisloVarianty;
    private int uzivaniId;
    /**
     * Chosen in takePhoto and read back in onActivityResult, so the resized image is saved under
     * the same name as the file the camera was told to write.
     */
    private static String lastImageName;


    public static final String COM_RALVAVAN_RSKOMPAS_FILEPROVIDER = "com.ralvavan.rskompasest.fileprovider";
    Calendar month = Calendar.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        layout = (RelativeLayout) findViewById(R.id.layout);
        listView = (ListView) findViewById(R.id.list_view);

        Intent intent = getIntent();
        // The caller must pass both extras as valid indexes, because the -1 defaults match no list
        // position.
        cisloLeku = intent.getIntExtra("cisloLeku", -1);
        uzivaniId = intent.getIntExtra("uzivani_id", -1);
        long milis = intent.getLongExtra("monthOfUsageInMillis", 0);

        leky = nactiLeky(this);
        // month starts as the current time and is moved to the passed milliseconds, so
        // getUzivaniForMonthOfYear looks at the requested month.
        month.setTimeInMillis(milis);
        uzivani = leky.get(cisloLeku).getUzivaniForMonthOfYear(month).get(uzivaniId);

        String date = new SimpleDateFormat("dd.MM.yyyy").format(uzivani.millis);
        ((TextView) findViewById(R.id.header)).setText(uzivani.location + " - " + date);


        listView.setOnItemLongClickListener(itemlistener);

        // From API 23 dangerous permissions are granted at run time, so the dispatcher checks or
        // requests them first; on older versions they are granted at install and the step runs
        // directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            CameraActivityPermissionsDispatcher.requestPermissionForImagesWithCheck(this);
        } else {
            requestPermissionForImages();
        }


        ImageButton btn = (ImageButton ) findViewById(R.id.cameraImageButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps photos at two: with a size of 0 or 1 the capture proceeds, and at 2 only
                // the toast is shown.
                if(uzivani.photos.size() >= 2) {
                    Toast.makeText(CameraActivity.this, R.string.text_max_pictures,
                            Toast.LENGTH_LONG).show();
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build .VERSION_CODES.M) {
                        CameraActivityPermissionsDispatcher.requestCameraPermissionWithCheck(CameraActivity.this);
                    } else {
                        requestCameraPermission();
                    }
                }
            }
        });


    }

    void requestCameraPermission() {
        takePhoto();
    }

    void requestPermissionForImages() {
        // Storage permissions granted
        setAdapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,@NonNull int[] grantResults) {
        // Hands the grant results to the dispatcher, which maps the request code back to the step
        // that asked for them.
        CameraActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    public void takePhoto() {

        lastImageName = getCurrentImageName();

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The images folder is created first so the file the URI points to has a directory to be
        // written into.
        BitmapTool.createStorageFolder(this);

        // The camera app writes through this content URI rather than a raw file path, so the file
        // is shared through the FileProvider authority.
        imageUri = FileProvider.getUriForFile(this, COM_RALVAVAN_RSKOMPAS_FILEPROVIDER, new File(BitmapTool.GetImagesFolder(this), lastImageName));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // set the output file


        // Start the image capture
        startActivityForResult(intent, TAKE_PICTURE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            // Save the captured image and add it to the list
            try {
                Log.d(TAG, "Image uri: " + imageUri.toString());

                // Decodes the captured file with a size argument of 640 and saves the result under
                // lastImageName, the same name the camera wrote.
                Bitmap bmp = BitmapTool.decodeUriWithSize(this, imageUri, 640);
                BitmapTool.saveImage(this, bmp, lastImageName);

                // The URI is appended only after decoding and saving succeed, so a failure caught
                // below leaves photos and the data passed to ulozLeky unchanged.
                uzivani.photos.add(imageUri);
                ulozLeky(getApplicationContext(), leky,false);

                // No adapter is set while storage access is refused.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                Toast.makeText(this, "Failed to load, try again", Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
    }

    private void setAdapter() {
        // The adapter wraps uzivani.photos itself, so adds and removes on that list show after
        // notifyDataSetChanged without rebuilding the adapter.
        adapter = new MyCustomAdapter(this, R.layout.camera_images_row, uzivani.photos);
        listView.setAdapter(adapter);
    }

    private AdapterView.OnItemLongClickListener itemlistener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            final int index = position;

            new AlertDialog.Builder(CameraActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Smazat?")
                    .setMessage("Opravdu si přejete smazat tuto fotografii?")
                    .setPositiveButton("Smazat", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes by the position held when the dialog opened, then refreshes
                            // the list and passes leky to ulozLeky, the same sequence used after a
                            // capture.
                            uzivani.photos.remove(index);
                            adapter.notifyDataSetChanged();
                            ulozLeky(getApplicationContext(), leky, false);
                        }
                    })
                    .setNegativeButton("Zrušit", null)
                    .show();

            // Returning true consumes the long press so no ordinary item click follows it.
            return true;
        }
    };



    private String getCurrentImageName() {

        // For location "Lab" at time 1234 ms the name is "Lab-1234.jpg"; the millisecond part
        // keeps successive captures for one location distinct.
        Calendar c = Calendar.getInstance();

        // Create an image file name
        return uzivani.location + "-" + c.getTimeInMillis() + ".jpg";
    }

    public class MyCustomAdapter extends ArrayAdapter<Uri> {
        public MyCustomAdapter(Context context, int textViewResourceId, List<Uri> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when the list view offers one and inflates camera_images_row
            // only when none is available.
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater();
                v = inflater.inflate(R.layout.camera_images_row, parent, false);
            }
            ImageView im = (ImageView) v.findViewById(R.id.camera_image);

            im.setImageURI(getItem(position));

            return v;
        }
    }

}
