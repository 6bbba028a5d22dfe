/*
 * Shows the reminder times of one drug for one month as a list and marks each as taken, missed,
 * open or not yet active. onCreate reads the drug and variant indexes, the month and any
 * notification extras from the launching intent. onResume reloads the drugs, takes that drug's
 * entries for the month into listUzivani and builds a fresh adapter over them, then opens the
 * notified dose once. Row taps, location taps and the notification path all go through
 * showMedicine, which starts BodyActivity only inside the time window of isInApplicationTimeRange
 * unless a preview is requested. Notes edited in a row dialog are stored by passing the whole
 * loaded drug list to ulozLeky.
 */
package com.ralvavan.rskompas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.rskompas.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StatistikaActivity extends BaseActivity {

	public static final String REMINDER_USED = "used";
	public static final String REMINDER_NOT_USED = "not_used";
	/**
	 * Picks the month pattern by platform level: "LLLL" (the standalone month name) on newer
	 * systems and "MMMM" on FROYO and older.
	 */
	public static final String fmt = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) ? "MMMM" : "LLLL";
	private static final Locale locale = new Locale("et");
	/**
	 * Shared formatter for the heading, giving the month name in the "et" locale.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(fmt, locale);

	private BaseAdapter adapter;
	private Calendar cal;
	/**
	 * Month to show, taken from "monthOfUsageInMillis"; when the extra is missing it is 0, so cal
	 * and the heading fall on the epoch month.
	 */
	private long dateMillis;
	private ListView listView;
	private List<Lek> leky;
	private List<String> strDavkovani;
	/**
	 * Index into leky of the drug shown; -1 when the extra is missing, which onResume turns into
	 * an empty list.
	 */
	private int cisloLeku;
	private int cisloVarianty;
	private List<Uzivani> listUzivani;
	private int textColor;
	private int rowColor;
	private int inactiveRowColor;
	private int inactiveTextColor;
	/**
	 * Set only by the "notify" extra; it drives the one automatic opening of the dose in onResume.
	 */
	private boolean cameFromNotification = false;
	/**
	 * Set by "notify2"; on its own it only highlights the notified row and does not open the dose.
	 */
	private boolean cameFromNotificationSecond = false;
	private boolean notificationDoseShown = false;
	/**
	 * Reminder time from the notification; rows whose millis equal it are highlighted, and it is
	 * passed on as "lek_time".
	 */
	private long uzivaniNotificationTime;
	private int uzivaniID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lecba);

		// Fills the preferences field inherited from BaseActivity if it was not set yet.
		if (defaultSharedPreferences == null) {
			defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		String suffix = ": "+ getResources().getString(R.string.text_statistics);

		listView = (ListView)findViewById(R.id.list_view);
		listView.setBackgroundResource(R.color.row_color);

		Intent intent = getIntent();
		cisloLeku = intent.getIntExtra("cisloLeku", -1);
		cisloVarianty = intent.getIntExtra("cisloVarianty", -1);

		dateMillis = intent.getLongExtra("monthOfUsageInMillis", 0);

		cal = Calendar.getInstance();
		cal.setTimeInMillis(dateMillis);

		// Loaded here for the early setup and loaded again in every onResume.
		leky = nactiLeky(this);
		listView.setOnItemClickListener(itemClickListener);
		listView.setDivider(new ColorDrawable(Color.WHITE));
		listView.setDividerHeight(1);

		TextView text_nadpis = (TextView) findViewById(R.id.text_nadpis);
		String monthToShow = dateFormat.format(dateMillis);
		text_nadpis.setText(getString(R.string.text_statistics_capital) + " - " + monthToShow);

		final ImageView editImageView = (ImageView) findViewById(R.id.image_edit);
		editImageView.setVisibility(View.GONE);

		// "notify" takes precedence: with it both flags can be set, while "notify2" alone leaves
		// cameFromNotification false.
		if (intent.getBooleanExtra("notify", false)) {
			cameFromNotification = true;
			cameFromNotificationSecond = intent.getBooleanExtra("notify2", false);
			uzivaniID = intent.getIntExtra("uzivani_id", -1);
			uzivaniNotificationTime = intent.getLongExtra("lek_time", -1);
		} else if (intent.getBooleanExtra("notify2", false)) {
			cameFromNotificationSecond = intent.getBooleanExtra("notify2", false);
			uzivaniID = intent.getIntExtra("uzivani_id", -1);
			uzivaniNotificationTime = intent.getLongExtra("lek_time", -1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reloaded on each resume, so entries changed on the dose or camera screens opened from
		// here are shown on return.
		leky = nactiLeky(this);
		// An index outside the list, such as a missing extra or a deleted drug, shows an empty list.
		if (cisloLeku >= 0 && cisloLeku < leky.size())
			listUzivani = leky.get(cisloLeku).getUzivaniForMonthOfYear(cal);
		else
			listUzivani = new ArrayList<>();
		// getView reads rows from listUzivani by position, so the adapter and the field must stay
		// the same list.
		adapter = new MyCustomAdapter(this, R.layout.statistika_row, listUzivani);
		listView.setAdapter(adapter);
		// uzivaniID is used as a row index into listUzivani, the same index passed on as
		// "uzivani_id".
		// The dose opens once; later resumes, such as Back from the dose screen, leave the list.
		if(cameFromNotification && !notificationDoseShown) {
			notificationDoseShown = true;
			showMedicine(uzivaniID, false);
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {

		// After the default Back handling, the month calendar of the same drug and variant is
		// started and this screen is finished.
		super.onBackPressed();

		Intent calendarActivityIntent = new Intent(this, MonthlyStatisticsActivity.class);

		calendarActivityIntent.putExtra("cisloLeku", cisloLeku);
		calendarActivityIntent.putExtra("cisloVarianty", cisloVarianty);
		startActivity(calendarActivityIntent);

		finish();
	}

	/**
	 * The position is the row index in listUzivani and is passed on unchanged as the entry index.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d(BaseActivity.TAG, String.valueOf(position));
			showMedicine(position, false);
		}
	};

	/**
	 * Opens the dose screen for an untaken entry inside its time window; taken or out-of-window
	 * entries open only when previewPoint is true, as for a location tap. The row index goes out
	 * as "uzivani_id", together with the month, the preview flag and the notification time and
	 * flag.
	 */
	private void showMedicine(int position, boolean previewPoint) {
		if ((isInApplicationTimeRange(listUzivani.get(position).millis) && !listUzivani.get(position).uzito) || previewPoint) {
			Intent lecbaIntent = new Intent(this, BodyActivity.class);
			lecbaIntent.putExtra("cisloLeku", cisloLeku);
			lecbaIntent.putExtra("cisloVarianty", cisloVarianty);
			lecbaIntent.putExtra("uzivani_id", position);
			lecbaIntent.putExtra("monthOfUsageInMillis", cal.getTimeInMillis());
			lecbaIntent.putExtra("preview_point", previewPoint);
			lecbaIntent.putExtra("lek_time", uzivaniNotificationTime);
			lecbaIntent.putExtra("notify", cameFromNotification);
			startActivity(lecbaIntent);
		}
	}

	/**
	 * Both ends are inclusive. Example: for a reminder at 10:00 on one day, the window runs from
	 * 22:00 the day before until 10:00 two days later.
	 */
	private boolean isInApplicationTimeRange(long reminderMillis) {
		long now = new java.util.Date().getTime();
		long startTime = reminderMillis - (1000 * 3600 * 12); // millis - 12 hours -> meaning that you can use 12 hours before the realtime of the reminder
		long endTime = reminderMillis + 1000 * 60 * 60 * 24; // millis + 24 hours (in millis) -> meaning that you can use 24 hours after the realtime of the reminder

		return now >= startTime && now <= endTime;
	}

	private List<Uzivani> filterListUzivani(List<Uzivani> uzivaniReminders) {
		List<Uzivani> uzivaniEvents = new ArrayList<>();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		TimeUtils.SetTodayMaximum(yesterday);
		Long millis = yesterday.getTimeInMillis();
		for(Uzivani uzivaniReminder : uzivaniReminders) {
			if (uzivaniReminder.uzito && uzivaniReminder.millis <= millis) {
				uzivaniEvents.add(uzivaniReminder);
			} else if (uzivaniReminder.millis > millis) {
				uzivaniEvents.add(uzivaniReminder);
			}
		}
		return uzivaniEvents;
	}

	/**
	 * Builds every row anew from listUzivani by position and does not reuse convertView; button
	 * listeners find their entry through the view tag.
	 */
	public class MyCustomAdapter extends ArrayAdapter<Uzivani> {


		public MyCustomAdapter(Context context, int textViewResourceId, List<Uzivani> objects) {
			super(context, textViewResourceId, objects);

		}

		/**
		 * The tag is set only on rows of taken entries, so this dialog opens only for those. A
		 * stored text "null" counts as no note. On Ok the note is written to the tagged entry and
		 * the whole leky list is handed to ulozLeky.
		 */
		View.OnClickListener onNoteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Uzivani uzivani = (Uzivani)v.getTag();

				AlertDialog.Builder alert = new AlertDialog.Builder(StatistikaActivity.this);

				alert.setTitle(R.string.text_your_note);

				/* Set an EditText view to get user input */
				final EditText input = new EditText(StatistikaActivity.this);
				input.setMaxLines(6);

				if (uzivani.note != null && !uzivani.note.equalsIgnoreCase("null")) {
					input.setText(uzivani.note);
				}
				alert.setView(input);

				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString();
						uzivani.note = value;
						ulozLeky(getApplicationContext(), leky, false);
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

				alert.show();

			}
		};

		/**
		 * Finds the entry's row index again with indexOf on the tagged object and passes the
		 * reminder's own time as the month.
		 */
		View.OnClickListener onCameraClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uzivani uzivani = (Uzivani)v.getTag();
				Intent intent = new Intent(StatistikaActivity.this, CameraActivity.class);
				intent.putExtra("cisloLeku",cisloLeku);
				int position = listUzivani.indexOf(uzivani);
				intent.putExtra("uzivani_id",position);
				intent.putExtra("monthOfUsageInMillis", uzivani.millis);
				startActivity(intent);
			}
		};

		/**
		 * Row time in the form day.month.year, hour:minutes, with 24-hour time and no leading
		 * zeros on day, month or hour.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("d.M.yyyy, H:mm");

		LayoutInflater inflater = getLayoutInflater();

		/**
		 * Taken once when the adapter is built, that is on each resume; every row compares against
		 * this moment.
		 */
		Date currDate = new Date();

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View mView = inflater.inflate(R.layout.statistika_row, parent, false);
			
			Uzivani uzivani = listUzivani.get(position);

			TextView textView = ((TextView) mView.findViewById(R.id.text));
			final ImageView imageView = ((ImageView) mView.findViewById(R.id.image));
			final TextView offsetView = ((TextView) mView.findViewById(R.id.timeOffsetView));
			final TextView address_view = ((TextView) mView.findViewById(R.id.locationView));

			ImageButton cameraImageButton = ((ImageButton) mView.findViewById(R.id.cameraImageButton));
			ImageButton noteImageButton = ((ImageButton) mView.findViewById(R.id.noteImageButton));
			final TextView photo_count_view = (TextView)mView.findViewById(R.id.photo_count_view);

			// A location shows only when it is non-empty and not the text "null"; tapping it opens
			// the entry as a preview whatever its state.
			if (uzivani.location!=null && !uzivani.location.equalsIgnoreCase("null") && uzivani.location.length() != 0) {
				address_view.setText(uzivani.location);
				address_view.setVisibility(View.VISIBLE);
				address_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMedicine(position, true);
					}
				});
			} else {
				address_view.setOnClickListener(null);
			}

			if (uzivani.offset != 0) {

				String offset_string = uzivani.getOffsetFormated();
				// The minus sign is added here for negative offsets.
				if (uzivani.offset < 0) {
					offset_string = "-" + offset_string;
				}

				// Offsets beyond two hours either way (7,200,000 ms) are shown in red; for example
				// an offset of three hours late is red, one of ninety minutes is not.
				if (uzivani.offset > 2*1000*60*60 || uzivani.offset < -2*1000*60*60) {
					offsetView.setTextColor(getResources().getColor(R.color.holo_red_dark));
				}

				offsetView.setText(offset_string);
				offsetView.setVisibility(View.VISIBLE);
			} else {
				offsetView.setVisibility(View.INVISIBLE);
			}

			// With photos, the count is shown and the camera icon changes; without, the layout's
			// defaults stay.
			if (uzivani.photos.size() > 0) {
				photo_count_view.setText(String.valueOf(uzivani.photos.size()));
				photo_count_view.setVisibility(View.VISIBLE);
				cameraImageButton.setImageResource(R.drawable.ic_action_camera);
			}

			if (!uzivani.note.equalsIgnoreCase("")) {
				noteImageButton.setImageResource(R.drawable.ic_action_chat);
			}

			Date date = new Date(uzivani.millis);
			textView.setText(dateFormat.format(date));

			LinearLayout layout_pozadi = (LinearLayout)mView.findViewById(R.id.layout_pozadi);

			// A taken entry gets the tick, and only taken entries get working note and camera
			// buttons.
			if (uzivani.uzito) {
				imageView.setImageResource(R.drawable.fajfka);
				noteImageButton.setTag(uzivani);
				noteImageButton.setOnClickListener(onNoteClickListener);
				cameraImageButton.setTag(uzivani);
				cameraImageButton.setOnClickListener(onCameraClickListener);
			}

			// More than 12 hours ahead the row is inactive. Inside the window an untaken row gets
			// a white background; past the window an untaken row gets the cross. Example: a
			// reminder 30 hours ago that was not taken shows the cross.
			if (currDate.getTime() < date.getTime() - 1000 * 3600 * 12) {
                textView.setTextColor(getResources().getColor(R.color.inactive_text_color));
				layout_pozadi.setBackgroundResource(R.color.inactive_row_color);
			} else  {
				if (isInApplicationTimeRange(date.getTime())) {
					if (!uzivani.uzito) {
						layout_pozadi.setBackgroundColor(Color.WHITE);
					} else {
						textView.setTextColor(getResources().getColor(R.color.text_color));
					}
				} else {
                    textView.setTextColor(getResources().getColor(R.color.text_color));
					if (!uzivani.uzito) {
						imageView.setImageResource(R.drawable.krizek);
					}
				}
			}

			// Highlights the row whose time equals the notified reminder time, on top of the
			// colours set above.
			if (cameFromNotification || cameFromNotificationSecond) {
				if (uzivaniNotificationTime == uzivani.millis) {
					layout_pozadi.setBackgroundColor(Color.parseColor("#B5D6AB"));
				}
			}

			return mView;
		}
	}
}
