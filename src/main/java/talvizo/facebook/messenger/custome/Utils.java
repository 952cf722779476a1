/*
 * Static helpers shared by the activities, the fragment and the services: the application context,
 * one OkHttp client, connectivity checks, user agent selection and notification building.
 * notificationBuilder creates the channel first on Android O and later, so every caller can post
 * right after building. showQuickBar uses it to post a fixed-id ongoing notification that opens
 * MainActivity.
 */
package talvizo.facebook.messenger.custome;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.webkit.WebView;

import okhttp3.OkHttpClient;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.activity.MainActivity;
import talvizo.facebook.messenger.util.AppPreferences;

public class Utils {
	/**
	 * Used both as the notification id and as the PendingIntent request code, so showing the quick
	 * bar again replaces the previous one.
	 */
	public static final int QUICK_BAR_ID = 1001;
	/**
	 * Null until FacebookLightApplication.onCreate sets it.
	 */
	public static Context applicationContext;
	/**
	 * One client for the whole app, so all requests share its connection pool and threads.
	 */
	public static final OkHttpClient httpClient = new OkHttpClient();

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	@SafeVarargs
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		// The thread pool lets tasks run side by side; plain execute() would queue them one after
		// another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static boolean isConnectToInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which reads as offline.
		return network != null && network.isConnected();
	}

	// Message pages get the message-tab user agent, every other page the WebView's default (null).
	public static void setUserAgent(String url, WebView view) {
		boolean messagePage = url != null && url.contains("facebook.com/messages");
		view.getSettings().setUserAgentString(messagePage ? AppPreferences.INSTANCE.getMessageTabUserAgent() : null);
	}

	/** A notification builder on the given channel, created first where channels exist. */
	public static NotificationCompat.Builder notificationBuilder(Context context, String channelId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel id also serves as its visible name; this runs on every build, with the
			// same id each time.
			manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
		}
		return new NotificationCompat.Builder(context, channelId);
	}

	// An ongoing notification whose tap opens MainActivity.
	public static void showQuickBar(Context context) {
		// FLAG_UPDATE_CURRENT keeps one PendingIntent for the request code and refreshes its
		// extras.
		PendingIntent open = PendingIntent.getActivity(context, QUICK_BAR_ID,
			new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = notificationBuilder(context, "quick_bar")
			.setSmallIcon(android.R.drawable.stat_notify_chat)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentIntent(open)
			.setOngoing(true);
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(QUICK_BAR_ID, builder.build());
	}
}
