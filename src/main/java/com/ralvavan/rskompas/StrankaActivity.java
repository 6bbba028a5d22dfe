/*
 * Shows one content page chosen by the "cislo_stranky" extra: the page number counts the "item"
 * elements of dejXML's document from 1, that item's "image" children give image asset names, and
 * its first "page" child gives the HTML asset, the title resource name and the heading colour. The
 * heading text views and the web view are filled from those values. A failure while reading the
 * document shows a toast and leaves the heading black. The pager adapter turns the collected image
 * names into masked images, and the touch listener splits drags between the pager and the scroll
 * view.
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
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class StrankaActivity extends BaseActivity {

	public final static String PAGE_TITLE = "title";
	public final static String PAGE_COLOR = "color";
	public final static String PAGE_FILE = "file";
	/**
	 * Same attribute name as PAGE_FILE, read from "image" elements instead of "page" ones.
	 */
	public static final String IMAGE_FILE = "file";
	MyCustomScrollView scrollView;
	FrameLayout layoutHlavicka;
	/**
	 * Filled in onCreate and read by the pager adapter by position.
	 */
	ArrayList<String> images = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stranka);

		// With no extra the number is 0, so the item index becomes -1; the DOM returns null for it
		// and the next call throws into the catch below.
		long cisloStranky = getIntent().getLongExtra("cislo_stranky", 0);

		int barva = 0;
		String nadpis = "";
		String file = "";

		try {
			Document xml = dejXML();

			NodeList items = xml.getElementsByTagName("item");

			Element item = (Element) items.item((int) (cisloStranky-1));

			NodeList imagesNodeList = item.getElementsByTagName("image");
			for (int i = 0; i < imagesNodeList.getLength(); i++) {
				NamedNodeMap attributes = imagesNodeList.item(i).getAttributes();
				String imageFile = attributes.getNamedItem(IMAGE_FILE).getNodeValue();
				images.add(imageFile);
			}

			NodeList pageNodeList = item.getElementsByTagName("page");

			// Only the first "page" element of the item is read.
			NamedNodeMap attributes = pageNodeList.item(0).getAttributes();
			file = attributes.getNamedItem(PAGE_FILE).getNodeValue();

			nadpis = getStringFromResourceWithName(attributes.getNamedItem(PAGE_TITLE).getNodeValue());

			String barvaText = attributes.getNamedItem(PAGE_COLOR).getNodeValue();
			// parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws for others,
			// which the catch turns into black.
			barva = Color.parseColor(barvaText);

		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			barva = Color.BLACK;
		}

		TextView text_nadpis1 = (TextView) findViewById(R.id.text_nadpis1);
		TextView text_nadpis2 = (TextView) findViewById(R.id.text_nadpis2);
		text_nadpis1.setText(nadpis);
		text_nadpis2.setText(nadpis);
		text_nadpis2.setTextColor(barva);

		try {

			// When file is still empty the open fails and the IOException leaves the web view
			// without the page.
			InputStream myInput = getAssets().open(file);

			byte[] buffer = new byte[myInput.available()];
			myInput.read(buffer);
			myInput.close();

			// Decodes the bytes with the platform default charset.
			String text = new String(buffer);

			WebView webView = (WebView) findViewById(R.id.web_view);

			webView.setVerticalScrollBarEnabled(false); // odstraní vertikální scrollbar

			// vyplní WebView jen zde vygenerovaným HTML kódem
			String strana = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\"><html><head><title></title></head><body></body></html>";

			webView.loadData(strana, "text/html; charset=UTF-8", null);

			strana = text; // nastaví za obsah text načtený z asset
			// The assets base URL lets relative links and images in the HTML load from the app's
			// assets.
			webView.loadDataWithBaseURL("file:///android_asset/",strana,"text/html","utf-8",null);

		} catch (IOException e) {
			e.printStackTrace();
		}

		layoutHlavicka = (FrameLayout) findViewById(R.id.layout_hlavicka);
		scrollView= (MyCustomScrollView) findViewById(R.id.scrollView);

	}

	@Override
	public void onBackPressed() {
		// Opened from a notification, Back goes to MainActivity instead of an earlier screen.
		boolean fromNotification = getIntent().getBooleanExtra("notify", false);
		if (fromNotification) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Provides one ImageView per image name; the views themselves serve as the page keys.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			if (images != null)
				return images.size();
			else
				return 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = new ImageView(StrankaActivity.this);
			if (images != null) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;

				// Scales the photo height by densityDpi/160; for example a value of 200 on a 480
				// dpi screen gives 600 pixels.
				int height = (int)(getResources().getDimension(R.dimen.vyska_fotky)* displaymetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);

				Bitmap fotka = getBitmapFromAsset(StrankaActivity.this, images.get(position), width, height);
				Bitmap maska = ((BitmapDrawable)getResources().getDrawable(R.drawable.maska)).getBitmap();

				// Puts the mask bitmap over the photo at the screen width and that height.
				Bitmap bitmap = overlay(fotka, maska, width, height);

				view.setImageBitmap(bitmap);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				container.addView(view);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Uses a 30 pixel threshold on the distance from the touch-down point. Example: a move 40 down
	 * and 10 sideways is vertical, so the scroll view's parent is told not to intercept; a mainly
	 * horizontal move lets it intercept again. Returning false passes every event on.
	 */
	View.OnTouchListener pagerTouchListener = new View.OnTouchListener() {
		int downX, downY;
		int dragthreshold = 30;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					int distanceX = Math.abs((int)event.getRawX()-downX);
					int distanceY = Math.abs((int)event.getRawY()-downY);
					if (distanceY > distanceX && distanceY > dragthreshold) {
						scrollView.getParent().requestDisallowInterceptTouchEvent(true);
					} else if (distanceX > distanceY && distanceX > dragthreshold) {
						scrollView.getParent().requestDisallowInterceptTouchEvent(false);
					}
					break;
				case MotionEvent.ACTION_UP:
					scrollView.getParent().requestDisallowInterceptTouchEvent(false);
					break;
			}
			return false;
		}
	};
}
