/*
 * Receives scheduled reminder broadcasts and turns each into an in-app action or a system
 * notification. The extras carry the text, title and request code and point to a drug entry, a
 * tip, a page or none of these. Alarms more than two hours late are cancelled and dropped.
 * Otherwise an intent for the matching screen is built; when BaseActivity reports a visible
 * instance, a drug reminder starts it at once and other kinds go through ukazAlert. If there is no
 * visible instance or that step throws, a notification opens the same intent.
 */
package com.ralvavan.rskompas;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Date;

public class TimeAlarm extends BroadcastReceiver {

	NotificationManager nm;
	/**
	 * Rebuilt on every broadcast before use.
	 */
	Intent resultIntent=null;

	private static final String NOTIFICATION_CHANNEL_ID = "rs_kompas_notification_channel_est";

	@Override
	public void onReceive(Context context, Intent intent) {
		String text = intent.getStringExtra("text");
		String title = intent.getStringExtra("title");
		// Serves as the request code for cancelling, for the notification's pending intent and as
		// the notification id, so a later alarm with the same code replaces the earlier
		// notification.
		int code = intent.getIntExtra("code", 0);
		int tip = intent.getIntExtra("tip", 0);
		int menu = intent.getIntExtra("menu",0);
		int lekID = intent.getIntExtra("lek_id", -1);
		int varID = intent.getIntExtra("variant_id", -1);
		int uzivaniID = intent.getIntExtra("uzivani_id", -1);
		long lekTime = intent.getLongExtra("lek_time", -1);
		// Scheduled time of the alarm; a missing extra gives 0, which always counts as late.
		long millis = intent.getLongExtra("time", 0);

		Date currDate = new Date();

		long currTime = currDate.getTime();

		Log.d("ALARM", "Current time: " + currTime + ", millis: " + millis);


		// A late alarm is cancelled without any notification. The stored alarm count stays, so
		// StartAlarm's next run still cancels every request code it scheduled.
		if (currTime > millis + 1000*60*60*2) { // tj. když se program pokusí o zobrazení nějakého alarmu po více než 2 hodinách od jeho času
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The cancel matches by request code and component only, since extras do not count
			// when pending intents are compared.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, code, new Intent(context,TimeAlarm.class),
					PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager.cancel(pendingIntent);

			return;
		}

		// Splits at the first newline. Example: "A\nB\nC" gives "A" as the content text and "BC"
		// as the subtext; text without a newline becomes the content text alone.
		int predel = text.indexOf("\n");

		String textNadpis = "";
		String textText = "";

		if (predel==-1)
			textNadpis = text;
		else {
			textNadpis = text.substring(0,predel).replace("\n", "");
			textText = text.substring(predel+1).replace("\n", "");
		}

		// The first match decides: a drug index of 0 or more, then a tip, then a menu page, else
		// the main screen.
		if (lekID > -1) {
			resultIntent = new Intent(context, StatistikaActivity.class);
			resultIntent.putExtra("cislo_stranky", menu);
			resultIntent.putExtra("cisloLeku", lekID);
			resultIntent.putExtra("cisloVarianty", varID);
			resultIntent.putExtra("text", text);
			resultIntent.putExtra("title",title);
			resultIntent.putExtra("uzivani_id", uzivaniID);
			resultIntent.putExtra("lek_time", lekTime);
			// The alarm time selects the month the statistics screen opens on.
			resultIntent.putExtra("monthOfUsageInMillis",millis);
		} else if (tip > 0) {
			resultIntent = new Intent(context, TipyActivity.class);
			resultIntent.putExtra("cislo_stranky", menu);
			resultIntent.putExtra("tip", tip);
		} else if (menu > 0) {
			resultIntent = new Intent(context, StrankaActivity.class);
			// StrankaActivity reads the page number as a long extra
			resultIntent.putExtra("cislo_stranky", (long) menu);
		} else {
			resultIntent = new Intent(context, MainActivity.class);
		}

		BaseActivity activity = BaseActivity.getInstance();

		boolean success = false;

		if (activity != null && BaseActivity.isActivityVisible()) {
			try {
				if (lekID > -1) {
					resultIntent.putExtra("notify", true);
					activity.startActivity(resultIntent);
					// A statistics screen already in front is finished, so only the newly started
					// one remains.
					if (activity instanceof StatistikaActivity) {
						activity.finish();
					}
				} else {
					resultIntent.putExtra("notify", false);
					activity.ukazAlert(title, text, resultIntent);
				}
				success = true;
			} catch (Exception e) {}
		}

		if (!success) {

			// The alarm's code is the request code, so each notification keeps its own extras;
			// FLAG_UPDATE_CURRENT only refreshes a repeat of the same alarm.
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// Adds the parent activities declared for TipyActivity below the target, so Back from
			// the notification's screen leads through them.
			stackBuilder.addParentStack(TipyActivity.class);
			resultIntent.putExtra("notify", true);
			stackBuilder.addNextIntent(resultIntent);

			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							code,
							PendingIntent.FLAG_UPDATE_CURRENT
					);

			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager == null)
                return;

            /* Create or update. */
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				int importance = NotificationManager.IMPORTANCE_DEFAULT; //Set the importance level

				// Creating the channel again with the same id on every alarm keeps a single
				// channel.
				NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Injection Notifications", importance);
				notificationChannel.setDescription(context.getString(R.string.app_name) + " notification channel");
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.RED);
				notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
				notificationChannel.enableVibration(true);
				notificationManager.createNotificationChannel(notificationChannel);
			}

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setDefaults(Notification.DEFAULT_ALL)
					.setContentText(textNadpis)
					.setSubText(textText)
					.setTicker(title + ": " + text);

			mBuilder.setContentIntent(resultPendingIntent);
			// The notification disappears once it is tapped.
			mBuilder.setAutoCancel(true);
			notificationManager.notify(code, mBuilder.build());
		}
	}

}
