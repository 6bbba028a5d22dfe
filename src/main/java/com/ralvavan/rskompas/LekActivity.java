/*
 * Shows and edits the settings of one variant of one medicine as a fixed ten-row list. onResume
 * reloads the whole medicine list with nactiLeky, picks the medicine and variant from the intent
 * extras or from the last-used-drug preference, and builds a MedicineAdapter whose rows read lek
 * and lekVariant directly. A row tap goes through onItemClickListener to a dialog or to another
 * activity. Each dialog edit changes lekVariant or lek in place, saves the whole leky list with
 * ulozLeky and calls notifyDataSetChanged so the rows rebind. Because lek and lekVariant are
 * elements of leky, saving leky is what persists any edit.
 */
package com.ralvavan.rskompas;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * nactiLeky, ulozLeky, dejXML, getDefaultPreferences and defaultSharedPreferences are not declared
 * here and come through BaseActivity.
 */
public class LekActivity extends BaseActivity {

	public static final String NOVY = "novy";
	/**
	 * Intent extra key for the index of the medicine in the list from nactiLeky. A missing value
	 * reads as -1, which makes getCisloLeku fall back to the last-used-drug preference.
	 */
	public static final String CISLO_LEKU = "cisloLeku";
	/**
	 * Intent extra key for the variant index within the chosen medicine. nastavNazev rewrites it
	 * on the current intent so that the next onResume keeps the chosen variant.
	 */
	public static final String CISLO_VARIANTY = "cisloVarianty";
	/** Tag value for debugging */
	public static final String TAG = LekActivity.class.getSimpleName();

	public static final String REMINDER_TEXT_COLOR = "text_color";
	public static final String REMINDER_INACTIVE_TEXT_COLOR = "inactive_text_color";
	public static final String REMINDER_ROW_COLOR = "row_color";
	public static final String REMINDER_INACTIVE_ROW_COLOR = "inactive_row_color";
	public static final String REMINDER_DAYS = "days_to_generate";
	public static final String REMINDER_FREQUENCE = "frequence";
	public static final String REMINDER_DOSAGE = "dosage";

	public static final String REMINDER_MEDICINE_NAME = "medicine_name";
	public static final String REMINDER_MEDICINE_COUNT = "medicine_count";
	public static final String REMINDER_MEDICINE_DOSAGE = "medicine_dosage";
	public static final String REMINDER_MEDICINE_FREQUENCY = "medicine_frequency";

	public static final String REMINDER_TITLE = "title";
	public static final String REMINDER_COUNT_TITLE = "count_title";
	public static final String REMINDER_DOSAGE_TITLE = "dosage_title";
	public static final String REMINDER_FREQUENCY_TITLE = "frequency_title";
	public static final String REMINDER_ADD_TITLE = "add_title";
	public static final String REMINDER_ADD_TEXT1 = "add_text1";
	public static final String REMINDER_ADD_TEXT2 = "add_text2";
	public static final String REMINDER_REMOVE_TITLE = "remove_title";
	public static final String REMINDER_REMOVE_TEXT = "remove_text";
	public static final String REMINDER_REMOVE_MESSAGE = "remove_message";
	public static final String REMINDER_OK_BUTTON = "ok_button";
	public static final String REMINDER_CANCEL_BUTTON = "cancel_button";
	public static final String REMINDER_MEDICINE_DEPTH1 = "medicine_depth1";
	public static final String REMINDER_MEDICINE_DEPTH2 = "medicine_depth2";
	public static final String REMINDER_MEDICINE_DEPTH3 = "medicine_depth3";
	public static final String REMINDER_MEDICINE_DEPTH4 = "medicine_depth4";

	public static final String REMINDER_MEDICINE_REMIND = "medicine_remind";
	public static final String REMINDER_MEDICINE_STATS = "medicine_stats";
	public static final String REMINDER_USE = "use";
	public static final String REMINDER_MEDICINE_USE = "medicine_use";
	private int textColor;
	/**
	 * Filled in onCreate with the "title" attribute of every "use" element in the XML document. It
	 * stays null if parsing fails before the list is created.
	 */
	private List<String> strUzivani;
	private List<String> strDavkovani;
	private List<String> strFrekvence;

	public static final String REMINDER_MEDICINE_DATE = "medicine_date";
	public static final String REMINDER_MEDICINE_TIME1 = "medicine_time1";
	public static final String REMINDER_MEDICINE_TIME2 = "medicine_time2";
	public static final String REMINDER_MEDICINE_TIME3 = "medicine_time3";
	public static final String REMINDER_MEDICINE_TIME4 = "medicine_time4";

