/*
 * Shows a front or back body figure, draws its injection points, areas, locks and letter labels
 * scaled to the screen, and lets the user pick, confirm or manage injection points. The body model
 * is built once from XML and then kept as JSON in shared preferences, so enabled flags set by the
 * user survive restarts. onCreate loads the model and, when intent extras name a usage, resolves
 * the proposed point and the depth text. calculateMetrics must set the scale fields and bodyLayout
 * before any drawBody call, which rebuilds every view from bodyModel and the flags isFront,
 * isZoomed, isPreviewArea and isFirstApplication. Confirming writes the chosen point into uzivani
 * and saves the list through ulozLeky; onSaveDrugsDone opens StatistikaActivity.
 */
package com.ralvavan.rskompas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;

import com.ralvavan.rskompas.body.Area;
import com.ralvavan.rskompas.body.BodyModel;
import com.ralvavan.rskompas.body.Lock;
import com.ralvavan.rskompas.body.Point;
import com.ralvavan.rskompas.body.Side;
import com.ralvavan.rskompas.model.ProhibitedItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BodyActivity extends BaseActivity implements SaveDoneListener {
    private TextView messageView;
    private TextView areasInfoView;
    private TextView otherInfoText;
    private Button confirmButton;
    private Button differentPoint;
    private ImageButton turnBodyNext;
    private ImageButton turnBodyPrev;
    private ImageView currentPointIndex;
    private RelativeLayout bodyPartsLayout;
    /**
     * Measured pixel size of the body layout, set in calculateMetrics; both are zero until the
     * layout has been measured.
     */
    private int bodyWidth;
    private int bodyHeight;
    private int counter = 1;
    /**
     * Selects the side drawn and the figure image measured; assignInjectionPoint sets it from a
     * point name's first letter and turnBody flips it.
     */
    private boolean isFront = true;
    /**
     * True while bodyLayout is scaled up by ZOOM_FACTOR; the first click on a point only zooms,
     * and later clicks act on the point itself.
     */
    private boolean isZoomed = false;
    private RelativeLayout bodyLayout;
    /**
     * Pixel size of the figure once scaled so its height fills the layout.
     */
    private int bodyPictureWidth;
    private int bodyPictureHeight;
    /**
     * Half the gap between the screen width and the scaled figure, added to the zoom pivot's x so
     * the pivot lines up with the figure on screen.
     */
    private int sideWidthOffset;
    /**
     * Margins that centre bodyPartsLayout inside bodyLayout; paddingY is always 0 because the
     * figure fills the height.
     */
    private int paddingX;
    private int paddingY;
    /**
     * Layout height divided by the figure bitmap's height; every bitmap size and model coordinate
     * is multiplied by it.
     */
    private float scaleFactor;
    /**
     * Second multiplier for model coordinates only (not bitmap sizes), chosen from the screen
     * density bucket in calculateMetrics.
     */
    private float coordinatesScaleFactor;
    private float coordinatesScaleFactor2;
    /**
     * Scale reached by bodyLayout when zoomed in; zooming out animates from it back to 1.
     */
    public static final float ZOOM_FACTOR = 2.5f;
    private int topBarHeight;
    private int touchX;
    private int touchY;
    private DisplayMetrics metrics;
    /**
     * Decode options with inScaled off, so resources load at their stored pixel size and
     * scaleFactor alone decides their size on screen.
     */
    private BitmapFactory.Options opts;
    /**
     * JSON text of bodyModel as last read from or written to preferences; onCreate passes it to
     * getNextInjectionPoint so candidates reflect the enabled flags.
     */
    private String bodyModelJson;
    /**
     * Sides hold areas and areas hold points; drawing, toggling and point lookup all work on this
     * one instance, and saveBodyToJSON persists it.
     */
    private BodyModel bodyModel;
    /**
     * Proposed point and the area that contains it; while injectionPoint is null every point is
     * clickable and long-clickable in drawAreas.
     */
    private Point injectionPoint;
    private Area injectionArea;
    private Lek lek;
    private Uzivani uzivani;
    /**
     * Loaded by nactiLeky in onCreate; cisloLeku indexes it and cisloVarianty indexes lek.variants
     * in getDepth, and all three are passed on when leaving.
     */
    private List<Lek> leky;
    private int cisloLeku;
    private int cisloVarianty;
    private long uzivaniNotificationTime;
    /**
     * Candidate point names, first one proposed; nextInjectionPointIndex walks them modulo their
     * length and a non-zero index at confirm adds the first candidate as a ProhibitedItem.
     */
    private String[] nextInjectionPoints;
    private int nextInjectionPointIndex = 0;
    private GestureDetectorCompat mDetector;
    /**
     * True only when a usage was resolved from the intent without error and not in preview; it
     * shows the confirm button and depth message and blocks area long-clicks.
     */
    private boolean successfullyCameFromIntent = false;
    private boolean successfullyCameFromNotification = false;
    /**
     * Set from the manage_areas extra; it only shows the areas info text.
     */
    private boolean isManageAreas = false;
    /**
     * Shows an already recorded location: points zoom on click but never toggle, and no locks are
     * drawn.
     */
    private boolean isPreviewArea = false;
    //set when no next injection point is known and the default point is used
    private boolean isFirstApplication = false;

    private static final int TEXT_COLOR = Color.parseColor("#0077c5");
    private Calendar uzivaniMonth;

    /**
     * Reflection type of BodyModel passed to Gson for both reading and writing the model.
     */
    private Type type;
    /**
     * Tag and attribute names read by loadBodyFromXML: side elements contain part elements, which
     * contain image elements and a lock element.
     */
    public static final String XML_SIDE = "side";
    public static final String XML_PART = "part";
    public static final String XML_NAME = "name";
    public static final String XML_IMAGE = "image";
    public static final String XML_IMG = "img";
    public static final String XML_X = "x";
    public static final String XML_Y = "y";
    public static final String XML_DESCRIPTION = "description";
    public static final String XML_LOCK = "lock";
    public static final String XML_ID = "id";
    /**
     * Intent extra key for the index into the list returned by lek.getUzivaniForMonthOfYear.
     */
    public static final String UZIVANI_ID = "uzivani_id";
    /**
     * Preference key of the model JSON; an empty value means the model has never been built and
     * triggers the XML load.
     */
    public static final String PREF_BODY_JSON = "body_json";
    public static final String TAG = BodyActivity.class.getSimpleName();
    /**
     * Base animation time in milliseconds; zooming in runs 400 * 10 / 8 = 500 ms after a 400 * 3 /
     * 8 = 150 ms delay, and tap zoom-out runs 400 ms.
     */
    public static final int DURATION = 400;
    public static final String PREVIEW_POINT = "preview_point";
    public static final String NEXT_POINT = "next_injection_point";

    /**
     * Wires the views, loads the model, resolves the usage and first point from the extras, then
     * shows or hides controls from the resulting flags. Drawing waits for onWindowFocusChanged,
     * when layout sizes are known.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body);
        messageView = (TextView) findViewById(R.id.messageView);
        areasInfoView = (TextView) findViewById(R.id.areasInfoView);
        otherInfoText = (TextView) findViewById(R.id.otherInfoText);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        differentPoint = (Button) findViewById(R.id.differentPoint);
        currentPointIndex = (ImageView) findViewById(R.id.currentPointIndex);
        turnBodyNext = (ImageButton) findViewById(R.id.turnBodyNext);
        turnBodyPrev = (ImageButton) findViewById(R.id.turnBodyPrev);

        metrics = getResources().getDisplayMetrics();
        type = new TypeToken<BodyModel>() {
        }.getType();


        // An empty default stands for no saved model, which sends control to the XML load.
        String preferenceJson = defaultSharedPreferences.getString(PREF_BODY_JSON, "");

        // The XML is parsed only on first run; it is saved as JSON right away, so later runs start
        // from the JSON and keep toggled points and areas.
        if (preferenceJson.length() == 0) { //this is the first body activity called
            loadBodyFromXML();
        } else {
            bodyModelJson = preferenceJson;
            loadBodyFromJSON(bodyModelJson);
        }

        Intent intent = getIntent();

        // Without both extras no usage, lek or point is resolved: the depth views stay hidden and
        // every point is clickable for managing.
        if (intent.hasExtra("cisloLeku") && intent.hasExtra(UZIVANI_ID)) {
            //a specific drug usage was passed in
            cisloLeku = intent.getIntExtra("cisloLeku", -1);
            cisloVarianty = intent.getIntExtra("cisloVarianty", -1);
            isPreviewArea = intent.getBooleanExtra(PREVIEW_POINT, false);

            // A missing month defaults to 0 milliseconds; the Calendar picks the month whose
            // usages idUzivani indexes.
            long monthOfUsage = intent.getLongExtra("monthOfUsageInMillis", 0);
            uzivaniMonth = Calendar.getInstance();
            uzivaniMonth.setTimeInMillis(monthOfUsage);
            int idUzivani = intent.getIntExtra(UZIVANI_ID, -1);
            uzivaniNotificationTime = intent.getLongExtra("lek_time", -1);
            successfullyCameFromNotification = intent.getBooleanExtra("notify", false);
            leky = nactiLeky(this);

            // Only an index inside the loaded list is resolved; otherwise lek and uzivani stay
            // null and back navigation goes to LekActivity.
            if (cisloLeku < leky.size()) {
                //ordinary flow
                this.lek = leky.get(cisloLeku);

                this.uzivani = lek.getUzivaniForMonthOfYear(uzivaniMonth).get(idUzivani);

                try {
                    // Preview proposes the location already stored in uzivani; otherwise lek
                    // computes candidate names from the model JSON, and a null result falls back
                    // to the default point in assignInjectionPoint.
                    if (isPreviewArea) {
                        assignInjectionPoint(new String[]{uzivani.location});
                    } else {
                        assignInjectionPoint(lek.getNextInjectionPoint(bodyModelJson));
                    }
                    successfullyCameFromIntent= !isPreviewArea;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.text_no_area_free, Toast.LENGTH_LONG).show();
                }
            }

        }
        isManageAreas = intent.getBooleanExtra("manage_areas", false);

        turnBodyNext.setOnClickListener(turnBodyListener);
        turnBodyPrev.setOnClickListener(turnBodyListener);
        // Receives the touches that onTouchEvent forwards, for tap-to-zoom-out and swipe-to-turn.
        mDetector = new GestureDetectorCompat(this, new BodyGestureListener());
        // Outside the confirm flow the depth message, area info and confirm button start hidden;
        // the later checks may show some of them again.
        if (!successfullyCameFromIntent) {
            messageView.setVisibility(View.GONE);
            areasInfoView.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        } else {
            // Refreshes the depth text for the resolved point before the confirm button is
            // enabled.
            setDepth();
            confirmButton.setOnClickListener(confirmPointListener);
            confirmButton.setEnabled(true);
        }

        if (isManageAreas) {
            areasInfoView.setVisibility(View.VISIBLE);
            areasInfoView.setText(getString(R.string.text_injection_areas));
        }
        if (isPreviewArea) {
            messageView.setVisibility(View.VISIBLE);
        }
        // The button for cycling candidates appears only with two or more; place1 marks the first
        // candidate as current.
        if (nextInjectionPoints != null && nextInjectionPoints.length > 1) {
            differentPoint.setOnClickListener(differentPointListener);
            differentPoint.setVisibility(View.VISIBLE);
            currentPointIndex.setImageResource(R.drawable.place1);
        }
        // Shown when no history gave a candidate and the default point is in use.
        if (isFirstApplication) {
            otherInfoText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * View sizes are only known once the window is laid out, so metrics and the drawing are
     * rebuilt here; it runs again on each focus change and redraws without labels.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFront) {
            calculateMetrics(R.drawable.postava_predni);
        } else {
            calculateMetrics(R.drawable.postava_zadni);
        }
        drawBody(false);
    }

    /**
     * Goes back to LekActivity when no usage was resolved, otherwise to StatistikaActivity for the
     * usage month, carrying the indices, notification time and notify flag.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent;
        if (uzivani == null)//we didn't know what area user applicated to
        {
            intent = new Intent(this, LekActivity.class);

        } else {
            intent = new Intent(this, StatistikaActivity.class);
            intent.putExtra("monthOfUsageInMillis", uzivani.millis);

        }
        intent.putExtra("cisloLeku", cisloLeku);
        intent.putExtra("cisloVarianty", cisloVarianty);
        intent.putExtra("lek_time", uzivaniNotificationTime);
        intent.putExtra("notify2", successfullyCameFromNotification);
        startActivity(intent);
        finish();
    }

    /**
     * A null candidate list means no earlier point is known: the flag is set and "A3" becomes the
     * only candidate; then the first candidate is resolved.
     */
    private void assignInjectionPoint(String[] next) {
        if (next == null) {
            isFirstApplication = true;
            next = new String[]{"A3"};
        }
        nextInjectionPoints = next;
        assignInjectionPoint(nextInjectionPoints[0]);
    }


    /**
     * Points named A, B or C are on the front and any other first letter on the back. The search
     * runs through every area on every side, and the first area holding a point of that name wins,
     * so a name missing from the model leaves the previous point in place.
     */
    private void assignInjectionPoint(String next) {
        if (next.substring(0, 1).matches("[ABC]")) {
            isFront = true;
        } else {
            isFront = false;
        }
        for (Side side : bodyModel.getSides().values()) {
            for (Area area : side.getAreas().values()) {
                Point point = area.getPoints().get(next);
                if (point != null) {
                    this.injectionPoint = point;
                    this.injectionArea = area;
                    this.injectionPoint.setIsCurrent(true);
                    setDepth();
                    return;
                }
            }
        }
    }

    /**
     * Replaces the whole model with the one stored as JSON, including its enabled flags.
     */
    private void loadBodyFromJSON(String preferenceJson) {
        bodyModel = new Gson().fromJson(preferenceJson, type);
    }

    /**
     * Each side element becomes a Side keyed by its id, each part an Area keyed by its id with
     * image, position and description, each image a Point keyed by its name, and the first lock
     * element the area's Lock. A missing attribute or bad number throws, which the catch below
     * handles.
     */
    private void loadBodyFromXML() {
        if (bodyModel == null)
            bodyModel = new BodyModel();
        try {
            NodeList nodeListSides = getBodyXML().getElementsByTagName(XML_SIDE);

            for (int side_i = 0; side_i < nodeListSides.getLength(); side_i++) {
                Element elementSide = (Element) nodeListSides.item(side_i);
                NamedNodeMap attrsSide = elementSide.getAttributes();
                Node attrIdSide = attrsSide.getNamedItem(XML_ID);//side id: front or back
                Node attrImgSide = attrsSide.getNamedItem(XML_IMG);
                Side side = new Side();
                side.setImageName(attrImgSide.getNodeValue());
                bodyModel.putSide(attrIdSide.getNodeValue(), side);
                NodeList nodeListPart = elementSide.getElementsByTagName(XML_PART);

                for (int part_i = 0; part_i < nodeListPart.getLength(); part_i++) {
                    Element elementPart = (Element) nodeListPart.item(part_i);
                    NamedNodeMap attrsPart = elementPart.getAttributes();
                    Node attrIdPart = attrsPart.getNamedItem(XML_ID);
                    Node attrImgPart = attrsPart.getNamedItem(XML_IMG);
                    Node attrXPart = attrsPart.getNamedItem(XML_X);
                    Node attrYPart = attrsPart.getNamedItem(XML_Y);
                    Node attrDescription = attrsPart.getNamedItem(XML_DESCRIPTION);
                    Area area = new Area();
                    area.setAreaName(attrIdPart.getNodeValue());
                    area.setImgName(attrImgPart.getNodeValue());
                    area.setX(Integer.parseInt(attrXPart.getNodeValue()));
                    area.setY(Integer.parseInt(attrYPart.getNodeValue()));
                    area.setDescription(attrDescription.getNodeValue());
                    side.putArea(area.getAreaName(), area);

                    NodeList nodeListImage = elementPart.getElementsByTagName(XML_IMAGE);

                    for (int image_i = 0; image_i < nodeListImage.getLength(); image_i++) {
                        Element elementImage = (Element) nodeListImage.item(image_i);
                        NamedNodeMap attrsImage = elementImage.getAttributes();
                        Point point = new Point();
                        Node attrImgImage = attrsImage.getNamedItem(XML_IMG);
                        Node attrXImage = attrsImage.getNamedItem(XML_X);
                        Node attrYImage = attrsImage.getNamedItem(XML_Y);
                        Node attrName = attrsImage.getNamedItem(XML_NAME);
                        point.setImageName(attrImgImage.getNodeValue());
                        point.setX(Integer.parseInt(attrXImage.getNodeValue()));
                        point.setY(Integer.parseInt(attrYImage.getNodeValue()));
                        point.setName(attrName.getNodeValue());
                        area.addPoint(attrName.getNodeValue(), point);
                    }

                    Element elementLock = (Element) elementPart.getElementsByTagName(XML_LOCK).item(0);
                    NamedNodeMap attrsLock = elementLock.getAttributes();
                    Node attrImgLock = attrsLock.getNamedItem(XML_IMG);
                    Node attrXLock = attrsLock.getNamedItem(XML_X);
                    Node attrYLock = attrsLock.getNamedItem(XML_Y);
                    Lock lock = new Lock();
                    lock.setImageName(attrImgLock.getNodeValue());
                    lock.setX(Integer.parseInt(attrXLock.getNodeValue()));
                    lock.setY(Integer.parseInt(attrYLock.getNodeValue()));
                    area.setLock(lock);
                }

            }
            // Saved only after the whole document parsed, so a failed parse leaves no JSON and the
            // XML is tried again next launch.
            saveBodyToJSON();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * commit writes synchronously, and bodyModelJson is kept equal to what was stored.
     */
    private void saveBodyToJSON() {
        bodyModelJson = new Gson().toJson(bodyModel, type);
        defaultSharedPreferences.edit().putString(PREF_BODY_JSON, bodyModelJson).commit();
    }

    /**
     * Every view is removed and rebuilt from the model; callers pass true for labels when zoomed
     * or selecting and false otherwise.
     */
    private void drawBody(boolean shouldDrawLabels) {
        bodyLayout.removeAllViews();
        drawBasicBody();
        drawAreas(shouldDrawLabels);
    }

    /**
     * A fresh container is sized to the scaled picture and centred by paddingX; all point, area,
     * lock and label views are added to it.
     */
    private void drawBasicBody() {
        bodyPartsLayout = new RelativeLayout(this);

        RelativeLayout.LayoutParams paramsBody = new RelativeLayout.LayoutParams(bodyPictureWidth, bodyPictureHeight);
        paramsBody.leftMargin = paddingX;
        paramsBody.topMargin = paddingY;
        bodyLayout.addView(bodyPartsLayout, paramsBody);
        if (isFront) {
            bodyPartsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.body_background_front));
        } else {
            bodyPartsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.body_background_back));

        }
    }

    /**
     * Draws the current side in two passes: points first, then area images, locks and letter
     * labels, which the layout draws above the points.
     */
    private void drawAreas(boolean shouldDrawLabels) {
        Side side;

        if (isFront) {
            side = bodyModel.getSides().get("front");
        } else {
            side = bodyModel.getSides().get("back");
        }
        for (String key : side.getAreas().keySet()) {
            Area area = side.getAreas().get(key);
            for (Point point : area.getPoints().values()) {
                String imgName = point.getImageName();
                // Images are found by resource name at run time, so names stored in the model must
                // match drawable names.
                int pointImage = getResources().getIdentifier(imgName, "drawable", getPackageName());
                TextView imgView = new TextView(this);

                Bitmap bMap = BitmapFactory.decodeResource(getResources(), pointImage, opts);
                Bitmap b = getScaledBitmap(this, scaleFactor, scaleFactor, bMap);
                imgView.setBackgroundDrawable(new BitmapDrawable(getResources(), b));


                // Size is the bitmap's own size times scaleFactor; position is the model
                // coordinate times scaleFactor, rounded, then times coordinatesScaleFactor, e.g. x
                // 200 with 0.5 and 0.75 gives 100 * 0.75 = 75 px.
                RelativeLayout.LayoutParams paramsImgView = new RelativeLayout.LayoutParams(Scale(bMap.getWidth(), scaleFactor), Scale(bMap.getHeight(), scaleFactor));
                paramsImgView.leftMargin = (int) (Scale(point.getX(), scaleFactor) * coordinatesScaleFactor);
                paramsImgView.topMargin = (int) (Scale(point.getY(), scaleFactor) * coordinatesScaleFactor);

                // The tag carries the model Point, so click listeners change the model directly.
                imgView.setTag(point);
                if (shouldDrawLabels) {
                    imgView.setGravity(Gravity.CENTER);
                    imgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    imgView.setTextColor(TEXT_COLOR);
                    imgView.setText(point.getPointId());
                }
                // With no proposed point and no preview every point can be clicked and
                // long-clicked; with a proposed point only points in its area are clickable; in
                // preview or first application every point is clickable; other points get no
                // listener.
                if (injectionPoint == null && !isPreviewArea) {
                    imgView.setOnClickListener(pointClickListener);
                    imgView.setOnLongClickListener(longPointClickListener);
                } else if (injectionPoint != null && point.getAreaId().equalsIgnoreCase(injectionPoint.getAreaId()) && !isPreviewArea) {
                    //if we have valid injection area showen and are not in preview mode
                    imgView.setOnClickListener(pointClickListener);
                } else if (isPreviewArea || isFirstApplication) {
                    imgView.setOnClickListener(pointClickListener);
                }
                bodyPartsLayout.addView(imgView, paramsImgView);

            }
        }

        //Draw area images, locks and labels
        for (Area area : side.getAreas().values()) {
            // Area images use the same size and position rules as the points.
            int imgArea = getResources().getIdentifier(area.getImgName(), "drawable", getPackageName());
            ImageView imgView = new ImageView(this);

            Bitmap bMap = BitmapFactory.decodeResource(getResources(), imgArea, opts);
            Bitmap b = getScaledBitmap(this, scaleFactor, scaleFactor, bMap);
            imgView.setImageDrawable(new BitmapDrawable(getResources(), b));


            RelativeLayout.LayoutParams paramsImgView = new RelativeLayout.LayoutParams(Scale(bMap.getWidth(), scaleFactor), Scale(bMap.getHeight(), scaleFactor));
            paramsImgView.leftMargin = (int) (Scale(area.getX(), scaleFactor) * coordinatesScaleFactor);
            paramsImgView.topMargin = (int) (Scale(area.getY(), scaleFactor) * coordinatesScaleFactor);
            bodyPartsLayout.addView(imgView, paramsImgView);

            // A lock covers each area other than the proposed point's, except in preview or first
            // application, where any point may be chosen.
            if (injectionPoint != null) {
                if (!injectionPoint.getAreaId().equalsIgnoreCase(area.getAreaId()) && !isPreviewArea && !isFirstApplication) { //draw Lock
                    Lock lock = area.getLock();
                    int lockResId = getResources().getIdentifier(lock.getImageName(), "drawable", getPackageName());
                    ImageView lockView = new ImageView(this);
                    Bitmap bmLock = BitmapFactory.decodeResource(this.getResources(), lockResId, opts);
                    Bitmap bLock = getScaledBitmap(this, scaleFactor, scaleFactor, bmLock);
                    lockView.setImageDrawable(new BitmapDrawable(getResources(), bLock));
                    RelativeLayout.LayoutParams lockParams = new RelativeLayout.LayoutParams(Scale(bmLock.getWidth(), scaleFactor), Scale(bmLock.getHeight(), scaleFactor));
                    lockParams.leftMargin = (int) (Scale(lock.getX(), scaleFactor) * coordinatesScaleFactor);
                    lockParams.topMargin = (int) (Scale(lock.getY(), scaleFactor) * coordinatesScaleFactor);
                    bodyPartsLayout.addView(lockView, lockParams);
                }
            }
            TextView textView = new TextView(this);
            textView.setText(area.getAreaId().toUpperCase());
            textView.setTextColor(TEXT_COLOR);
            // A 50 by 80 label box, scaled, is centred over the area image and placed one box
            // height above it; with scaleFactor 0.5 its left is the image's left plus half its
            // width minus round(12.5) = 13.
            RelativeLayout.LayoutParams paramsLetterView = new RelativeLayout.LayoutParams(Scale(50, scaleFactor), Scale(80, scaleFactor));
            paramsLetterView.leftMargin = paramsImgView.leftMargin + (b.getWidth() / 2 - Scale(25, scaleFactor));
            paramsLetterView.topMargin = paramsImgView.topMargin - Scale(80, scaleFactor);

            textView.setLayoutParams(paramsLetterView);
            bodyPartsLayout.addView(textView, paramsLetterView);


        }
    }

    /**
     * The figure bitmap is decoded only to read its size and then recycled. For example, a 1000 by
     * 2400 image in a 1080 by 1200 layout gives scaleFactor 0.5, a picture width of 500 and
     * paddingX of 290.
     */
    private void calculateMetrics(int bitmapId) {
        bodyLayout = (RelativeLayout) findViewById(R.id.body);

        opts = new BitmapFactory.Options();
        opts.inScaled = false;


        Bitmap bgrImg = BitmapFactory.decodeResource(getResources(), bitmapId, opts);
        int bgrH = bgrImg.getHeight();
        int bgrW = bgrImg.getWidth();
        bgrImg.recycle();

        bodyWidth = bodyLayout.getWidth();
        bodyHeight = bodyLayout.getHeight();

        scaleFactor = (float) (bodyHeight) / (float) (bgrH);
        coordinatesScaleFactor = (float) (metrics.heightPixels) / (float) (bgrH);

        // The density bucket sets the coordinate factor: up to 120 dpi 0.25, up to 160 dpi 0.35,
        // up to 240 dpi 0.5, up to 320 dpi 0.75, and above that 1.
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            coordinatesScaleFactor = 0.25f;
        } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            coordinatesScaleFactor = 0.35f;
        } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            coordinatesScaleFactor = 0.5f;
        } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_DEFAULT * 2) {
            coordinatesScaleFactor = 0.75f;

        } else if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH * 2) {
            coordinatesScaleFactor = 1f;
        } else {
            coordinatesScaleFactor = 1f;
        }

        bodyPictureWidth = (int) ((float) (bgrW) * scaleFactor);
        bodyPictureHeight = bodyHeight;

        topBarHeight = metrics.heightPixels - bodyHeight;
        // For a 1080 px wide screen and a 500 px picture this is 290.
        sideWidthOffset = (metrics.widthPixels - bodyPictureWidth) / 2;


        paddingY = 0;
        paddingX = (bodyWidth - bodyPictureWidth) / 2;
    }

    /**
     * Only touches that no child view consumed arrive here, so taps on clickable points never
     * reach the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent x " + event.getRawX() + " y " + event.getRawY());
        if (mDetector != null) {
            mDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }


    /**
     * The first click zooms to the point's area. Once zoomed, preview ignores clicks, first
     * application makes the clicked point the proposed one, and otherwise the point's enabled flag
     * flips and is redrawn with labels and saved.
     */
    private View.OnClickListener pointClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onPointClickEvent");
            Point currentPoint = (Point) v.getTag();

            if (!isZoomed) {
                isZoomed = true;
                performZoomToArea(currentPoint.getAreaId());
            } else {
                if (isPreviewArea) {
                    return;
                }

                if (isFirstApplication) {
                    selectNewPoint(currentPoint);
                } else {
                    //deactivate/activate touched point
                    currentPoint.setEnabled(!currentPoint.isEnabled());
                    drawBody(true);
                    saveBodyToJSON();
                }
            }
        }
    };

    /**
     * A long press flips the enabled flag of the whole area and saves it, but only when not zoomed
     * and not in the confirm flow. Returning false leaves the long press unconsumed.
     */
    private View.OnLongClickListener longPointClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Log.d(TAG, "onPointClickEvent");
            Point currentPoint = (Point) v.getTag();
            if (isZoomed) {
                return false;
            }
            if (successfullyCameFromIntent) {
                return false;

            }
            //deactivate area of touched point
            String areaName = "area_" + currentPoint.getAreaId().toLowerCase();
            // The area key is built from the point's area id, e.g. id B gives "area_b".
            bodyModel.getArea(areaName).toggleEnabled();
            drawBody(false);
            saveBodyToJSON();
            return false;
        }
    };

    /**
     * Confirming marks the usage taken, records how late it was and the chosen point name, then
     * saves every lek; e.g. a dose scheduled at 10:00 and confirmed at 10:05 gets an offset of
     * 300000 ms.
     */
    private View.OnClickListener confirmPointListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uzivani.uzito = true;
            uzivani.offset = new Date().getTime() - uzivani.millis;
            uzivani.location = injectionPoint.getName();
            // When the user moved off the first candidate, that first candidate is recorded as a
            // ProhibitedItem stamped with the current time.
            if (nextInjectionPointIndex != 0) {
                lek.prohibitedItems.add(new ProhibitedItem(nextInjectionPoints[0], new Date().getTime()));
            }
            // Saves the whole list that lek belongs to, since leky holds the same object changed
            // above.
            ulozLeky(BodyActivity.this, leky, true, true);
            if (isZoomed) {
                zoomOut();
            }
        }
    };


    /**
     * Moves to the next candidate, wrapping around (with three candidates, index 2 goes to 0),
     * clears the old point's current flag and redraws with labels.
     */
    private View.OnClickListener differentPointListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextInjectionPointIndex++;
            nextInjectionPointIndex = nextInjectionPointIndex % nextInjectionPoints.length;
            injectionPoint.setIsCurrent(false);
            assignInjectionPoint(nextInjectionPoints[nextInjectionPointIndex]);
            // Only indices 0 to 2 have an indicator image; a higher index keeps the previous one.
            switch (nextInjectionPointIndex) {
                case 0:
                    currentPointIndex.setImageResource(R.drawable.place1);
                    break;
                case 1:
                    currentPointIndex.setImageResource(R.drawable.place2);
                    break;
                case 2:
                    currentPointIndex.setImageResource(R.drawable.place3);
                    break;
            }
            drawBody(true);

        }
    };


    /**
     * Called on a single tap outside the points: when zoomed it redraws without labels and shrinks
     * bodyLayout back over 400 ms while fading the message out.
     */
    public void performZoom(MotionEvent event) {
        if (isZoomed) {
            drawBody(false);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(bodyLayout, "scaleX", ZOOM_FACTOR, 1),
                    ObjectAnimator.ofFloat(bodyLayout, "scaleY", ZOOM_FACTOR, 1),
                    ObjectAnimator.ofFloat(messageView, "alpha", 1, 0)
            );
            animatorSet.setDuration(DURATION).start();
            isZoomed = false;
        }
    }

    /**
     * Zooms bodyLayout around a fixed pivot chosen by the first letter of the area id; letters
     * other than a to g keep the pivot at 0, 0. The labelled redraw happens at once, while the
     * animation starts after its delay.
     */
    public void performZoomToArea(String areaName) {
        areaName = areaName.toLowerCase();
        int x = 0, y = 0;
        switch (areaName.charAt(0)) {
            case 'a':
                x = 450;
                y = 1070;
                break;
            case 'b':
                x = 241;
                y = 1950;
                break;
            case 'c':
                x = 672;
                y = 1950;
                break;
            case 'd':
                x = 80;
                y = 620;
                break;
            case 'e':
                x = 845;
                y = 620;
                break;
            case 'f':
                x = 260;
                y = 1275;
                break;
            case 'g':
                x = 678;
                y = 1275;
                break;
        }
        // Pivot coordinates are scaled like point positions, but with coordinatesScaleFactor
        // applied first and truncated, then scaleFactor, rounded.
        x = Scale((int) (x * coordinatesScaleFactor), scaleFactor);
        y = Scale((int) (y * coordinatesScaleFactor), scaleFactor);
        ViewHelper.setPivotX(bodyLayout, x + sideWidthOffset);
        ViewHelper.setPivotY(bodyLayout, y);

        // In the confirm flow, zooming in shows the confirm button and depth message that onCreate
        // kept hidden.
        if (successfullyCameFromIntent) {
            confirmButton.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
        }
        isZoomed = true;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(bodyLayout, "scaleX", 1, ZOOM_FACTOR),
                ObjectAnimator.ofFloat(bodyLayout, "scaleY", 1, ZOOM_FACTOR),
                ObjectAnimator.ofFloat(messageView, "alpha", 0, 1)
        );

        animatorSet.setStartDelay(DURATION * 3 / 8);
        animatorSet.setDuration(DURATION * 10 / 8).start();
        drawBody(true);
    }

    /**
     * Handles touches forwarded from onTouchEvent: a single tap zooms out when zoomed, and a
     * horizontal fling turns the body when not zoomed.
     */
    private class BodyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum horizontal travel in pixels for a fling to count, in either direction.
         */
        private static final int SWIPE_MIN_DISTANCE = 150;

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            performZoom(event);
            counter++;
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isZoomed) {
                return false;
            }
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
                // Swipe from right to left.
                turnBody();

                return true;
            }
            if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
                // Swipe from left to right.
                turnBody();

                return true;
            }


            return false;
        }
    }

    /**
     * The source bitmap is recycled here unless it is returned itself (a scale of 1), so callers
     * must not draw it afterwards. The rotation by 0 has no effect, and filtering smooths the
     * scaled image.
     */
    public Bitmap getScaledBitmap(Context context, float scaleWidth,
                                  float scaleHeight, Bitmap source) {
        // create a matrix object
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // rotate the Bitmap
        matrix.postRotate(0);

        Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
        if (resizedBitmap != source) {
            source.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Decodes with default options, so unlike drawAreas the system density scaling applies before
     * this scale; the original is recycled unless it is returned itself.
     */
    public Bitmap getScaledBitmap(Context context, float scaleWidth,
                                  float scaleHeight, int resID) {
        // load the origial Bitmap
        Bitmap bitmapOrg = BitmapFactory.decodeResource(context.getResources(),
                resID);

        // create a matrix object
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // rotate the Bitmap
        matrix.postRotate(0);

        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
        if (resizedBitmap != bitmapOrg) {
            bitmapOrg.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Wraps the scaled resource bitmap in a drawable with this context's resources.
     */
    public Drawable getScaledDrawable(Context context, float scaleWidth,
                                      float scaleHeight, int resID) {
        return new BitmapDrawable(context.getResources(), getScaledBitmap(context, scaleWidth, scaleHeight, resID));
    }

    /**
     * Rounds to the nearest int, with halves going up, e.g. 25 * 0.5 = 12.5 gives 13.
     */
    public int Scale(int value, float scaleFactor) {
        return Math.round(value * scaleFactor);
    }

    /**
     * Opens statistics for the same lek, variant and usage month and closes this screen; uzivani
     * must be set.
     */
    @Override
    public void onSaveDrugsDone() {
        Intent intent = new Intent(BodyActivity.this, StatistikaActivity.class);
        intent.putExtra("cisloLeku", cisloLeku);
        intent.putExtra("cisloVarianty", cisloVarianty);
        intent.putExtra("monthOfUsageInMillis", uzivani.millis);
        startActivity(intent);
        finish();
    }

    /**
     * Switches side and rebuilds metrics from the other figure image before redrawing, since the
     * two images may differ in size; the zoom state is left as it is.
     */
    private void turnBody() {
        isFront = !isFront;
        if (isFront) {
            calculateMetrics(R.drawable.postava_predni);
        } else {
            calculateMetrics(R.drawable.postava_zadni);
        }
        drawBody(false);
    }

    /**
     * Used after confirming: redraws without labels and shrinks back over 500 ms.
     */
    private void zoomOut() {
        drawBody(false);
        isZoomed = false;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(bodyLayout, "scaleX", ZOOM_FACTOR, 1),
                ObjectAnimator.ofFloat(bodyLayout, "scaleY", ZOOM_FACTOR, 1),
                ObjectAnimator.ofFloat(messageView, "alpha", 1, 0)
        );
        animatorSet.setDuration(DURATION * 10 / 8).start();
    }

    /**
     * Depth for the proposed area is the variant's value for the area description plus 4, e.g. 8
     * becomes 12; it needs lek, a valid cisloVarianty and injectionArea.
     */
    private int getDepth() {
        return lek.variants.get(cisloVarianty).getDepth(injectionArea.getDescription())+4;
    }

    /**
     * Makes the clicked point the only candidate, replacing nextInjectionPoints, then refreshes
     * the depth text and redraws with labels.
     */
    public void selectNewPoint(Point currentPoint) {
        if (injectionPoint != null) {
            injectionPoint.setIsCurrent(false);
        }
        assignInjectionPoint(new String[]{currentPoint.getName()});
        setDepth();
        drawBody(true);
    }

    /**
     * Writes the depth as the localised label, a colon and the number in millimetres, e.g. ": 12
     * mm" after the label.
     */
    private void setDepth() {
        int depth = getDepth();
        messageView.setText(getResources().getString(R.string.text_injection_depth) + ": " + depth +" mm");
    }

    /**
     * Shared by both arrow buttons; either one switches to the other side.
     */
    private View.OnClickListener turnBodyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            turnBody();
        }
    };



}
