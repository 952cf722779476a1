/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking execute stays off
 * the main thread. The action doubles as the url path, host plus slash plus action, and user_id is
 * the only form field.
 */
package talvizo.facebook.messenger.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.util.AppPreferences;

/**
 * Registers the user with the notification host: create_lite_notification, or
 * update_upgrade_actions for an upgraded user. Only a 200 answer marks it done.
 */
public class LiteServerConnectionService extends IntentService {

	public LiteServerConnectionService() {
		super("LiteServerConnectionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		boolean createLiteNotification = "create_lite_notification".equals(action);
		// Any other action, or none, returns before a request is built.
		if (!createLiteNotification && !"update_upgrade_actions".equals(action)) return;
		try (Response response = Utils.httpClient.newCall(new Request.Builder()
			.url(AppPreferences.INSTANCE.getNotificationHost() + "/" + action)
			.post(new FormBody.Builder().add("user_id", AppPreferences.INSTANCE.getUserId()).build())
			.build()).execute()) {
			// Only exactly 200 counts; any other code, even another 2xx, leaves the stored flag as
			// it was.
			if (response.code() != 200) return;
			if (createLiteNotification) {
				AppPreferences.INSTANCE.setRegisterLiteNotificationSucceed(true);
			} else {
				AppPreferences.INSTANCE.setRegisterUpgradedUserSucceed(true);
			}
		} catch (Exception e) {
			// Errors are only logged; the flag is not touched.
			Log.e("LiteServerConnection", action + " failed: " + e);
		}
	}
}
