/*
 * Holds process-wide state: the group names for posted notifications, flags that activities and
 * the web view set and read, and the unread message and notification counts. onCreate stores the
 * application in Utils.applicationContext, so the static helpers here, in Utils and in
 * AppPreferences work from any component. The two cancel methods remove only the active
 * notifications whose group matches, and do nothing below Android M, where getActiveNotifications
 * is not available.
 */
package talvizo.facebook.messenger;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import talvizo.facebook.messenger.custome.Utils;

public class FacebookLightApplication extends Application {
	public static final String MESSAGES_GROUP = "messages";
	public static final String NOTIFICATIONS_GROUP = "notifications";

	public static boolean isDebugging = false;
	public static boolean isKeyboardShowing = false;
	public static boolean isChatScreenOpening = false;
	public static boolean isSamsung22Device = false;
	public static boolean isSharing = false;
	public static boolean mainActivityIsRunning = false;
	/**
	 * ReadRssService sets this to the number of distinct message ids in the feed, and the
	 * fragment's onCounts sets it from the page counter; MainActivity adds it to the Messages menu
	 * title.
	 */
	public static int messageCount = 0;
	public static int notificationCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any other code of the process runs, because Utils and AppPreferences read
		// this context statically.
		Utils.applicationContext = this;
		// True only for Samsung devices on API 22; calling equalsIgnoreCase on the literal keeps a
		// null MANUFACTURER from throwing.
		isSamsung22Device = "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT == 22;
	}

	public static void cancelAllMessagesNotifications() {
		cancelNotifications(MESSAGES_GROUP);
	}

	public static void cancelAllNotifNotifications() {
		cancelNotifications(NOTIFICATIONS_GROUP);
	}

	// ReadRssService posts each feed item in the group of its kind.
	private static void cancelNotifications(String group) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
		NotificationManager manager = (NotificationManager) Utils.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			if (group.equals(NotificationCompat.getGroup(posted.getNotification()))) {
				// Cancels by tag and id together, because a notification posted with a tag is not
				// matched by its id alone.
				manager.cancel(posted.getTag(), posted.getId());
			}
		}
	}
}