	public static final String REMINDER_USE_TITLE = "use_title";
	public static final String REMINDER_NAME_TITLE = "name_title";
	public static final String REMINDER_DATE_TITLE = "date_title";
	public static final String REMINDER_TIME1_TITLE = "time1_title";
	public static final String REMINDER_TIME2_TITLE = "time2_title";
	public static final String REMINDER_TIME3_TITLE = "time3_title";
	public static final String REMINDER_TIME4_TITLE = "time4_title";

	private ListView listView;
	/**
	 * Replaced by each nactiListView call. Dialog and row listeners call notifyDataSetChanged on
	 * it so every row rebinds from lekVariant.
	 */
	private BaseAdapter adapter;

	/**
	 * Index into leky, set by getCisloLeku on each onResume.
	 */
	private int cisloLeku;
	/**
	 * Index into lek.variants. It is set by getCisloLeku and changed by nastavNazev when the user
	 * picks another variant.
	 */
	private int cisloVarianty;
	/**
	 * Reloaded on every onResume, so edits made in other activities show up here.
	 */
	private List<Lek> leky = null;
	private Lek lek;
	private LekVariant lekVariant;

	private String medicineName;
	private String medicineRemind;
	private String medicineStats;
	private String medicineUse;
	private String medicineDate;
	private String medicineTime1, medicineTime2, medicineTime3, medicineTime4;

	private String nameTitle, useTitle, dateTitle, frequencyTitle, dosageTitle, cancelButton, okButton,
			countTitle, time1Title, time2Title, time3Title, time4Title;

	/**
	 * Name of the variant last chosen. It is matched case-insensitively against variant names in
	 * getCisloLeku and written back by nastavNazev through saveSettings.
	 */
	private String lastUsedDrug;

	private HashMap<String, String> medicineItems;

	public static final String MONTH = "monthOfUsageInMillis";
	/**
	 * Boolean extra sent as true to BodyActivity by showBody.
	 */
	public static final String INTENT_MANAGE_AREAS = "manage_areas";

	/**
	 * Preference key that stores currentConfigurationIndex between launches.
	 */
	public static final String SETTINGS_COP_40_CONFIGURATION = "last_copaxone_configuration";
	/**
	 * Each entry is the resource id of another typed array of booleans, one per weekday from index
	 * 0 (Monday) to 6 (Sunday). setEnabledDaysByConfiguration reads these.
	 */
	private TypedArray medicineDaysConfiguration;
	/**
	 * Position in medicineDaysConfiguration. The next and previous buttons keep it inside 0 to
	 * length-1 by wrapping around.
	 */
	private int currentConfigurationIndex = 0;

	public static final String SETTINGS_LAST_DRUG = "last_drug";

