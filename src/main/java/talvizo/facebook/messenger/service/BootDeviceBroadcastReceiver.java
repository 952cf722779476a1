/*
 * Schedules repeated runs of ReadRssService through AlarmManager. After a boot broadcast,
 * onReceive registers the alarm and shows the quick bar, and cancelAlarm removes it. setAlarm and
 * cancelAlarm build the same PendingIntent, with the same service intent and request code 1002,
 * which is how cancel finds the registered alarm.
 */
package talvizo.facebook.messenger.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.util.AppPreferences;

import java.util.Calendar;

public class BootDeviceBroadcastReceiver extends BroadcastReceiver {
	public static final int requestCode = 1002;
	public static AlarmManager alarmMgr = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Light", "receive boot complete");
		// Only the boot-completed action triggers scheduling; any other intent delivered here is
		// just logged.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			setAlarm(context);
			Utils.showQuickBar(context);
		}
	}

	public static void setAlarm(Context context) {
		if (alarmMgr == null) {
			alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
		}

		Intent intent = new Intent(context, ReadRssService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The first trigger is the current time, so the service runs almost at once and then
		// repeats inexactly at the AppPreferences sync interval. Registering again with an equal
		// PendingIntent replaces the earlier alarm.
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar
				.getInstance().getTimeInMillis(), AppPreferences.INSTANCE
				.getSyncInterval(), pendingIntent);
	}

	public static void cancelAlarm(Context context) {
		Intent intent = new Intent(context, ReadRssService.class);
		// This must match the intent and request code used in setAlarm, or cancel will not find
		// the scheduled alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context,
				requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmMgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
	}
}
