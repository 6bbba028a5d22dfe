/*
 * Base activity that holds shared helpers for the app's screens: a list of Lek objects stored as
 * JSON in the default preferences, XML and bitmap loading from assets, dialogs and a detector for
 * the app going to the background. When an activity pauses, a three-second timer starts, and the
 * next activity to resume cancels it. If the timer fires, the list is read back with nactiLeky and
 * saved again with ulozLeky. That save runs saveDrugsSync on a worker thread, which may push an
 * event into the debounced stream built in onCreate; after fifteen quiet seconds that stream
 * broadcasts to StartAlarm. The timer, the preferences cache, the visibility flag and the current
 * instance are static and shared by all subclasses, so onCreate must have run at least once before
 * any save asks for notifications.
 */
package com.ralvavan.rskompas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.rskompas.model.Report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class BaseActivity extends Activity {

    /**
     * Assigned when an activity's onCreate subscribes to its debounced stream; each later onCreate
     * overwrites it, so events always feed the stream of the most recently created activity.
     */
    private static Action1<Context> setNotificationsEventListener;
    /**
     * Set in onResume to the activity resumed last and never cleared here.
     */
    private static BaseActivity theInstance = null;
    public static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * False from any pause until the next resume of any subclass, since both update this one
     * static flag.
     */
    private static boolean activityVisible;

    /**
     * Static, so whichever activity resumes next cancels the timer that the paused one started.
     */
    private static Timer mActivityTransitionTimer;
    /**
     * Cancelled together with the timer; both stay null until the first pause, which
     * stopActivityTransitionTimer allows for.
     */
    private static TimerTask mActivityTransitionTimerTask;
    /**
     * Set to true by the timer task on the activity that started the timer;
     * stopActivityTransitionTimer resets only the flag of the activity it runs on.
     */
    public boolean wasInBackground;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 3000;

    /**
     * Same attribute names that ukazAlert reads from the notifies element.
     */
    public static final String NOTIFIES_BUTTON_OK = "button_ok_text";
    public static final String NOTIFIES_BUTTON_CANCEL = "button_cancel_text";

    /**
     * Filled lazily by getDefaultPreferences and overwritten by saveDrugsSync with the application
     * context's preferences.
     */
    protected static SharedPreferences defaultSharedPreferences;

    /**
     * Must be assigned by a subclass before pata1ClickListener can fire.
     */
    ImageView imagePata2;
    LinearLayout layoutPata;

    // Opens the URL given by the "foot" element of the app XML
    View.OnClickListener pata2ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url;
            try {
                // Any missing element or attribute in this chain throws, and the catch below falls
                // back to an empty url.
                url = dejXML().getElementsByTagName("foot").item(0).getAttributes().getNamedItem("url").getNodeValue();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                url = "";
            }
            // An empty url means no view intent is started.
            if (!url.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                BaseActivity.this.startActivity(intent);
            }
        }
    };

    // Toggles the visibility of the second footer image
    View.OnClickListener pata1ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INVISIBLE counts as shown here, so a click turns it into GONE.
            if (imagePata2.getVisibility() == View.GONE) {
                imagePata2.setVisibility(View.VISIBLE);
            } else {
                imagePata2.setVisibility(View.GONE);
            }
        }
    };

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {

        activityVisible = true;

    }

    public static void activityPaused() {

        activityVisible = false;

    }

    /**
     * Returns null until some subclass has resumed.
     */
    public static BaseActivity getInstance() {
        return theInstance;
    }



    /**
     * Fires a one-shot broadcast to StartAlarm at once with request code 0; a cancelled intent is
     * only logged.
     */
    static void nastavitNotifikace(Context baseContext) {
        Intent intent = new Intent(baseContext, StartAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the "leky" string; a missing or empty value gives an empty list. On a JSONException
     * the error is logged and the entries added so far are returned, none if the array itself
     * fails to parse. optJSONObject passes null to Lek for elements that are not objects.
     */
    public static List<Lek> nactiLeky(Context context) {

        List<Lek> leky = new ArrayList<>();
        String ser_leky = getDefaultPreferences(context).getString("leky", "");
        if (ser_leky.length() > 0) {
            try {
                JSONArray array = new JSONArray(ser_leky);
                for (int i = 0; i < array.length(); i++) {
                    leky.add(new Lek(array.optJSONObject(i)));
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

        }
        return leky;
    }


    /**
     * After the first call the cached instance is returned and the context argument is ignored.
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        if (defaultSharedPreferences == null) {
            defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return defaultSharedPreferences;
    }

    /**
     * Takes the ratio of source size to requested size per side, rounded, and keeps the smaller
     * one. Example: 4000x3000 with 1000x1000 requested gives round(3000/1000)=3 and
     * round(4000/1000)=4, so 3. If neither side is larger than requested, the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);

            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    /**
     * Decodes twice: the first pass reads only the dimensions into options, the second decodes at
     * the sample size derived from them. Returns null when the asset cannot be opened or closed.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath, int pozadovanaSirka, int pozadovanaVyska) {
        AssetManager assetManager = context.getAssets();
        Bitmap bitmap = null;
        InputStream is;
        try {
            is = assetManager.open(filePath);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            try {
                // The second decode has to read from the start of the stream; a failure to rewind
                // is ignored.
                is.reset();
            } catch (IOException e) {
            }
            options.inSampleSize = calculateInSampleSize(options, pozadovanaSirka, pozadovanaVyska);
            options.inJustDecodeBounds = false;


            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            return null;
        }
        return bitmap;
    }

    /**
     * getIdentifier returns 0 when no string resource has that name.
     */
    public int getStringResourceWithName(String name) {
        return getResources().getIdentifier(name, "string", getApplicationContext().getPackageName());
    }

    /**
     * An id of 0 makes getString throw, and the caught exception leaves the result empty.
     */
    public String getStringFromResourceWithName(String name) {
        int id = getStringResourceWithName(name);
        String str = "";
        try {
            str = getResources().getString(id);
        } catch (Exception e) {
        }


        return str;
    }

    /**
     * Each call makes a new timer and overwrites the static fields. The task runs on the Timer's
     * own thread, so the save is posted to the UI thread, where AsyncTask.execute must be called.
     */
    public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                BaseActivity.this.wasInBackground = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads the stored list and saves it again with notification setup
                        // requested.
                        ulozLeky(getApplicationContext(), nactiLeky(getApplicationContext()), true);
                    }
                });
            }
        };

        mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Null checks cover the case where no activity has paused yet.
     */
    public void stopActivityTransitionTimer() {
        if (mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
        }
        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
        }
        this.wasInBackground = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OnSubscribe runs at subscribe time and stores an action that emits into this subscriber.
        // debounce passes a value on only after 15 seconds with no newer one, so saves at 0s, 5s
        // and 10s lead to one nastavitNotifikace call at about 25s, using the last context.
        Observable.create(new Observable.OnSubscribe<Context>() {
            @Override
            public void call(final Subscriber<? super Context> subscriber) {
                setNotificationsEventListener = new Action1<Context>() {
                    @Override
                    public void call(Context o) {
                        subscriber.onNext(o);
                    }
                };
            }
        }).debounce(15, TimeUnit.SECONDS).subscribe(new Action1<Context>() {
            @Override
            public void call(Context context) {
                nastavitNotifikace(context);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.theInstance = this;
        BaseActivity.activityResumed();
        if (this.wasInBackground) {



        }
        // Cancels the timer started by the last paused activity's onPause, so a quick return or a
        // move to another screen of the app does not trigger the background save.
        stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseActivity.activityPaused();

        // When CameraActivity itself pauses no timer starts, so a background save is never
        // triggered from that screen.
        if (this.getClass().equals(CameraActivity.class)) {
            Log.d(TAG, "Call from camera activity");
        } else {
            Log.d(TAG, "Call from an activity, starting timer");
            startActivityTransitionTimer();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Drops the reference to any earlier task without cancelling it and starts a new one; execute
     * must run on the UI thread.
     */
    public void ulozLeky(Context context, List<Lek> leky, boolean inicializovatNotifikace) {

        if (saveDrugsAsyncTask != null) {
            saveDrugsAsyncTask = null;
        }

        saveDrugsAsyncTask = new SaveDrugsAsyncTask(context, leky, inicializovatNotifikace);
        saveDrugsAsyncTask.execute();

    }

    /**
     * With notifyDone, the context must be a BodyActivity, because setDoneListener casts it so it
     * can be told when the save ends.
     */
    public void ulozLeky(Context context, List<Lek> leky, boolean inicializovatNotifikace, boolean notifyDone) {

        if (saveDrugsAsyncTask != null) {
            saveDrugsAsyncTask = null;
        }

        saveDrugsAsyncTask = new SaveDrugsAsyncTask(context, leky, inicializovatNotifikace);
        if (notifyDone) {
            saveDrugsAsyncTask.setDoneListener();
        }
        saveDrugsAsyncTask.execute();

    }


    /**
     * Reads both button labels from the notifies element and throws if either attribute is
     * missing. message becomes the dialog title and title its body. The cancel button only
     * dismisses. The OK button appears only with a resultIntent; it starts that intent and closes
     * this screen unless it is MainActivity.
     */
    public void ukazAlert(String message, String title, final Intent resultIntent) throws Exception {
        final Document xml = dejXML();
        Node button_ok = xml.getElementsByTagName("notifies").item(0).getAttributes().getNamedItem("button_ok_text");
        Node button_cancel = xml.getElementsByTagName("notifies").item(0).getAttributes().getNamedItem("button_cancel_text");
        String button_ok_text = button_ok.getNodeValue();
        String button_cancel_text = button_cancel.getNodeValue();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseActivity.this);
        alertDialog.setTitle(message);// Provide a text to the title bar of the AlertDialog
        alertDialog.setMessage(title);// Set a text to show when the dialog window is appeared
        alertDialog.setNegativeButton(button_cancel_text, null);
        if (resultIntent != null) {
            alertDialog.setPositiveButton(button_ok_text, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {


                    BaseActivity.this.startActivity(resultIntent);
                    if (!(BaseActivity.this instanceof MainActivity)) {
                        BaseActivity.this.finish();
                    }

                    return;
                }

            });
        }
        alertDialog.show();

    }

    /**
     * Parses app_cs.xml again on every call. If the asset cannot be opened, the error is logged
     * and parse gets a null stream, so the failure comes from parse. normalize merges adjacent
     * text nodes.
     */
    public Document dejXML() throws Exception {

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        InputStream stream = null;
        try {
            stream = getAssets().open("app_cs.xml");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Document doc = dBuilder.parse(stream, null);
        doc.getDocumentElement().normalize();
        return doc;
    }

    /**
     * Same as dejXML, but for body_parts.xml.
     */
    public Document getBodyXML() throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        InputStream stream = null;
        try {
            stream = getAssets().open("body_parts.xml");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Document doc = dBuilder.parse(stream, null);
        doc.getDocumentElement().normalize();
        return doc;
    }

    /**
     * A null node or a value that is not an integer yields defaultValue; "12" gives 12 and "abc"
     * gives the default.
     */
    public int optIntNodeValue(Node node, int defaultValue) {
        int result;
        try {
            result = Integer.parseInt(node.getNodeValue());
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }



    /**
     * Sizes the canvas from bmp1's aspect ratio against width and height, with integer division.
     * Example: bmp1 1000x500, width 400, height 300 gives w1=500*400/1000=200 and
     * h1=1000*300/500=600, so the canvas is 600x300. If either side is larger than bmp1, bmp1's
     * own size is used. Any exception, such as a null bitmap or a zero dimension, returns null.
     */
    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int width, int height) {
        Bitmap bmOverlay = null;
        try {
            int w1 = bmp1.getHeight() * width / bmp1.getWidth();
            int h1 = bmp1.getWidth() * height / bmp1.getHeight();
            int sirka = (h1 > width ? h1 : width);
            int vyska = (w1 > height ? w1 : height);
            if (sirka > bmp1.getWidth() || vyska > bmp1.getHeight()) {
                sirka = bmp1.getWidth();
                vyska = bmp1.getHeight();
            }
            bmOverlay = Bitmap.createBitmap(sirka, vyska, bmp1.getConfig());

            Canvas canvas = new Canvas(bmOverlay);
            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // bmp1 is stretched over the whole canvas with filtering.
            canvas.drawBitmap(bmp1, null,
                    new Rect(0, 0, sirka, vyska),
                    paint);
            paint = new Paint();
            // MULTIPLY multiplies the colour channels, so white areas of bmp2 leave bmp1 unchanged
            // and darker areas darken it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bmp2, null, new Rect(0, 0, sirka, vyska), paint);
        } catch (Exception e) {
            return null;
        }
        return bmOverlay;
    }


    public void saveReportSettings(Context context, Report report) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putString("report", report.toJson());
        // commit writes synchronously before returning.
        editor.commit();

    }

    public Report loadReportFromSettings(Context context) {
        SharedPreferences prefs = getDefaultPreferences(context);
        String report = prefs.getString("report", "");
        // Passes the stored string, or an empty one if nothing was saved, to the Report
        // constructor.
        return new Report(report);
    }


    //SaveDrugsAsync
    public class SaveDrugsAsyncTask extends AsyncTask<Void, Void, Void> {
        Context context;
        List<Lek> leky;
        boolean inicializovatNotifikace;
        SaveDoneListener listener;

        public SaveDrugsAsyncTask(Context context, List<Lek> leky, boolean inicializovatNotifikace) {
            this.context = context;
            this.leky = leky;
            this.inicializovatNotifikace = inicializovatNotifikace;
        }

        @Override
        protected Void doInBackground(Void... params) {

            saveDrugsSync(context, leky, inicializovatNotifikace);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onSaveDrugsDone();
            }
        }

        /**
         * Needs context to be a BodyActivity; any other context makes the cast throw.
         */
        private void setDoneListener() {
            listener = (BodyActivity) context;
        }
    }

    /**
     * The task started last; every save replaces it.
     */
    SaveDrugsAsyncTask saveDrugsAsyncTask;

    /**
     * For each Lek, calls vygenerujUzivani with 120, corrects each variant's name, sums getZbyva
     * over active variants into "remaining" and joins every toJSON string into one array. Example:
     * two entries whose active variants give 3 and 5 store remaining 8 and "[a,b]".
     */
    private void saveDrugsSync(Context context, List<Lek> leky, boolean inicializovatNotifikace) {
        // Resets the shared cache from the application context before it is read here and in
        // getDefaultPreferences.
        BaseActivity.defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean hasLoggedUpCode = BaseActivity.defaultSharedPreferences.getBoolean("login_code_entered", false);
        int remaining = 0;
        Date currentDate = new Date();
        String lekyJson = "";
        for (Lek m : leky) {
            m.vygenerujUzivani(2 * 60);
            for (LekVariant v : m.getVariants()) {
                checkCorrectName(v);
                if (v.getActive()) {
                    remaining += m.getZbyva(v);
                }
            }
            lekyJson = lekyJson.length() == 0 ? m.toJSON() : lekyJson + "," + m.toJSON();
        }
        // Brackets are added only when the list is not empty, so an empty list is stored as an
        // empty string and nactiLeky returns an empty list without parsing.
        if (lekyJson.length() > 0) {
            lekyJson = "[" + lekyJson + "]";
        }
        //ulození dat do preferencí
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putString("leky", lekyJson);
        editor.putInt("remaining", remaining);
        // The synchronous commit happens on the worker thread, so the UI thread does not wait on
        // it.
        editor.commit();
        Log.d(TAG, "Base Async Call");

        // Needs both the "login_code_entered" flag and the caller's request. The event goes into
        // the debounced stream, so notifications are set up only after saves stop for 15 seconds.
        if (hasLoggedUpCode && inicializovatNotifikace) {
            setNotificationsEventListener.call(getApplicationContext());
        }
    }


    /**
     * "20" is checked first, so a name with both "20" and "40" gets the 20 string, and names such
     * as "200 mg" or "120" match "20". For example, "Tablet 40 mg" becomes medicine_variant_40.
     */
    private void checkCorrectName(LekVariant v) {
        if (v.getNazev().contains("20")) {
            v.setNazev(getString(R.string.medicine_variant_20));
        } else if (v.getNazev().contains("40")) {
            v.setNazev(getString(R.string.medicine_variant_40));
        }
    }
}
