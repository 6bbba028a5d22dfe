/*
 * Builds the app's main menu screen from an XML document obtained through dejXML. onCreate turns
 * each item element into a Page in listPages, seeds or re-saves the medicine list in shared
 * preferences, and collects header cards that a swipeable pager shows above an expandable list.
 * Tapping a row or a still header card stores the group, child and id in fields and slides the
 * visible rows away. When that slide ends, start() opens the activity chosen by the page's module.
 * onResume rebuilds both adapters when the user returns, so the rows and the header numbers are
 * redrawn from current data.
 */
package com.ralvavan.rskompas;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvavan.rskompas.model.Page;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Activity whose unqualified helpers (dejXML, nactiLeky, ulozLeky, getBitmapFromAsset,
 * getStringFromResourceWithName) and the defaultSharedPreferences field are inherited, since none
 * are declared here.
 */
public class MainActivity extends BaseActivity {
	/**
	 * Separates the first onResume after onCreate, which plays the header intro, from later
	 * returns to this screen, which rebuild the adapters.
	 */
	boolean firstOnResume = true;
	ExpandableListAdapter adapter;
	/**
	 * group, child and clickId hold the last selection; itemClick writes them and start() reads
	 * them after the animation, with child set to -1 when a group itself or a header card was
	 * chosen.
	 */
	private int group;
	private int child;
	private long clickId;
	/**
	 * Filled once in onCreate in XML order; the adapter and start() query it only through Page's
	 * static helpers.
	 */
	private List<Page> listPages = new ArrayList<>();
	private ProgressBar progress;
	private MyExpandableListView listView;
	/**
	 * Indices into the stored medicine list and into that medicine's variants, set by
	 * getCisloLeku; both stay 0 when nothing matches.
	 */
	private int cisloLeku;
	private int cisloVarianty;
	/**
	 * Attribute names read from each variant element of a medicine in the XML.
	 */
	public static final String VARIANT = "variant";
	public static final String MEDICINE_NAME = "name";
	public static final String MEDICINE_USE = "use";
	public static final String MEDICINE_FREQUENCY = "frequency";
	public static final String MEDICINE_DOSAGE = "dosage";
	public static final String MEDICINE_COUNT = "count";
	public static final String MEDICINE_REMIND = "remind";
	public static final String MEDICINE_TIME1 = "time1";
	public static final String MEDICINE_TIME2 = "time2";
	public static final String MEDICINE_TIME3 = "time3";
	public static final String MEDICINE_TIME4 = "time4";
	public static final String MEDICINE_DEPTH1 = "depth1";
	public static final String MEDICINE_DEPTH2 = "depth2";
	public static final String MEDICINE_DEPTH3 = "depth3";
	public static final String MEDICINE_DEPTH4 = "depth4";
	public static final String MEDICINE_REMIND_DAY1 = "remindDay1";
	public static final String MEDICINE_REMIND_DAY2 = "remindDay2";
	public static final String MEDICINE_REMIND_DAY3 = "remindDay3";
	public static final String MEDICINE_REMIND_DAY4 = "remindDay4";
	public static final String MEDICINE_REMIND_DAY5 = "remindDay5";
	public static final String MEDICINE_REMIND_DAY6 = "remindDay6";
	public static final String MEDICINE_REMIND_DAY7 = "remindDay7";
	/**
	 * Preference key that records that the login dialog was passed, so later launches skip it.
	 */
	public static final String SETTINGS_KOD_ZADAN = "login_code_entered";
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Module names compared in start(); they are matched against the lowercased name of a menu
	 * item's first child element.
	 */
	public static final String MODULE_STATISTIKA = "statistika";
	public static final String MODULE_REMINDER = "reminder";
	public static final String MODULE_PDF = "pdf";
	public static final String MODULE_VIDEO = "video";
	public static final String MODULE_TIPS = "tips";
	/**
	 * Attribute names every item element must carry; onCreate reads each one without a null check.
	 */
	public static final String MENU_PARRENT = "parrent";
	public static final String MENU_IMAGE = "image";
	public static final String MENU_COLOR = "color";
	public static final String MENU_SUBCOLOR = "subcolor";
	public static final String MENU_SUBTITLE = "subtitle";
	public static final String MENU_TITLE = "title";
	/**
	 * Attribute names and type values of head elements; any head type other than reminder or tips
	 * falls into the days-until-tip branch of instantiateItem.
	 */
	public static final String HEAD_TEXT1C = "text1c";
	public static final String HEAD_TEXT1B = "text1b";
	public static final String HEAD_TEXT1A = "text1a";
	public static final String HEAD_TEXT2 = "text2";
	public static final String HEAD_TYPE = "type";
	public static final String HEAD_ID = "menu_id";
	public static final String HEAD_MENU = "menu";
	public static final String MEDICINE = "medicine";
	public static final String CISLO_STRANKY = "cislo_stranky";
	public static final String HEAD_TYPE_DAYS = "days";
	public static final String HEAD_TYPE_TIPS = "tips";
	public static final String HEAD_TYPE_REMINDER = "reminder";
	private boolean kodZadan;
	public static final long HELP_PAGE_NUMBER = 11;
	private ImageButton helpButton;
	private FrameLayout top_bar_layout;
	/**
	 * Used for its page count in onCreate and onResume, while the pager holds a separate instance;
	 * both read listHeads, so their counts agree.
	 */
	private PagerAdapter headerAdapter;
	private MyCustomViewPager viewPager;
	/**
	 * Holds only heads whose menu_id is 100, in XML order; the pager shows one card per entry.
	 */
	private List<Head> listHeads = new ArrayList<>();
	private RelativeLayout headerLayout;

