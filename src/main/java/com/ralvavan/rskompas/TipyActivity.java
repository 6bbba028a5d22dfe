/*
 * Shows a timed series of tips for one item of an XML document, one tip per page. onCreate picks
 * the item from the intent, fills listTips and the display strings and colours from that item,
 * wires the listeners and chooses the start page. Every way of changing page (arrow and axis
 * clicks, swipes, dragging the circle) changes aktualniStranka and then calls nastavDen. nastavDen
 * redraws the axis, the page counters, the text and the masked photo. When the axis has no size
 * yet, the donastavitKruh flag defers the axis width until the window gets focus.
 */
package com.ralvavan.rskompas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TipyActivity extends BaseActivity {

	
	/**
	 * Attribute names read from each "tip" element in onCreate.
	 */
	public static final String TIP_TEXT = "text";
	public static final String TIP_DAY = "day";
	public static final String TIP_TIME = "time";
	public static final String TIP_IMAGE = "image";
	/**
	 * Attribute names read from the item's "tips" element, which holds colours, labels and strings
	 * for the whole series.
	 */
	public static final String TIPS_ACTIVE_COLOR = "active_color";
	public static final String TIPS_INACTIVE_COLOR = "inactive_color";
	public static final String TIPS_AXIS_TEXT = "axis_text";
	public static final String TIPS_AXIS_COLOR = "axis_color";
	public static final String TIPS_TITLE = "title";
	public static final String TIPS_SHOW_LAST = "show_last";
	public static final String TIPS_AVAILABLE = "available";
	public static final String TIPS_HOUR0 = "hour0";
	public static final String TIPS_HOUR1 = "hour1";
	public static final String TIPS_HOUR2 = "hour2";
	public static final String TIPS_HOUR3 = "hour3";
	public static final String TIPS_DAY1 = "day1";
	public static final String TIPS_DAY2 = "day2";
	public static final String TIPS_DAY3 = "day3";
	public static final String TIPS_AND = "and";
	
	/**
	 * Install time in millis from the preference "datum_instalace", or 0 when the preference is
	 * absent; every tip's due time counts from it.
	 */
	long datumInstalace;
	
	/**
	 * 1-based page being shown; listTips index is this value minus 1.
	 */
	int aktualniStranka;
	/**
	 * Page under the finger while the circle is dragged; it only becomes current on ACTION_UP.
	 */
	int posunutaStranka;
	int pocetStranek;
	/**
	 * Touch x minus the blue axis width at ACTION_DOWN, so a drag moves the circle relative to
	 * where it was grabbed.
	 */
	int deltaX;
	RelativeLayout osaKruh;
	ImageView osaSeda;
	ImageView osaModra;
	ImageView sipkaSeda;
	ImageView sipkaModra;
	TextView textStranka1;
	TextView textStranka2;
	
	int activeColor;
	int inactiveColor;

	String strAvailable, strHour0, strHour1, strHour2, strHour3, strDay1,
			strDay2, strDay3, strAnd;
	
	/**
	 * Class that holds tips strings
	 *
	 */
	private class Tip {
		
		private String text;
		private String day;
		private String time;
		private String image;
		
		Tip (String text, String day, String time, String image) {
			this.text = text;
			this.time = time;
			this.day = day;
			this.image = image;
		}
		
		/**
		 * Parses time as "H:m" (e.g. "8:30") and copies its hour and minute onto the install date
		 * with seconds zeroed, then adds day days; with day "2" that is 08:30 two days after
		 * install. If parsing fails, cal0 keeps the current time, so the current hour and minute
		 * are used. A non-numeric day throws NumberFormatException.
		 */
		public long getMillisRemaining () {
			
			Locale czechLocale = new Locale("cs","CZ");
			SimpleDateFormat sdf0 = new SimpleDateFormat("H:m", czechLocale);
			Calendar cal0 = Calendar.getInstance();
			
			try {
				Date dt = sdf0.parse(time);
				cal0.setTime(dt);
			} catch (ParseException e) {
				
			}
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(datumInstalace);
			cal.set(Calendar.HOUR_OF_DAY, cal0.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal0.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND,0 );
			cal.add(Calendar.DATE, Integer.parseInt(day));
			long delta = cal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
			// Past due times clamp to 0; onCreate treats exactly 0 as "available".
			if (delta<0) {
				return 0;
			}
			else {
				return delta;
			}
				
		}
		
		public String getText () {
			return text;
		}
		
		public String getImage () {
			return image;
		}
	} 
	
	/**
	 * Filled once in onCreate in XML order, so page n is element n-1.
	 */
	List<Tip> listTips = new ArrayList<Tip>();
	
	/**
	 * Steps one page back; does nothing on page 1.
	 */
	View.OnClickListener leftClickListener = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			if (aktualniStranka>1) {
				aktualniStranka--;
				nastavDen(true);
			}
		}
		
	};
	
	/**
	 * Swipe right goes back and swipe left goes forward; each returns false when already at the
	 * first or last page.
	 */
	OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener (getBaseContext(),true) {

		@Override
		public boolean onSwipeRight() {
			if (aktualniStranka>1) {
				aktualniStranka--;
				nastavDen(true);
				return true;
			}
			else {
				return false;
			}
		}
		
		@Override
		public boolean onSwipeLeft() {
			if (aktualniStranka<pocetStranek) {
				aktualniStranka++;
				nastavDen(true);
				return true;
			}
			else {
				return false;
			}
		}
		
	};
	
	View.OnClickListener rightClickListener = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			if (aktualniStranka<pocetStranek) {
				aktualniStranka++;
				nastavDen(true);
			}
		}
		
	};
	
	/**
	 * Dragging the circle only previews the page in the counters and the axis; the tip content
	 * changes on ACTION_UP through nastavDen. The listener returns true for every event, so the
	 * circle receives the whole gesture.
	 */
	View.OnTouchListener kruhTouchListener = new View.OnTouchListener () {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getRawX();
			   switch (event.getAction() & MotionEvent.ACTION_MASK) {
	           case MotionEvent.ACTION_UP:
	            if (posunutaStranka!=aktualniStranka) {
	            	aktualniStranka = posunutaStranka;
	            }
	            nastavDen(true);
	            break;
	           case MotionEvent.ACTION_DOWN:
	        	   posunutaStranka = aktualniStranka;
	        	   RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)osaModra.getLayoutParams(); 
	        	   deltaX = x - relParams.width;
	             break;
	           case MotionEvent.ACTION_MOVE:
	        	   RelativeLayout.LayoutParams paramsOsaModra = (RelativeLayout.LayoutParams)osaModra.getLayoutParams();
	        	   // Usable axis length: the left edge of the grey arrow minus the circle width
	        	   // and the blue arrow width.
	        	   int osaLength = sipkaSeda.getLeft() - osaKruh.getWidth() - sipkaModra.getWidth();
	        	   // Maps the drag to a page. Example: 5 pages, osaLength 400, x-deltaX 250 gives
	        	   // 5*250/400 = 3 (integer division), plus 1, which is page 4. Results outside
	        	   // 1..pocetStranek are clamped.
	        	   int pozice = pocetStranek * (x-deltaX) / osaLength +1;
	        	   if (pozice<1) pozice = 1;
	        	   else if (pozice>pocetStranek) pozice = pocetStranek;
	        	   if (pozice!= posunutaStranka) {
	        		   posunutaStranka = pozice;
	        		   // Math.max avoids dividing by zero with a single page, which then keeps
	        		   // width 0.
	        		   paramsOsaModra.width = osaLength * (posunutaStranka-1) / Math.max(pocetStranek-1, 1);
	        		   osaModra.setLayoutParams(paramsOsaModra);
	        		   textStranka2.setText(Integer.toString(posunutaStranka) + "/" +Integer.toString(pocetStranek));
	        		   textStranka1.setText(Integer.toString(posunutaStranka));
	        		   
	        	   }
	            break;
	       }
			
			return true;
		}
		
	};
	/**
	 * Set by nastavDen when the axis could not be sized yet; onWindowFocusChanged applies the
	 * width and clears it.
	 */
	boolean donastavitKruh = false;

	

	/**
	 * Renders page aktualniStranka; animace enables the fade and scale effect, and onCreate passes
	 * false for the first draw.
	 */
	private void nastavDen(boolean animace) {
		
		listTips.get(aktualniStranka-1).getMillisRemaining();
        int osaLength = sipkaSeda.getLeft() - osaKruh.getWidth() - sipkaModra.getWidth();
        
        RelativeLayout.LayoutParams paramsOsaModra = (RelativeLayout.LayoutParams)osaModra.getLayoutParams(); 
        // Layout not measured yet, axis is set again when the window gets focus
        if (osaLength == 0 && aktualniStranka > 1) {
        	donastavitKruh = true;
        }
        // The blue width grows linearly from 0 on the first page to osaLength on the last; 5
        // pages, 400 px, page 3 gives 400*2/4 = 200.
        paramsOsaModra.width = osaLength * (aktualniStranka-1) / Math.max(pocetStranek-1, 1);
        osaModra.setLayoutParams(paramsOsaModra);
        
        textStranka2.setText(Integer.toString(aktualniStranka) + "/" +Integer.toString(pocetStranek));
        textStranka1.setText(Integer.toString(aktualniStranka));
        
        TextView textTip1 = (TextView)findViewById(R.id.text_tip1);
        ImageView imageFoto = (ImageView)findViewById(R.id.image_foto);
        Animation fadeInAnimation = null;
        AlphaAnimation fadeInAlphaAnimation = null;
        ScaleAnimation fadeInScaleAnimation = null;
        AnimationSet fadeInCombiAnimation = null;
        
        // Alpha 0.3→1 and scale 0.8→1 around the view centre, both 200 ms. The combined set goes
        // to the text; the photo gets only the alpha part.
        if (animace) {

	        fadeInAlphaAnimation = new AlphaAnimation(0.3f, 1.0f);
		    fadeInAlphaAnimation.setDuration(200);
	
		    fadeInScaleAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
	        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        fadeInScaleAnimation.setDuration(200);
	        
	        fadeInCombiAnimation = new AnimationSet(true);
	        fadeInCombiAnimation.addAnimation(fadeInAlphaAnimation);
	        fadeInCombiAnimation.addAnimation(fadeInScaleAnimation);
	        fadeInAnimation = fadeInCombiAnimation;
        }
        
        textTip1.setText(listTips.get(aktualniStranka-1).getText());
        textTip1.setTextColor( this.activeColor);
        if (animace) {
	        textTip1.setAnimation(fadeInAnimation);
        }
        String imagePath = listTips.get(aktualniStranka-1).getImage();
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Photo height is the vyska_fotky dimension multiplied by densityDpi/160; the width is the
        // full screen width.
        int height = (int) (getResources().getDimension(R.dimen.vyska_fotky) * metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT);
        Bitmap fotka = getBitmapFromAsset(this, imagePath, width, height);
        // The asset photo is scaled to the size above and combined with the maska drawable through
        // overlay before it is shown.
        Bitmap maska = ((BitmapDrawable)getResources().getDrawable(R.drawable.maska)).getBitmap();
        Bitmap fotkaSMaskou = overlay(fotka, maska,width, height );
        imageFoto.setImageBitmap(fotkaSMaskou);
        if (animace) {
        	imageFoto.setAnimation(fadeInAlphaAnimation);
        }
	}
	
	@Override
	public void onBackPressed() {
		// When the activity was opened with extra "notify" set, back also starts MainActivity
		// before this activity finishes.
		if (getIntent().getBooleanExtra("notify", false)) {
			Intent newIntent = new Intent(TipyActivity.this, MainActivity.class);
			startActivity(newIntent);
		}
		finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
  
		// Runs only after nastavDen flagged that the layout had no size; it repeats the axis width
		// formula with measured views.
		if (hasFocus && donastavitKruh) {
			RelativeLayout.LayoutParams paramsOsaModra = (RelativeLayout.LayoutParams)osaModra.getLayoutParams(); 
			int osaLength = sipkaSeda.getLeft() - osaKruh.getWidth() - sipkaModra.getWidth();
			paramsOsaModra.width = osaLength * (aktualniStranka-1) / Math.max(pocetStranek-1, 1);
			osaModra.setLayoutParams(paramsOsaModra);
			donastavitKruh = false;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tipy2);

        Intent intent = getIntent();

        
        // 1-based index of the "item" element, from a long extra.
        int cisloTipu = (int)intent.getLongExtra("cislo_stranky",0);

        datumInstalace = defaultSharedPreferences.getLong("datum_instalace",0);

        boolean zobrazitPosledni = false;
        if (listTips==null || listTips.size()==0) {
	        // Any exception while reading the XML, such as a missing attribute, is caught and
	        // shown as a toast. Tips added before the failure stay in listTips.
	        try {
		        NodeList nodeListItems = dejXML().getElementsByTagName("item");
		        Element element = (Element)nodeListItems.item(cisloTipu-1);
		        NodeList nodeListTips = element.getElementsByTagName("tip");
		        for (int i = 0; i < nodeListTips.getLength(); i++) {

		            Node node = nodeListTips.item(i);
		            NamedNodeMap nodeMap = node.getAttributes();
		            
		            String day = nodeMap.getNamedItem(TIP_DAY).getNodeValue();
		        	String time = nodeMap.getNamedItem(TIP_TIME).getNodeValue();
		        	String image = nodeMap.getNamedItem(TIP_IMAGE).getNodeValue();
		        	String text = getStringFromResourceWithName(nodeMap.getNamedItem(TIP_TEXT).getNodeValue());
		        	
	           		listTips.add(new Tip(text, day, time, image));
		        }
		        
		        NamedNodeMap attributes = element.getElementsByTagName("tips").item(0).getAttributes();
		        activeColor = Color.parseColor(attributes.getNamedItem(TIPS_ACTIVE_COLOR).getNodeValue());
		        inactiveColor = Color.parseColor(attributes.getNamedItem(TIPS_INACTIVE_COLOR).getNodeValue());
		        
		        String axisText = getStringFromResourceWithName(attributes.getNamedItem(TIPS_AXIS_TEXT).getNodeValue());
		        int axisColor = Color.parseColor(attributes.getNamedItem(TIPS_AXIS_COLOR).getNodeValue());
		        TextView textOsa = (TextView)findViewById(R.id.text_osa);
		        textOsa.setText(axisText);
		        textOsa.setTextColor(axisColor);
		        
		        
		        String title = getStringFromResourceWithName(attributes.getNamedItem(TIPS_TITLE).getNodeValue());
		        TextView textTitle = (TextView)findViewById(R.id.text_nadpis);
		        textTitle.setText(title);
		        
		        // show_last counts as true for "true" in any letter case.
		        zobrazitPosledni = attributes.getNamedItem(TIPS_SHOW_LAST).getNodeValue().toLowerCase(Locale.US).equals("true");
		        
		        strAvailable = getStringFromResourceWithName(attributes.getNamedItem(TIPS_AVAILABLE).getNodeValue());
		        strHour0 = getStringFromResourceWithName(attributes.getNamedItem(TIPS_HOUR0).getNodeValue());
		        strHour1 = getStringFromResourceWithName(attributes.getNamedItem(TIPS_HOUR1).getNodeValue());
		        strHour2 = getStringFromResourceWithName(attributes.getNamedItem(TIPS_HOUR2).getNodeValue());
		        strHour3 = getStringFromResourceWithName(attributes.getNamedItem(TIPS_HOUR3).getNodeValue());
		        strDay1 = getStringFromResourceWithName(attributes.getNamedItem(TIPS_DAY1).getNodeValue());
		        strDay2 = getStringFromResourceWithName(attributes.getNamedItem(TIPS_DAY2).getNodeValue());
		        strDay3 = getStringFromResourceWithName(attributes.getNamedItem(TIPS_DAY3).getNodeValue());
		        strAnd = getStringFromResourceWithName(attributes.getNamedItem(TIPS_AND).getNodeValue());
		        
	        } catch (Exception e) {
	  			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();  
	        }
        }
        // The page count is the number of tips actually loaded.
        pocetStranek = listTips.size();

        // Last tip whose time has already come
        int posledniDostupny = pocetStranek;
        // Keeps the highest page whose time has come; if no tip is due, it stays at the last page.
        for (int j=1; j<=pocetStranek;j++) {
        	if (listTips.get(j-1).getMillisRemaining()==0) {
        		posledniDostupny=j;
        	}
        }
        
        RelativeLayout layoutImage = (RelativeLayout)findViewById(R.id.layout_image);
        layoutImage.setOnTouchListener(onSwipeTouchListener);
        RelativeLayout layoutText = (RelativeLayout)findViewById(R.id.layout_tip);
        layoutText.setOnTouchListener(onSwipeTouchListener);
        LinearLayout layoutSpodek = (LinearLayout)findViewById(R.id.layout_spodek);
        layoutSpodek.setOnTouchListener(onSwipeTouchListener);
        
        
        
        osaModra = (ImageView)findViewById(R.id.image_osa_modra);
        osaSeda = (ImageView)findViewById(R.id.image_osa_seda);
        osaKruh = (RelativeLayout)findViewById(R.id.image_kruh);
        sipkaSeda = (ImageView)findViewById(R.id.image_sipka_seda);
        sipkaModra = (ImageView)findViewById(R.id.image_sipka_modra);
        
        textStranka2 = (TextView)findViewById(R.id.text_stranka2);
        textStranka1 = (TextView)findViewById(R.id.text_stranka1);
        
        // The grey axis and arrow move forward, the blue ones move back, and the circle is
        // dragged.
        osaKruh.setOnTouchListener(kruhTouchListener);
        osaSeda.setOnClickListener(rightClickListener);
        sipkaSeda.setOnClickListener(rightClickListener);
        osaModra.setOnClickListener(leftClickListener);
        sipkaModra.setOnClickListener(leftClickListener);
        
        // An int extra "tip" sets the page directly; otherwise show_last chooses between the last
        // available tip and page 1.
        aktualniStranka = intent.getIntExtra("tip", zobrazitPosledni ? posledniDostupny : 1);
        
        nastavDen(false);
    }
	


}
