/*
 * Parsing finishes, and the response is closed, before any notification is posted. So a feed that
 * breaks midway posts nothing and leaves the counters as they were. Items are kept as title and
 * link pairs. Each link's id serves both as the notification id and as the PendingIntent request
 * code, so items sharing an id collapse into one notification and the last one wins. The counters
 * end up holding the number of distinct ids per group, not the number of items.
 */
package talvizo.facebook.messenger.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.activity.MainActivity;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.util.AppPreferences;

/**
 * Reads the user's RSS feed from the notification host and posts each item as a notification
 * under the id that PageWebViewClient cancels: the link up to the first '&', hashCode.
 */
public class ReadRssService extends IntentService {

	public ReadRssService() {
		super("ReadRssService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		List<String[]> items = new ArrayList<>();
		try {
			// With no host stored, the url text starts with null and HttpUrl.get throws, which the
			// catch below logs.
			HttpUrl url = HttpUrl.get(AppPreferences.INSTANCE.getNotificationHost() + "/rss").newBuilder()
				.addQueryParameter("user_id", AppPreferences.INSTANCE.getUserId()).build();
			try (Response response = Utils.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
				if (!response.isSuccessful()) return;
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(response.body().charStream());
				// Null outside an item, so the channel's own title and link tags are skipped.
				String[] item = null; // title, link
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
						item = new String[2];
					} else if (event == XmlPullParser.START_TAG && item != null && "title".equals(parser.getName())) {
						item[0] = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && item != null && "link".equals(parser.getName())) {
						// Trimmed because whitespace around the link would change the id hashed
						// from it.
						item[1] = parser.nextText().trim();
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
						// This return leaves the whole method: items gathered so far are dropped
						// and no notification is posted.
						if (item[1] == null) return; // an item without a link: a broken feed
						items.add(item);
						item = null;
					}
				}
			}
		} catch (Exception e) {
			Log.e("ReadRssService", "feed not read: " + e);
			return;
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Set<Integer> messageIds = new HashSet<>();
		Set<Integer> notificationIds = new HashSet<>();
		for (String[] item : items) {
			// A link ending /messages/read/?tid=1&refid=1 is hashed only up to ?tid=1, so two
			// items that differ only after the first & share one id; a link with no & is hashed
			// whole.
			int id = item[1].split("&")[0].hashCode();
			boolean message = item[1].contains("/messages");
			(message ? messageIds : notificationIds).add(id);
			String group = message ? FacebookLightApplication.MESSAGES_GROUP : FacebookLightApplication.NOTIFICATIONS_GROUP;
			Intent open = new Intent(this, MainActivity.class).setAction("from_notification")
				.putExtra("url_from_notification", item[1]);
			// FLAG_UPDATE_CURRENT with the id as request code keeps one PendingIntent per id and
			// refreshes its url extra when the id repeats.
			manager.notify(id, Utils.notificationBuilder(this, group)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(item[0])
				.setGroup(group)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
		}
		// Three items whose links give one message id and one other id set both counts to 1.
		FacebookLightApplication.messageCount = messageIds.size();
		FacebookLightApplication.notificationCount = notificationIds.size();
	}
}