	private String medicineCount, medicineFrequency, medicineDosage;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lecba);
		listView = (ListView) findViewById(R.id.list_view);

		// Kept open for the life of the activity, because the day buttons read it on every tap.
		medicineDaysConfiguration = getResources().obtainTypedArray(R.array.configurations);
		// Restores the weekday configuration last chosen with the arrow buttons. It defaults to
		// the first one.
		currentConfigurationIndex = getDefaultPreferences(this).getInt(SETTINGS_COP_40_CONFIGURATION, 0);

		Resources resource = getResources();

		textColor = resource.getColor(R.color.text_color);
		int rowColor = resource.getColor(R.color.row_color);

		time1Title = getResources().getString(R.string.dialog_injection_time);
		countTitle = getResources().getString(R.string.dialog_injection_count);
		dateTitle = getResources().getString(R.string.dialog_injection_date);
		okButton = getResources().getString(R.string.button_ok);
		cancelButton = getResources().getString(R.string.button_cancel);

		// Any failure below is caught and only printed. If the "reminder" element is missing,
		// item(0) is null and the next line throws before strUzivani is created. A "use" element
		// without a title attribute throws partway through the loop. In both cases the row
		// background color is not applied, because that call comes after the loop.
		try {

			Document document = dejXML();
			// getting root node i.e reminder
			Node reminder = document.getElementsByTagName("reminder").item(0);
			// getting attributes of reminder node
			NamedNodeMap reminderNodeAttributes = reminder.getAttributes();

			// loading titles of the use entries
			NodeList items = document.getElementsByTagName(REMINDER_USE);
			// Titles are added in document order, so the list index matches the element's position
			// in the file.
			strUzivani = new ArrayList<String>();
			for (int i = 0; i < items.getLength(); ++i) {
				Node item = items.item(i);
				NamedNodeMap event = item.getAttributes();

				strUzivani.add(event.getNamedItem("title").getNodeValue());

			}

			// The row color is applied only when the whole XML pass succeeds.
			listView.setBackgroundColor(rowColor);

		}

		catch (Exception e) {
			e.printStackTrace();
		}

		// A white divider one pixel high separates the rows.
		listView.setDivider(new ColorDrawable(Color.WHITE));
		listView.setDividerHeight(1);

		ImageView editImageView = (ImageView) findViewById(R.id.image_edit);
		// The edit icon in the layout is hidden on this screen.
		editImageView.setVisibility(View.GONE);

	}

	/**
	 * Order matters: leky must be loaded before getCisloLeku, whose name search walks leky. The
	 * code assumes at least one medicine with at least one variant, because the fallback index is
	 * 0 for both.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		leky = nactiLeky(this);
		getCisloLeku();

		lek = leky.get(cisloLeku);
		lekVariant = lek.variants.get(cisloVarianty);
		nactiListView();

	}

	/**
	 * Only a missing CISLO_LEKU triggers the fallback, and CISLO_VARIANTY is then recomputed.
	 * Example: with no extras and the preference empty, the result is medicine 0, variant 0. With
	 * a preference equal to the name of variant 1 of medicine 2, the search returns 2 and 1.
	 */
	private void getCisloLeku() {
		cisloLeku = getIntent().getIntExtra(CISLO_LEKU, -1);
		cisloVarianty = getIntent().getIntExtra(CISLO_VARIANTY, -1);

		if (cisloLeku == -1) {
			lastUsedDrug = getDefaultPreferences(this).getString(SETTINGS_LAST_DRUG, "");

			if (lastUsedDrug.length() == 0) {
				cisloLeku = 0;
				cisloVarianty = 0;
			} else {
				for (int i = 0; i < leky.size(); i++) {
					Lek lek = leky.get(i);

					for (int j = 0; j < lek.variants.size(); j++) {
						LekVariant variant = lek.variants.get(j);

						// The name match ignores case, and the first matching variant wins.
						if (variant.getNazev().equalsIgnoreCase(lastUsedDrug)) {
							cisloLeku = i;
							cisloVarianty = j;
							return;
						}
					}
				}
				// Nothing matches, for example after a rename or removal: the first variant.
				cisloLeku = 0;
				cisloVarianty = 0;
			}
		}
	}

	/**
	 * After the default back handling, MainActivity is started and this activity finishes, so Back
	 * leads to MainActivity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * Copies one weekday configuration onto the toggles and into lekVariant, then saves. Example:
	 * with currentConfigurationIndex 2, the resource id at entry 2 is looked up. Its booleans 0 to
	 * 6 set Monday to Sunday, and any entry the array lacks reads as false.
	 */
	private void setEnabledDaysByConfiguration(ToggleButton[] dny) {
		int configurationId = medicineDaysConfiguration.getResourceId(currentConfigurationIndex, 0);
		TypedArray configuration = getResources().obtainTypedArray(configurationId);

		if (configuration == null) {
			return;
		}

		// The toggles and lekVariant.setDay share the index, with 0 for Monday up to 6 for Sunday.
		for (int a = 0; a < dny.length; a++) {
			ToggleButton dynovyButton = dny[a];

			boolean enabled = configuration.getBoolean(a, false);
			dynovyButton.setChecked(enabled);
			lekVariant.setDay(enabled, a);
		}

		// The whole list is saved so the new days survive leaving the screen.
		ulozLeky(getApplicationContext(), leky, true);
	}

	/**
	 * Has no items of its own: getCount fixes the row count at 10 and getView builds each row by
	 * position. It inflates a fresh view every time and ignores convertView, so each redraw
	 * rebinds from the current lekVariant. Row positions must stay in step with the switch in
	 * onItemClickListener.
	 */
	public class MedicineAdapter extends ArrayAdapter<Integer> {

		View nameRow, remainingRow, beginningRow, depthRow, daysRow, remindRow, injectionRow, statisticsRow, timeRow;

		/**
		 * Taken from the enclosing activity when the adapter is created.
		 */
		LayoutInflater inflater = getLayoutInflater();

		public MedicineAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {

			View v;

			switch (position) {

				// Medication row. Only the second icon is shown, and a tap opens nastavNazev.
				case 0:
					v = inflater.inflate(R.layout.row_universal, parent, false);
					final TextView nameLabel = (TextView) v.findViewById(R.id.treatmentNameLabelText);
					final TextView nameText = (TextView) v.findViewById(R.id.treatmentNameText);
					ImageView icon1 = (ImageView) v.findViewById(R.id.imageView);
					ImageView icon2 = (ImageView) v.findViewById(R.id.imageView2);
					icon1.setVisibility(View.INVISIBLE);
					icon2.setVisibility(View.VISIBLE);
					nameLabel.setText(getString(R.string.text_medication));
					nameText.setText(lekVariant.getNazev());
					break;
				case 1:
					// Statistics row with an empty value. A tap opens MonthlyStatisticsActivity.
					v = inflater.inflate(R.layout.row_universal, parent, false);
					final TextView statisticsLabel = (TextView) v.findViewById(R.id.treatmentNameLabelText);
					final TextView statisticsText = (TextView) v.findViewById(R.id.treatmentNameText);
					statisticsLabel.setText(getString(R.string.text_statistics_capital));
					statisticsText.setText("");
					break;
				case 2:
					// Report row with an empty value. A tap opens ReportActivity.
					v = inflater.inflate(R.layout.row_universal, parent, false);
					final TextView reportLabel = (TextView) v.findViewById(R.id.treatmentNameLabelText);
					final TextView reportText = (TextView) v.findViewById(R.id.treatmentNameText);
					reportLabel.setText(getString(R.string.text_report));
					reportText.setText("");
					break;
				case 3:
					// Areas row with an empty value. A tap opens BodyActivity.
					v = inflater.inflate(R.layout.row_universal, parent, false);
					final TextView areasLabel = (TextView) v.findViewById(R.id.treatmentNameLabelText);
					final TextView areasText = (TextView) v.findViewById(R.id.treatmentNameText);
					areasLabel.setText(getString(R.string.text_areas));
					areasText.setText("");
					break;
				case 4:
					// Four seek bars, one per body area key: "ruce", "bricho", "hyzde" and
					// "stehna". The same keys must be used in setListeners, or a bar would show
					// one value and save another.
					v = inflater.inflate(R.layout.treatment_row_depth, parent, false);
					SeekBar ruceSeekBar = (SeekBar) v.findViewById(R.id.seekBarRuce);
					SeekBar bruchoSeekBar = (SeekBar) v.findViewById(R.id.seekBarBricho);
					SeekBar hyzdeSeekBar = (SeekBar) v.findViewById(R.id.seekBarHyzde);
					SeekBar stehnaSeekBar = (SeekBar) v.findViewById(R.id.seekBarStehna);
					final TextView ruceTextView = (TextView) v.findViewById(R.id.textViewRuce);
					final TextView bruchoTextView = (TextView) v.findViewById(R.id.textViewBricho);
					final TextView hyzdeTextView = (TextView) v.findViewById(R.id.textViewHyzde);
					final TextView stehnaTextView = (TextView) v.findViewById(R.id.textViewStehna);

					// The labels are set directly because the listeners are attached only after
					// setProgress, so the initial setProgress calls do not reach
					// onProgressChanged.
					setTextViewDepth(lekVariant.getDepth("ruce"), ruceTextView);
					setTextViewDepth(lekVariant.getDepth("bricho"), bruchoTextView);
					setTextViewDepth(lekVariant.getDepth("hyzde"), hyzdeTextView);
					setTextViewDepth(lekVariant.getDepth("stehna"), stehnaTextView);

					ruceSeekBar.setProgress(lekVariant.getDepth("ruce"));
					bruchoSeekBar.setProgress(lekVariant.getDepth("bricho"));
					hyzdeSeekBar.setProgress(lekVariant.getDepth("hyzde"));
					stehnaSeekBar.setProgress(lekVariant.getDepth("stehna"));

					setListeners(ruceSeekBar, bruchoSeekBar, hyzdeSeekBar, stehnaSeekBar, ruceTextView, bruchoTextView,
							hyzdeTextView, stehnaTextView);

					break;
				case 5:
					// Weekday row. Seven included switch layouts each hold a text label and a
					// toggle.
					v = inflater.inflate(R.layout.treatment_row_days, parent, false);

					View swMon = v.findViewById(R.id.swMon);
					View swTue = v.findViewById(R.id.swTue);
					View swWed = v.findViewById(R.id.swWed);
					View swThu = v.findViewById(R.id.swThu);
					View swFri = v.findViewById(R.id.swFri);
					View swSat = v.findViewById(R.id.swSat);
					View swSun = v.findViewById(R.id.swSun);

					TextView monText = (TextView) swMon.findViewById(R.id.switchText);
					TextView tueText = (TextView) swTue.findViewById(R.id.switchText);
					TextView wedText = (TextView) swWed.findViewById(R.id.switchText);
					TextView thuText = (TextView) swThu.findViewById(R.id.switchText);
					TextView friText = (TextView) swFri.findViewById(R.id.switchText);
					TextView satText = (TextView) swSat.findViewById(R.id.switchText);
					TextView sunText = (TextView) swSun.findViewById(R.id.switchText);

					final ImageButton previousButton = (ImageButton) v.findViewById(R.id.buttonPrevious);
					final ImageButton nextButton = (ImageButton) v.findViewById(R.id.buttonNext);

					monText.setText(getString(R.string.name_monday));
					tueText.setText(getString(R.string.name_tuesday));
					wedText.setText(getString(R.string.name_wednesday));
					thuText.setText(getString(R.string.name_thursday));
					friText.setText(getString(R.string.name_friday));
					satText.setText(getString(R.string.name_saturday));
					sunText.setText(getString(R.string.name_sunday));

					// Array index and tag give the weekday, with 0 for Monday and 6 for Sunday.
					// The same index is used by getDay, setDay and the configuration booleans.
					final ToggleButton[] dny = new ToggleButton[7];

					dny[0] = (ToggleButton) swMon.findViewById(R.id.toggle);
					dny[0].setTag("0");

					dny[1] = (ToggleButton) swTue.findViewById(R.id.toggle);
					dny[1].setTag("1");

					dny[2] = (ToggleButton) swWed.findViewById(R.id.toggle);
					dny[2].setTag("2");

					dny[3] = (ToggleButton) swThu.findViewById(R.id.toggle);
					dny[3].setTag("3");

					dny[4] = (ToggleButton) swFri.findViewById(R.id.toggle);
					dny[4].setTag("4");

					dny[5] = (ToggleButton) swSat.findViewById(R.id.toggle);
					dny[5].setTag("5");

					dny[6] = (ToggleButton) swSun.findViewById(R.id.toggle);
					dny[6].setTag("6");

					nextButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Wraps forward. Example with three configurations: index 2 becomes 3,
							// which equals the length, so it resets to 0.
							currentConfigurationIndex++;

							if (currentConfigurationIndex == medicineDaysConfiguration.length()) {
								currentConfigurationIndex = 0;
							}

							// The index is stored before the days are applied, so the choice is
							// kept even if the screen is left right away.
							getDefaultPreferences(LekActivity.this)
									.edit()
									.putInt(SETTINGS_COP_40_CONFIGURATION, currentConfigurationIndex)
									.apply();
							setEnabledDaysByConfiguration(dny);
						}

					});

					previousButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Wraps backward. Example: index 0 becomes -1 and is reset to
							// length-1, the last configuration.
							currentConfigurationIndex--;

							if (currentConfigurationIndex < 0) {
								currentConfigurationIndex = medicineDaysConfiguration.length() - 1;
							}

							getDefaultPreferences(LekActivity.this)
									.edit()
									.putInt(SETTINGS_COP_40_CONFIGURATION, currentConfigurationIndex)
									.apply();
							setEnabledDaysByConfiguration(dny);
						}

					});

					// When the variant name contains "20", the arrows are hidden. In both branches
					// the toggles show the stored days and are disabled, so days change only
					// through the arrow buttons.
					if (lekVariant.getNazev().contains("20")) {
						for (int a = 0; a < dny.length; a++) {
							ToggleButton dynovyButton = dny[a];
							dynovyButton.setChecked(lekVariant.getDay(a));
							dynovyButton.setEnabled(false);
						}
						previousButton.setVisibility(View.GONE);
						nextButton.setVisibility(View.GONE);
					} else {
						for (int a = 0; a < dny.length; a++) {
							ToggleButton dynovyButton = dny[a];
							dynovyButton.setChecked(lekVariant.getDay(a));
							dynovyButton.setEnabled(false);
						}
						previousButton.setVisibility(View.VISIBLE);
						nextButton.setVisibility(View.VISIBLE);
					}

					break;
				case 6:
					// Reminder switch. Turning it on also marks the variant active, while turning
					// it off leaves the active flag as it is.
					v = inflater.inflate(R.layout.treatment_row_remind, parent, false);
					ToggleButton toggle = (ToggleButton) v.findViewById(R.id.toggle);
					toggle.setChecked(lekVariant.isNotified());
					toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							lekVariant.setNotified(isChecked);

							if (isChecked) {
								lekVariant.setActive(true);
							}
							// The list redraws because the remaining-count row at position 7
							// changes its label with the active flag.
							adapter.notifyDataSetChanged();
							ulozLeky(getApplicationContext(), leky, true);
						}
					});

					break;
				case 7:
					v = inflater.inflate(R.layout.row_universal, parent, false);
					final TextView injectionsLabel = (TextView) v.findViewById(R.id.treatmentNameLabelText);
					final TextView injectionsText = (TextView) v.findViewById(R.id.treatmentNameText);

					// The label gets an extra line with the date from lek.getLastUzivaniDate only
					// while the variant is active.
					if (!lekVariant.getActive()) {
						injectionsLabel.setText(getString(R.string.text_injections_remain));
					} else {
						String lastUsageDate = lek.getLastUzivaniDate(lekVariant);
						injectionsLabel.setText(getString(R.string.text_injections_remain)
								+ System.getProperty("line.separator") + "(" +
								getString(R.string.text_injections_until) + " " + lastUsageDate + ")");
					}

					// The count comes from lek.getZbyva. A tap opens nastavZbyva to change it.
					injectionsText.setText(String.valueOf(lek.getZbyva(lekVariant)));
					break;
				case 8:
					v = inflater.inflate(R.layout.row_universal, parent, false);
					final TextView beginningLabel = (TextView) v.findViewById(R.id.treatmentNameLabelText);
					final TextView beginningDate = (TextView) v.findViewById(R.id.treatmentNameText);
					beginningLabel.setText(getString(R.string.text_begining));
					// Start date in the form returned by getDatumCZ. A tap opens nastavDatum.
					beginningDate.setText(lekVariant.getDatumCZ());
					break;
				case 9:
					v = inflater.inflate(R.layout.row_universal, parent, false);
					final TextView timeLabel = (TextView) v.findViewById(R.id.treatmentNameLabelText);
					final TextView timeText = (TextView) v.findViewById(R.id.treatmentNameText);
					timeLabel.setText(getString(R.string.text_time));
					// Shows only time slot 0. A tap opens nastavCas(0).
					timeText.setText(lekVariant.getCasCZ(0));
					break;
				default:
					// Never reached while getCount returns 10.
					v = null;
			}

			return v;

		}

		/**
		 * Each bar updates its label on every progress change while dragging. It writes the depth
		 * to lekVariant and saves only in onStopTrackingTouch, so one drag causes a single save.
		 */
		private void setListeners(
				SeekBar ruceSeekBar,
				SeekBar bruchoSeekBar,
				SeekBar hyzdeSeekBar,
				SeekBar stehnaSeekBar,
				final TextView ruceTextView,
				final TextView bruchoTextView,
				final TextView hyzdeTextView,
				final TextView stehnaTextView) {

			ruceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					lekVariant.setDepth("ruce", progress);
					ulozLeky(getApplicationContext(), leky, false);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					setTextViewDepth(progress, ruceTextView);
				}
			});

			bruchoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					lekVariant.setDepth("bricho", progress);
					ulozLeky(getApplicationContext(), leky, false);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					setTextViewDepth(progress, bruchoTextView);
				}
			});

			hyzdeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					lekVariant.setDepth("hyzde", progress);
					ulozLeky(getApplicationContext(), leky, false);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					setTextViewDepth(progress, hyzdeTextView);
				}
			});

			stehnaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int progress = seekBar.getProgress();
					lekVariant.setDepth("stehna", progress);
					ulozLeky(getApplicationContext(), leky, false);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					setTextViewDepth(progress, stehnaTextView);
				}
			});

		}

		// Depth shown to the user is the seek bar progress offset by 4 mm
		private void setTextViewDepth(int progress, TextView textView) {
			// Example: progress 0 shows "4 mm" and progress 6 shows "10 mm". The stored depth
			// stays the raw progress.
			textView.setText(String.valueOf(progress + 4) + " " + "mm");
		}

		@Override
		public int getCount() {
			// Fixed at ten rows, positions 0 to 9.
			return 10;
		}
	}

	// The picker may report the same selection twice, so only every other call is handled
	private DatePickerDialog.OnDateSetListener zacatekNastaven = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view,
									 int year,
									 int monthOfYear,
									 int dayOfMonth) {

			// Calls 0, 2, 4 and so on are applied and odd calls are ignored. nastavDatum resets the
			// counter for each dialog it opens.
			if (noOfTimesCalledDate % 2 == 0) {

				// Pads to a year-month-day string. monthOfYear is zero-based, so 2 becomes "03",
				// and day 7 becomes "07", giving "<year>-03-07".
				String yearString = Integer.toString(year);
				String monthString = Integer.toString(monthOfYear + 1);
				String dayString = Integer.toString(dayOfMonth);

				if (monthString.length() == 1) {
					monthString = "0" + monthString;
				}

				if (dayString.length() == 1) {
					dayString = "0" + dayString;
				}

				// The date is saved before the redraw so row 8 shows the stored value.
				lekVariant.setDatum(yearString + "-" + monthString + "-" + dayString);
				ulozLeky(getApplicationContext(), leky, true);
				adapter.notifyDataSetChanged();
			}
			noOfTimesCalledDate++;
		}
	};

	private TimePickerDialog.OnTimeSetListener casNastaven = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view,
									 int hourOfDay,
									 int minute) {
			// Same even/odd filtering as the date listener, with a separate counter that nastavCas
			// resets.
			if (noOfTimesCalledTime % 2 == 0) {

				// Builds a 24-hour "HH:mm" string. Example: hour 9 and minute 5 give "09:05".
				String hourOfDayString = Integer.toString(hourOfDay);
				String minuteString = Integer.toString(minute);

				if (hourOfDayString.length() == 1) {
					hourOfDayString = "0" + hourOfDayString;
				}
				if (minuteString.length() == 1) {
					minuteString = "0" + minuteString;
				}
				// Writes into the slot chosen by the last nastavCas call.
				lekVariant.setCas(poradiNastavovanehoCasu, hourOfDayString + ":" + minuteString);
				ulozLeky(getApplicationContext(), leky, true);
				adapter.notifyDataSetChanged();
			}
			noOfTimesCalledTime++;
		}
	};

	/**
	 * Time slot being edited, set by nastavCas before its dialog opens. Within this class only
	 * slot 0 is used.
	 */
	private int poradiNastavovanehoCasu;

	/**
	 * Call counters for the two picker listeners. nastavDatum and nastavCas each reset theirs
	 * before showing a dialog, so the first callback is always applied.
	 */
	private int noOfTimesCalledDate = 0, noOfTimesCalledTime = 0;

	/**
	 * Lists the names of the current medicine's variants in list order. Picking one clears the
	 * active and notified flags on every variant and then sets both on the chosen one. It also
	 * records the choice in the intent, lastUsedDrug and the preferences before saving and
	 * redrawing. Cancel only closes the dialog.
	 */
	void nastavNazev() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.ic_launcher);
		alert.setTitle(R.string.text_medicine);

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		for (final LekVariant variant : lek.variants) {
			arrayAdapter.add(variant.getNazev());
		}

		alert.setNegativeButton(R.string.button_cancel_2, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.setAdapter(arrayAdapter, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String strName = arrayAdapter.getItem(which);
				final AlertDialog.Builder builderInner = new AlertDialog.Builder(LekActivity.this);

				for (LekVariant variant : lek.getVariants()) {
					variant.setActive(false);
					variant.setNotified(false);
				}

				// which is the adapter position, and it equals the variant index because the
				// adapter was filled in the order of lek.variants.
				cisloVarianty = which;
				// onResume reads the extra again, so it must name the chosen variant.
				getIntent().putExtra(CISLO_VARIANTY, cisloVarianty);
				lekVariant = lek.variants.get(cisloVarianty);

				lekVariant.setActive(true);
				lekVariant.setNotified(true);

				lastUsedDrug = lekVariant.getNazev();
				saveSettings();
				ulozLeky(getApplicationContext(), leky, true);
				adapter.notifyDataSetChanged();
			}
		});
		alert.show();
	}

	private void saveSettings() {
		// commit writes synchronously, unlike the apply used for the configuration index.
		SharedPreferences.Editor editor = defaultSharedPreferences.edit();
		editor.putString(SETTINGS_LAST_DRUG, lastUsedDrug);
		editor.commit();
	}

	/**
	 * Edits the remaining count of lekVariant. On API 11 and later it uses a NumberPicker limited
	 * to 0 to 120 and starting at the current count. Older versions use a text field. In both, the
	 * new value is stored, saved and redrawn only on OK, and Cancel just logs.
	 */
	void nastavZbyva() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(countTitle);
		final NumberPicker np;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

			np = new NumberPicker(this);
			np.setMinValue(0);
			np.setMaxValue(120);
			np.setValue(lek.getZbyva(lekVariant));
			alert.setView(np);
			np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				}
			});

			alert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					lek.setZbyva(lekVariant, np.getValue());
					ulozLeky(getApplicationContext(), leky, true);
					adapter.notifyDataSetChanged();
				}
			});

			alert.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "False");
				}
			});

			alert.create().show();

		} else {

			// The current count is preselected so that typing replaces it.
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			input.setText(Integer.toString(lek.getZbyva(lekVariant)));
			input.selectAll();
			alert.setView(input);

			alert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The phone input type does not prevent characters such as "+" or "*", so empty
					// or non-numeric text leaves the count unchanged.
					try {
						lek.setZbyva(lekVariant, Integer.parseInt(input.getText().toString()));
					} catch (NumberFormatException e) {
						return;
					}
					ulozLeky(getApplicationContext(), leky, true);
					adapter.notifyDataSetChanged();
				}
			});

			alert.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "False");
				}
			});

			final AlertDialog dialog = alert.create();

			// When the field gets focus, the soft keyboard is forced visible for this dialog.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			dialog.show();

		}
	}

	/**
	 * Opens the picker at the stored start date from getDatumMillis. The counter is reset so that
	 * this dialog's first onDateSet call is applied.
	 */
	void nastavDatum() {
		Calendar calen = Calendar.getInstance();
		calen.setTimeInMillis(lekVariant.getDatumMillis());
		noOfTimesCalledDate = 0;

		DatePickerDialog dpd = new DatePickerDialog(this,
				zacatekNastaven,
				calen.get(Calendar.YEAR),
				calen.get(Calendar.MONTH),
				calen.get(Calendar.DAY_OF_MONTH));

		dpd.setTitle(dateTitle);
		dpd.show();
	}

	/**
	 * Expects the stored time of the slot as "hours:minutes" with two integer parts. Any other
	 * form makes parseInt or the array index throw. Only slot 0 gets a title.
	 */
	void nastavCas(int poradiNastavovanehoCasu) {

		String cas = lekVariant.getCas(poradiNastavovanehoCasu);

		final String split[] = cas.split(":");
		LekActivity.this.poradiNastavovanehoCasu = poradiNastavovanehoCasu;
		noOfTimesCalledTime = 0;

		TimePickerDialog tpd = new TimePickerDialog(this, casNastaven, Integer.parseInt(split[0]), Integer.parseInt(split[1]),
				true);
		tpd.setTitle(poradiNastavovanehoCasu == 0 ? time1Title : "");
		tpd.show();
	}

	void zobrazStatistiku() {

		// Passes the same medicine and variant indexes that this screen uses, plus a "came_from"
		// marker.
		Intent intent = new Intent(LekActivity.this, MonthlyStatisticsActivity.class);
		intent.putExtra(CISLO_LEKU, cisloLeku);
		intent.putExtra(CISLO_VARIANTY, cisloVarianty);
		intent.putExtra("came_from", "came_from_denik");
		startActivity(intent);
	}

	void nactiListView() {

		// The layout id passed here is not used for the rows, because getView inflates its own
		// layouts.
		adapter = new MedicineAdapter(this, R.layout.menu_row_group);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(onItemClickListener);

	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions 4, 5 and 6 do nothing on tap, because their seek bars and toggles handle
			// input inside the row.
			switch (position) {
				case 0:
					nastavNazev();
					break;
				case 1:
					zobrazStatistiku();
					break;
				case 2:
					showReportActivity();
					break;
				case 3:
					showBody();
					break;
				case 4:
					break;
				case 5:
					break;
				case 6:
					break;
				case 7:
					nastavZbyva();
					break;
				case 8:
					nastavDatum();
					break;
				case 9:
					nastavCas(0);
					break;
				default:
					break;
			}
		}
	};

	private void showBody() {
		Intent intent = new Intent(this, BodyActivity.class);
		intent.putExtra(INTENT_MANAGE_AREAS, true);
		startActivity(intent);
	}

	private void showReportActivity() {
		Intent reportActivityIntent = new Intent(this, ReportActivity.class);
		reportActivityIntent.putExtra(CISLO_LEKU, cisloLeku);
		reportActivityIntent.putExtra(CISLO_VARIANTY, cisloVarianty);
		startActivity(reportActivityIntent);
	}

	/**
	 * Sets the active flag from the switch, saves, and rebuilds the whole list with a new adapter
	 * instead of just notifying it.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			lekVariant.setActive(isChecked);
			ulozLeky(getApplicationContext(), leky, true);
			nactiListView();
		}

	};

}