	/**
	 * Attached only to the reverse slide in itemClick, so start() runs when that 500 ms slide
	 * finishes rather than at the moment of the tap.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			start();
		}
	};
	/**
	 * Consumes child taps by returning true and passes them to itemClick with both positions.
	 */
	ExpandableListView.OnChildClickListener onItemClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			itemClick(parent, v, groupPosition, childPosition, id);
			return true;
		}
	};
	/**
	 * Groups at position 2 and above expand accordion-style, while groups 0 and 1 act as direct
	 * links through itemClick.
	 */
	ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

			// For example, tapping group 3 while group 2 is open collapses 2 and expands 3, and
			// tapping 3 again collapses it; returning true stops the default toggle.
			if (groupPosition >= 2) {

				if (!listView.isGroupExpanded(groupPosition)) {
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						if (i != groupPosition) {
							listView.collapseGroup(i);
						}
					}

					// The animated expandGroup overload exists only from API 14, so older systems
					// expand without animation.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						listView.expandGroup(groupPosition, true);
					else
						listView.expandGroup(groupPosition);
				} else {
					listView.collapseGroup(groupPosition);
				}
				return true;
			}
			// A child of -1 tells start() and Page.getPageChild that the group row itself was
			// chosen.
			itemClick(parent, v, groupPosition, -1, id);
			return true;
		}
	};
	/**
	 * Decides by drag direction whether the header pager or the surrounding list keeps a gesture,
	 * and treats a short touch as a tap on the current card.
	 */
	private View.OnTouchListener pagerTouchListener = new View.OnTouchListener() {
		int downX, downY;
		// Drag distance in raw pixels, on either axis, below which movement counts as a tap and
		// above which a direction is chosen.
		int dragthreshold = 30;

		@Override
		public boolean onTouch(View v, MotionEvent event) {


			int action = event.getAction();
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					downX = x;
					downY = y;
					break;

				case MotionEvent.ACTION_MOVE:
					int xDiff = Math.abs(x - downX);
					int yDiff = Math.abs(y - downY);
					// requestDisallowInterceptTouchEvent passes up the ancestor chain. For a move
					// from (100,100) to (110,150), yDiff 50 beats xDiff 10 and passes the
					// threshold, so ancestors may intercept and the list scrolls. A mainly
					// horizontal drag blocks them so the pager keeps the swipe.
					if (yDiff > xDiff && yDiff > dragthreshold) {
						viewPager.getParent().requestDisallowInterceptTouchEvent(false);
						listView.getParent().requestDisallowInterceptTouchEvent(true);
					} else if (xDiff > yDiff && xDiff > dragthreshold) {
						viewPager.getParent().requestDisallowInterceptTouchEvent(true);
						listView.getParent().requestDisallowInterceptTouchEvent(false);
					}
					break;

				// On release interception is restored. If the finger moved under 30 px on both
				// axes, the current card's menu group is opened with child -1 and id 0; an empty
				// listHeads is guarded because get would throw.
				case MotionEvent.ACTION_UP:
					listView.getParent().requestDisallowInterceptTouchEvent(false);
					viewPager.getParent().requestDisallowInterceptTouchEvent(false);
					if (listHeads.size() > 0) {
						xDiff = Math.abs(x - downX);
						yDiff = Math.abs(y - downY);
						if (xDiff < dragthreshold && yDiff < dragthreshold) {
							itemClick(listView, null, listHeads.get(viewPager.getCurrentItem()).menu, -1, 0);
						}
					}
					break;
			}

			// Returning false lets the pager still process every event itself, so swiping keeps
			// working alongside this listener.
			return false;
		}
	};

	/**
	 * Resolves the stored group and child to a Page and launches an activity by its module. An
	 * empty module, or one that is not tips, pdf, reminder or statistika (video included), opens
	 * StrankaActivity with clickId.
	 */
	void start() {
		final Page page = Page.getPageChild(listPages, group, child);
		String module = page.getModule();

		// First maps the module string to a small number, then a second switch launches the
		// matching activity.
		int id;
		switch (module) {
			case MODULE_TIPS:
				id = 0;
				break;

			case MODULE_PDF:
				id = 1;
				break;

			case MODULE_REMINDER:
				id = 2;
				break;

			case MODULE_STATISTIKA:
				id = 3;
				break;

			default:
				id = -1;
				break;
		}
		switch (id) {
			case 0:
				Intent tipyIntent = new Intent(MainActivity.this, TipyActivity.class);
				tipyIntent.putExtra(CISLO_STRANKY, clickId);
				startActivity(tipyIntent);
				break;

			// The PDF file is chosen by comparing the page title, ignoring case, with localized
			// string resources; a title matching none of them starts PdfActivity without pdf
			// extras.
			case 1:
				Intent intent = new Intent(MainActivity.this, PdfActivity.class);
				String nazevPlacky;
				nazevPlacky = page.getTitle();
				if (nazevPlacky.equalsIgnoreCase(
						getResources().getString(R.string.menu_title_flyer))) {
					intent.putExtra("pdf_name", "pribal_20mg.pdf");
					intent.putExtra("pdf_title",
							getString(R.string.menu_title_flyer));
				} else if (nazevPlacky.equalsIgnoreCase(
						getResources().getString(R.string.menu_title_flyer40))) {
					intent.putExtra("pdf_name", "pribal_40mg.pdf");
					intent.putExtra("pdf_title",
							getString(R.string.menu_title_flyer40));
				} else if (nazevPlacky.equalsIgnoreCase(
						getResources().getString(R.string.menu_title_instructions_pdf))) {
					intent.putExtra("pdf_name", "instructions.pdf");
					intent.putExtra("pdf_title",
							getString(R.string.menu_title_instructions_pdf));
				}
				startActivity(intent);
				break;

			case 2:
				Intent lekIntent = new Intent(MainActivity.this, LekActivity.class);
				startActivity(lekIntent);
				break;

			// getCisloLeku must run first so the statistics screen receives indices for the last
			// used drug instead of stale values.
			case 3:
				getCisloLeku();
				Intent statistikaIntent = new Intent(MainActivity.this, MonthlyStatisticsActivity.class);
				statistikaIntent.putExtra("cisloLeku", cisloLeku);
				statistikaIntent.putExtra("cisloVarianty", cisloVarianty);
				statistikaIntent.putExtra("came_from", "came_from_menu");
				startActivity(statistikaIntent);
				break;

			default:
				Intent strankaIntent = new Intent(MainActivity.this, StrankaActivity.class);
				strankaIntent.putExtra(CISLO_STRANKY, clickId);
				startActivity(strankaIntent);
				break;
		}
	}

	/**
	 * Searches every variant of every stored medicine for a name equal to the last_drug
	 * preference, ignoring case, and stops at the first match. For example, if the second
	 * medicine's first variant matches, the result is cisloLeku 1 and cisloVarianty 0; an empty or
	 * unknown name leaves both at 0.
	 */
	private void getCisloLeku(){
		String nazevLeku = defaultSharedPreferences.getString("last_drug", "");
		cisloLeku = 0;
		cisloVarianty = 0;
		List<Lek> listLeky = nactiLeky(this);
		if (nazevLeku.length() == 0) {
			cisloLeku = 0;
		} else {
			outerloop:
			for (int i = 0; i < listLeky.size(); i++) {
				final Lek lek = listLeky.get(i);
				for (int j = 0; j < lek.variants.size(); j++) {
					if (lek.variants.get(j).getNazev().equalsIgnoreCase(nazevLeku)) {
						cisloLeku = i;
						cisloVarianty = j;
						break outerloop;
					}
				}
			}
		}
	}

	/**
	 * Stores the selection, shows the progress bar and slides visible list rows away; navigation
	 * happens later in start(), through the listener on the reverse slide.
	 */
	void itemClick(final AdapterView<?> exListView, View childView, int currentGroup, int currentChild, long currentClickId) {

		// A negative group leaves the previous selection in place, so start() would reuse it.
		if (currentGroup >= 0) {
			group = currentGroup;
			child = currentChild;
			clickId = currentClickId;
		}

		progress.setVisibility(View.VISIBLE);

		// Moves a row right by its full width, from 0 to 1.0 of its own width.
		Animation animationSlide = new TranslateAnimation(

				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f

		);

		animationSlide.setDuration(500);

		Animation animationSlideReverse = new TranslateAnimation(

				Animation.RELATIVE_TO_SELF, 0.0f,  // fromXDelta - The X position where this view appears before the animation starts. This value can be one of: an absolute floating point pixel value, a percentage value (of this view's width), along with the specified type, a percentage value where this view should start before the animation starts.
				Animation.RELATIVE_TO_SELF, -1.0f,  // toXDelta - The x location where this view will be when the animation ends. This value can be one of: an absolute floating point pixel value, a percentage value (of this view's width), along with the specified type, a percentage value.
				Animation.RELATIVE_TO_SELF, 0.0f,  // fromYDelta - The Y position where this view appears before the animation starts. This value can be one of: an absolute floating point pixel value, a percentage value (of this view's width), along with the specified type, a percentage value where this view should start before the animation starts.
				Animation.RELATIVE_TO_SELF, 0.0f   // toYDelta - The y location where this view will be when the animation ends. This value can be one of: an absolute floating point pixel value, a percentage value (of this view's width), along with the specified type, a percentage value.

		);

		animationSlideReverse.setDuration(500);

		// start() is reached only through this listener, so it needs a visible row at an even
		// index from 2 upward to receive this animation.
		animationSlideReverse.setAnimationListener(animationListener);

		// getChildAt counts visible children, and the loop starts at 1 so the first visible child
		// stays put. Even indices slide left with the listener, odd ones slide right, and views
		// beyond the visible range come back null and are skipped.
		for (int i = 1, j = exListView.getCount(); i < j; i++) {

			View v = exListView.getChildAt(i);
			if (v != null) {

				if (i % 2 == 0) {

					v.startAnimation(animationSlideReverse);

				} else {

					v.startAnimation(animationSlide);

				}
				// Marking rows INVISIBLE keeps them hidden once the slide ends; onResume resets
				// the adapter on return so they are drawn again.
				v.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * On the first resume with at least two cards, the pager jumps to its end and then scrolls
	 * back to the first card after layout, as an intro. On later returns, a new list adapter
	 * redraws the rows that itemClick hid, and a new pager adapter recomputes the card numbers
	 * from current preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (firstOnResume) {
			firstOnResume = false;
			// prisla nova navigace
			if (headerAdapter.getCount() > 1) {
				// ViewPager clamps an index past the end to the last page, so with 3 cards this
				// selects index 2 and the posted call scrolls back to 0.
				viewPager.setCurrentItem(headerAdapter.getCount());
				listView.post(new Runnable() {
					@Override
					public void run() {
						viewPager.setCurrentItem(0, true);
					}
				});
			}
		} else {
			// vratila se stara navigace
			listView.setAdapter(adapter);
			headerAdapter = new MyPagerAdapter();
			viewPager.setAdapter(new MyPagerAdapter());
		}
		progress.setVisibility(View.GONE);
	}

	/**
	 * Preferences load before showLoginDialog because it reads kodZadan, and XML parsing precedes
	 * pager creation because MyPagerAdapter reads listHeads. onResume, which follows, needs
	 * viewPager, listView, progress and headerAdapter to be set here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);

		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		helpButton = findViewById(R.id.help_button);
		top_bar_layout = (FrameLayout) findViewById(R.id.menu_top_bar);


		kodZadan = defaultSharedPreferences.getBoolean(SETTINGS_KOD_ZADAN, false);
		showLoginDialog();

		// Any exception while parsing is caught and printed. Pages added before the failure stay
		// in listPages, while later items, the medicine seeding and all heads are skipped.
		try {
			Document doc = dejXML();

			NodeList nListMenu = doc.getElementsByTagName("item");

			for (int i = 0; i < nListMenu.getLength(); i++) {
				Node node = nListMenu.item(i);
				NamedNodeMap nMap = node.getAttributes();
				// getNamedItem returns null for a missing attribute, so an item lacking any of
				// these throws NullPointerException and lands in the catch below; pageid must also
				// parse as a long.
				String title = getStringFromResourceWithName(nMap.getNamedItem(MENU_TITLE).getNodeValue());
				String subtitle = getStringFromResourceWithName(nMap.getNamedItem(MENU_SUBTITLE).getNodeValue());
				String color = nMap.getNamedItem(MENU_COLOR).getNodeValue();
				String subcolor = nMap.getNamedItem(MENU_SUBCOLOR).getNodeValue();
				String image = nMap.getNamedItem(MENU_IMAGE).getNodeValue();
				String parrent = nMap.getNamedItem(MENU_PARRENT).getNodeValue();
				String parrentid = nMap.getNamedItem("parentid").getNodeValue();
				long pageId = Long.parseLong(nMap.getNamedItem("pageid").getNodeValue());
				String module = "";

				// the module is the name of the first child element
				NodeList nl = nListMenu.item(i).getChildNodes();
				// Text nodes such as whitespace are skipped. Lowercasing with Locale.US lets an
				// element named PDF match the pdf module, and an item without child elements keeps
				// the empty module and takes start()'s default branch.
				for (int j = 0; j < nl.getLength(); j++) {
					Node moduleXML = nl.item(j);
					if (moduleXML.getNodeType() == Node.ELEMENT_NODE) {
						module = nl.item(j).getNodeName().toLowerCase(Locale.US);
						break;
					}
				}
				listPages.add(new Page(title, subtitle, module, color, subcolor, image, parrent, parrentid, pageId));
			}

			// Medicines are built from the XML only while the leky preference is empty; otherwise
			// the stored list is loaded and passed straight back to ulozLeky with the same flag.
			if (defaultSharedPreferences.getString("leky", "").length() == 0) {

				final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

				final NodeList medicinesXML = doc.getElementsByTagName(MEDICINE);

				final List<Lek> medicines = new ArrayList<>();
				for (int j = 0; j < medicinesXML.getLength(); j++) {
					final Element el = (Element) medicinesXML.item(j);

					final NodeList variantsXML = el.getElementsByTagName(VARIANT);

					final List<LekVariant> variants = new ArrayList<>();
					final String medicineTitle = el.getAttribute(MEDICINE_NAME);
					// Today's date as year-month-day, given unchanged to every variant of this
					// medicine.
					String actualDate = format.format(new Date());
					for (int i = 0; i < variantsXML.getLength(); i++) {
						final Node node = variantsXML.item(i);
						final NamedNodeMap attributes = node.getAttributes();

						// A variant's full name is the medicine name, a space, and the variant's
						// own name; getCisloLeku matches last_drug against these names.
						final String variantName = medicineTitle + " " + attributes.getNamedItem(MEDICINE_NAME).getNodeValue();
						// Use, frequency and dosage fall back to 1 when absent and are stored one
						// lower, so frequency="2" becomes 1 and a missing value becomes 0.
						final int medicineUse = optIntNodeValue(attributes.getNamedItem(MEDICINE_USE), 1);
						final int medicineFrequency = optIntNodeValue(attributes.getNamedItem(MEDICINE_FREQUENCY), 1);
						final int medicineDosage = optIntNodeValue(attributes.getNamedItem(MEDICINE_DOSAGE), 1);
						// Remind is true only for the exact lowercase text true, while the seven
						// day flags use Boolean.parseBoolean, which ignores case.
						final boolean medicineRemind = attributes.getNamedItem(MEDICINE_REMIND).getNodeValue().equals("true");
						final int medicineCount = optIntNodeValue(attributes.getNamedItem(MEDICINE_COUNT), 0);
						final String medicineTime1 = attributes.getNamedItem(MEDICINE_TIME1).getNodeValue();
						final String medicineTime2 = attributes.getNamedItem(MEDICINE_TIME2).getNodeValue();
						final String medicineTime3 = attributes.getNamedItem(MEDICINE_TIME3).getNodeValue();
						final String medicineTime4 = attributes.getNamedItem(MEDICINE_TIME4).getNodeValue();
						final String medicineDepth1 = attributes.getNamedItem(MEDICINE_DEPTH1).getNodeValue();
						final String medicineDepth2 = attributes.getNamedItem(MEDICINE_DEPTH2).getNodeValue();
						final String medicineDepth3 = attributes.getNamedItem(MEDICINE_DEPTH3).getNodeValue();
						final String medicineDepth4 = attributes.getNamedItem(MEDICINE_DEPTH4).getNodeValue();
						final boolean medicineRemindDay1 = Boolean.parseBoolean(attributes.getNamedItem(MEDICINE_REMIND_DAY1).getNodeValue());
						final boolean medicineRemindDay2 = Boolean.parseBoolean(attributes.getNamedItem(MEDICINE_REMIND_DAY2).getNodeValue());
						final boolean medicineRemindDay3 = Boolean.parseBoolean(attributes.getNamedItem(MEDICINE_REMIND_DAY3).getNodeValue());
						final boolean medicineRemindDay4 = Boolean.parseBoolean(attributes.getNamedItem(MEDICINE_REMIND_DAY4).getNodeValue());
						final boolean medicineRemindDay5 = Boolean.parseBoolean(attributes.getNamedItem(MEDICINE_REMIND_DAY5).getNodeValue());
						final boolean medicineRemindDay6 = Boolean.parseBoolean(attributes.getNamedItem(MEDICINE_REMIND_DAY6).getNodeValue());
						final boolean medicineRemindDay7 = Boolean.parseBoolean(attributes.getNamedItem(MEDICINE_REMIND_DAY7).getNodeValue());
						// Index 0 holds remindDay1 and index 6 holds remindDay7, so the array
						// order follows the attribute numbering.
						final boolean medicineRemindDays[] = new boolean[] {
								medicineRemindDay1, medicineRemindDay2, medicineRemindDay3, medicineRemindDay4,
								medicineRemindDay5, medicineRemindDay6, medicineRemindDay7,
						};

						variants.add(new LekVariant(
								variantName, medicineUse - 1,
								medicineFrequency - 1, medicineDosage - 1,
								medicineRemind, medicineCount,
								actualDate,
								medicineTime1, medicineTime2, medicineTime3, medicineTime4,
								medicineDepth1, medicineDepth2, medicineDepth3, medicineDepth4,
								medicineRemindDays));
					}
					medicines.add(new Lek(medicineTitle, variants));
				}
				ulozLeky(getApplicationContext(), medicines, true);

			} else {
				final List<Lek> leky = nactiLeky(this);
				ulozLeky(getApplicationContext(), leky, true);
			}

			// inicializace hlavicky
			NodeList nListHead = doc.getElementsByTagName("head");
			// Only a head with menu_id 100 becomes a card, and its four texts come from fixed
			// string resources; only menu and type are read from the XML, so a second head with id
			// 100 would repeat the same texts.
			for (int i = 0; i < nListHead.getLength(); i++) {
				Node node = nListHead.item(i);
				NamedNodeMap attributes = node.getAttributes();
				int menu = Integer.parseInt(attributes.getNamedItem(HEAD_MENU).getNodeValue());
				int menuId = Integer.parseInt(attributes.getNamedItem(HEAD_ID).getNodeValue());
				if (menuId == 100) {

					String text1a = getResources().getString(R.string.header_id_100_text1a);
					String text1b = getResources().getString(R.string.header_id_100_text1b);
					String text1c = getResources().getString(R.string.header_id_100_text1c);
					String text2 = getResources().getString(R.string.header_id_100_text2);

					String type = attributes.getNamedItem(HEAD_TYPE).getNodeValue();
					listHeads.add(new Head(menu, type, text1a, text1b, text1c, text2));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The help button opens the bundled manual PDF in PdfActivity.
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			}
		});

		// uvodni obsah
		listView = (MyExpandableListView) findViewById(R.id.menu_list_view);
		// Inflated with the list as parent for layout parameters but not attached, then added as
		// the list's header, so the pager scrolls with the menu.
		final ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.menu_multi_head, listView, false);
		viewPager = header.findViewById(R.id.view_pager);
		headerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(new MyPagerAdapter());
		// An offscreen limit equal to the card count keeps every card instantiated, so
		// instantiateItem, which re-reads the XML, is not repeated while swiping.
		viewPager.setOffscreenPageLimit(headerAdapter.getCount());
		// With clipping off, card content may draw outside the pager's bounds.
		viewPager.setClipChildren(false);
		viewPager.setOnTouchListener(pagerTouchListener);
		// Before API 19, ListView accepted header views only if they were added before setAdapter,
		// which is why this call comes first.
		listView.addHeaderView(header, null, true);

		adapter = new ExpandableListAdapter();
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setDivider(null);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnChildClickListener(onItemClickListener);
		listView.setOnGroupClickListener(onGroupClickListener);

		// Kept hidden until itemClick shows it; onResume hides it again on return.
		progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
	}

	/**
	 * Builds one header card per Head: it computes a number, picks a wording that fits the number,
	 * and fills the card's text views.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return listHeads.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent and added to the container by hand; the returned view is
			// the key that isViewFromObject compares by identity.
			View page = getLayoutInflater().inflate(R.layout.menu_head, null);
			Head head = listHeads.get(position);
			MyCustomImageView myCustomImageView;
			int srdce = -1;
			String text1 = "";
			long cislo = 0;

			// Reminder cards show the remaining preference and pick a picture from it. Values up
			// to 7 give o0, 8 through 14 step from o1 to o7, and 15 or more give o100, so
			// remaining 10 shows o3.
			if (head.type.equals(HEAD_TYPE_REMINDER)) {
				cislo = defaultSharedPreferences.getInt("remaining", 0);
				myCustomImageView = (MyCustomImageView) page.findViewById(R.id.image_srdce);
				if (cislo <= 7) srdce = R.drawable.o0;
				else if (cislo == 8) srdce = R.drawable.o1;
				else if (cislo == 9) srdce = R.drawable.o2;
				else if (cislo == 10) srdce = R.drawable.o3;
				else if (cislo == 11) srdce = R.drawable.o4;
				else if (cislo == 12) srdce = R.drawable.o5;
				else if (cislo == 13) srdce = R.drawable.o6;
				else if (cislo == 14) srdce = R.drawable.o7;
				else if (cislo >= 15) srdce = R.drawable.o100;
				if (srdce > -1) myCustomImageView.setImageResource(srdce);
			} else {
				// dnu do konce terapie
				// tipy
				try {
					Document doc = dejXML();
					NodeList nList = doc.getElementsByTagName("tip");
					// Other card types re-read the XML; every tip is placed relative to the
					// datum_instalace timestamp, which falls back to 0 when it is missing.
					long deadline = defaultSharedPreferences.getLong("datum_instalace", 0);
					for (int i = 0; i < nList.getLength(); i++) {
						Node nNode = nList.item(i);
						NamedNodeMap nAttributes = nNode.getAttributes();
						String day = nAttributes.getNamedItem("day").getNodeValue();
						String time = nAttributes.getNamedItem("time").getNodeValue();
						// The time must contain a colon, or substring throws and the whole tip
						// loop is abandoned into the catch; "8:30" yields hour 8 and minute 30.
						String hour = time.substring(0, time.indexOf(":"));
						String minute = time.substring(time.indexOf(":") + 1);

						// The tip moment is the stored date at the given hour and minute, moved
						// forward by day days; for example, day 3 with 8:30 lands three calendar
						// days later at 8:30.
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(deadline);
						calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
						calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.add(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

						long time1 = calendar.getTimeInMillis();
						long timeNow = Calendar.getInstance().getTimeInMillis();
						long timeDiff = time1 - timeNow;
						// Tips cards count the tips still in the future. Other cards keep the
						// largest whole number of days until any tip, and integer division
						// truncates, so 36 hours give 1; past tips give zero or less and never
						// lower the value.
						if (head.type.equals(HEAD_TYPE_TIPS)) {
							if (timeDiff > 0) cislo++;
						} else {
							if ((timeDiff / DateUtils.DAY_IN_MILLIS) > cislo) {
								cislo = (timeDiff / DateUtils.DAY_IN_MILLIS);
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
			// The wording follows the number: 1 uses text1a, 2 to 4 use text1b, and 0 or 5 and
			// above use text1c, so a count of 3 shows text1b.
			if (cislo == 0) text1 = head.text1c;
			if (cislo == 1) text1 = head.text1a;
			else if (cislo > 1 && cislo < 5) text1 = head.text1b;
			else if (cislo >= 5) text1 = head.text1c;

			((TextView) page.findViewById(R.id.text1)).setText(text1);
			((TextView) page.findViewById(R.id.text_cislo)).setText(Long.toString(cislo));
			((TextView) page.findViewById(R.id.text2)).setText(head.text2);
			page.findViewById(R.id.layout_srdce).setVisibility(View.VISIBLE);

			headerLayout = (RelativeLayout) page.findViewById(R.id.layout_srdce);

			container.addView(page);
			return page;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Shows a non-cancelable dialog while the code flag is false. It closes only when the fixed
	 * code is typed and the agreement box is checked, and a wrong entry does nothing.
	 */
	private void showLoginDialog() {
		if (!kodZadan) {
			final Dialog loginDialog = new Dialog(this);
			loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loginDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			loginDialog.setContentView(R.layout.dialog_login);
			loginDialog.setCancelable(false);

			final Button button = (Button) loginDialog.getWindow().findViewById(R.id.button_login);
			final EditText editKod = (EditText) loginDialog.getWindow().findViewById(R.id.edit_kod);
			final CheckBox checkSouhlasim = (CheckBox) loginDialog.getWindow().findViewById(R.id.check_souhlasim);
			TextView loginTextImage = (TextView) loginDialog.getWindow().findViewById(R.id.loginTextImage);

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editKod.getText().toString().equals("105385") && checkSouhlasim.isChecked()) {
						loginDialog.dismiss();
						SharedPreferences.Editor editor = defaultSharedPreferences.edit();
						editor.putBoolean(SETTINGS_KOD_ZADAN, true);
						// commit writes the flag synchronously before returning, so the dialog
						// does not reappear on the next launch.
						editor.commit();
					}
				}
			});

			// Tapping the agreement text opens a second dialog whose mail button uses the button's
			// own label as the recipient address.
			loginTextImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog loginAgreementDialog = new Dialog(MainActivity.this);
					loginAgreementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					loginAgreementDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					loginAgreementDialog.setContentView(R.layout.dialog_login_agreement);
					Button button_ok = (Button) loginAgreementDialog.getWindow().findViewById(R.id.button_ok);
					final Button buttonMail = (Button) loginAgreementDialog.getWindow().findViewById(R.id.button_mail);
					button_ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							loginAgreementDialog.dismiss();
						}
					});
					buttonMail.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_EMAIL, new String[] {buttonMail.getText().toString()});
							try {
								// A chooser lets the user pick a mail app; if none can be started,
								// the exception is caught and a toast is shown instead.
								startActivity(Intent.createChooser(intent, ""));
							} catch (Exception e) {
								Toast.makeText(MainActivity.this, "E-mail client not available!", Toast.LENGTH_LONG).show();
							}
						}
					});
					loginAgreementDialog.show();

				}
			});
			loginDialog.show();
		}
	}

	/**
	 * Opens the bundled manual PDF in PdfActivity, titled with the help menu string.
	 */
	private void showHelp() {
		final Intent intent = new Intent(MainActivity.this, PdfActivity.class);
		intent.putExtra("pdf_name", "manual.pdf");
		intent.putExtra("pdf_title", getString(R.string.menu_title_help));
		startActivity(intent);
	}

	/**
	 * Every count, item and id comes from Page's static helpers over listPages. hasStableIds
	 * returns false, so the list does not rely on ids to keep expanded groups across data changes.
	 */
	public class ExpandableListAdapter extends BaseExpandableListAdapter {

		/**
		 * Recycles convertView. The subtitle view is hidden when the subtitle is empty so a reused
		 * row never shows stale text, and the icon is decoded from assets on every bind using the
		 * screen width.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.menu_row_group, parent, false);
			}

			Page page = (Page) getGroup(groupPosition);

			TextView titulek = (TextView) convertView.findViewById(R.id.text1);
			titulek.setText(page.getTitle());
			titulek.setTextColor(page.getColor());

			TextView text2 = (TextView) convertView.findViewById(R.id.text2);
			if (page.getSubtitle().length() > 0) {
				text2.setVisibility(View.VISIBLE);
				text2.setText(page.getSubtitle());
				text2.setTextColor(page.getSubcolor());
			} else {
				text2.setVisibility(View.GONE);
			}
			MyCustomImageView iconContainer = (MyCustomImageView) convertView.findViewById(R.id.rowMenuImage);
			String imageName = page.getMenuImage();
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			final int width = displayMetrics.widthPixels;

			iconContainer.setImageBitmap(getBitmapFromAsset(MainActivity.this, imageName, width, 1));

			return convertView;
		}

		/**
		 * Binds child rows the same way as group rows, using the item layout instead of the group
		 * layout.
		 */
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.menu_row_item, parent, false);
			}

			Page page = (Page) getChild(groupPosition, childPosition);

			TextView titulek = (TextView) convertView.findViewById(R.id.text1);
			titulek.setText(page.getTitle());
			titulek.setTextColor(page.getColor());

			TextView podtitulek = (TextView) convertView.findViewById(R.id.text2);
			if (page.getSubtitle().length() > 0) {
				podtitulek.setVisibility(View.VISIBLE);
				podtitulek.setText(page.getSubtitle());
				podtitulek.setTextColor(page.getSubcolor());
			} else {
				podtitulek.setVisibility(View.GONE);
			}
			MyCustomImageView iconContainer = (MyCustomImageView) convertView.findViewById(R.id.rowMenuImage);
			String imageName = page.getMenuImage();
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			final int width = displayMetrics.widthPixels;

			iconContainer.setImageBitmap(getBitmapFromAsset(MainActivity.this, imageName, width, 1));

			return convertView;
		}

		public int getGroupCount() {
			return Page.getGroupCount(listPages);
		}

		public int getChildrenCount(int groupPosition) {
			return Page.getChildrenCount(listPages, groupPosition);
		}

		public Object getGroup(int groupPosition) {
			return Page.getPageGroup(listPages, groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return Page.getPageChild(listPages, groupPosition, childPosition);
		}

		public long getGroupId(int groupPosition) {
			return Page.getPageGroup(listPages, groupPosition).getId();
		}

		public long getChildId(int groupPosition, int childPosition) {
			return Page.getPageChild(listPages, groupPosition, childPosition).getId();
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Data for one header card: menu is the group opened when the card is tapped, type selects how
	 * the number is computed, text1a, text1b and text1c are the number-dependent wordings, and
	 * text2 is the fixed second line.
	 */
	public class Head {
		int menu;
		String type;
		String text1a;
		String text1b;
		String text1c;
		String text2;

		Head(int menu, String type, String text1a, String text1b, String text1c, String text2) {
			this.menu = menu;
			this.type = type;
			this.text1a = text1a;
			this.text1b = text1b;
			this.text1c = text1c;
			this.text2 = text2;
		}
	}

}
