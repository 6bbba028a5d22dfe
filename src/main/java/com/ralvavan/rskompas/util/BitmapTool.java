/*
 * Loads a picture from a content URI and saves bitmaps as JPEG files in a folder on external
 * storage. decodeUriWithSize opens the URI three times: once for the image bounds, once to decode
 * a subsampled bitmap, and once to read the EXIF rotation. It then rotates the bitmap, crops it to
 * the centre square and draws the current date and time on it. Each step recycles the bitmap it
 * replaces, so only the final result is valid for the caller. DrugReporter uses the same folder
 * path for its PDF files.
 */
package com.ralvavan.rskompas.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BitmapTool {

    /**
     * inSampleSize is the largest power of two that keeps both halved sides at or above
     * REQUIRED_SIZE: for a 4000 by 3000 image and size 500, halving gives 2000x1500 and then
     * 1000x750, and stops because 375 is below 500, so scale is 4 and the bitmap decodes at about
     * 1000 by 750.
     */
    public static Bitmap decodeUriWithSize(Context context,
                                           Uri selectedImage, int REQUIRED_SIZE) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels. The stream
        // is used up after that, so a new one is opened for the real decode.
        o.inJustDecodeBounds = true;
        InputStream is = context.getContentResolver().openInputStream(selectedImage);
        BitmapFactory.decodeStream(is, null, o);
        is.close();

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        is = context.getContentResolver().openInputStream(selectedImage);
        Bitmap decodedBitmap = BitmapFactory.decodeStream(is, null, o2);
        is.close();
        decodedBitmap = rotateImageIfRequired(context, decodedBitmap, selectedImage);
        // The image is rotated before cropping and stamping, so the crop is centred on the upright
        // picture and the date lands along its real bottom edge.
        decodedBitmap = cropCenterSquare( decodedBitmap );
        decodedBitmap = timestampImageWithCurrentDate( decodedBitmap );

        return decodedBitmap;
    }

    /**
     *
     * @param inputBitmap Bitmap to crop the center square from
     * @return Bitmap with square size
     */
    private static Bitmap cropCenterSquare(Bitmap inputBitmap) {
        int width  = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();

        // The shorter side sets the square, so 1000x750 becomes a 750x750 crop from the middle;
        // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the input bitmap.
        if (width >= height) {
            return ThumbnailUtils.extractThumbnail(inputBitmap, height, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        } else {
            return ThumbnailUtils.extractThumbnail(inputBitmap, width, width, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
    }

    public static void saveImage(Context context, Bitmap b, String picName) throws IOException {
        createStorageFolder(context);

        File file = new File(GetImagesFolder(context), picName);
        // An existing file with the same name is deleted first, so a new picture replaces the old
        // one.
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.flush();
        fos.close();
    }

    public static String GetImagesFolder(Context context) {
        // The path is the external storage root plus "/rskompas_report", the same for every
        // caller.
        return Environment.getExternalStorageDirectory() + "/rskompas_report";
    }

    /**
     * Creates folder on external storage
     * @param context where from is called
     * @return true if the folder was created, false otherwise
     */
    public static boolean createStorageFolder(Context context){
        File folder = new File( GetImagesFolder(context) );
        // mkdirs also returns false when the folder already exists, so false does not mean the
        // folder is missing; saveImage ignores the result.
        return folder.mkdirs();
    }

    /**
     * This method is responsible for solving the rotation issue if exist.
     *
     * @param context The current context
     * @param img The Bitmap image to transform
     * @param selectedImage The image URI
     *
     * @return The transformed bitmap
     */
    private static Bitmap rotateImageIfRequired(Context context, Bitmap img,
                                                Uri selectedImage) throws IOException {
        int rotation = getRotation(context, selectedImage);
        // When the rotation is zero, the same bitmap comes back and nothing is copied or recycled.
        if( rotation == 0 )
            return img;

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);


        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(),
                img.getHeight(), matrix, true);
        // The source is recycled once the rotated copy exists, so only the copy holds pixel
        // memory.
        img.recycle();
        return rotatedImg;
    }

    /**
     * Reads the EXIF orientation of the selected image itself, in degrees. Gives 0 when the image
     * has none.
     */
    private static int getRotation(Context context, Uri selectedImage ) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(selectedImage);
        // getRotationDegrees turns the EXIF orientation tag into 0, 90, 180 or 270.
        int rotation = new ExifInterface(is).getRotationDegrees();
        is.close();

        return rotation;
    }

    private static Bitmap timestampImageWithCurrentDate( Bitmap bmp ){

        // The stamp uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String strDate = sdf.format(Calendar.getInstance().getTime());

        //Convert bitmap to mutable
        Bitmap outBitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        // A Canvas can only draw on a mutable bitmap, so the input is copied as ARGB_8888 and the
        // original is recycled.
        bmp.recycle();

        Canvas canvas = new Canvas( outBitmap);
        Paint paint = new Paint();
        paint.setTextSize( 50 );
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The width of "yY" at size 50 serves as a bottom margin: the text baseline sits that
        // width plus 10 pixels above the lower edge, and the text starts 20 pixels from the left.
        float width = paint.measureText("yY");
        canvas.drawText( strDate, 20, outBitmap.getHeight() - (width + 10), paint);

        return outBitmap;
    }


}
