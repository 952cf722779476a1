/*
 * Reads the signed-in user's name from the graph host on the IntentService worker thread and saves
 * it in AppPreferences. Nothing happens without a current access token, and a failed request, an
 * unreadable body or a missing name leaves the stored name as it was.
 */
package talvizo.facebook.messenger.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;

import org.json.JSONObject;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.util.AppPreferences;

/**
 * Fetches the signed-in user's name (me, with the current access token) and stores it.
 */
public class TestMessageUrlService extends IntentService {

	public TestMessageUrlService() {
		super("TestMessageUrlService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// No signed-in user, so there is no token to send.
		if (token == null) return;
		// getGraphHost falls back to its default when no host is stored.
		HttpUrl url = HttpUrl.get(AppPreferences.INSTANCE.getGraphHost() + "/me").newBuilder()
			.addQueryParameter("access_token", token.getToken()).build();
		try (Response response = Utils.httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful()) return;
			// string() reads the whole body; optString gives "" when there is no name field.
			String name = new JSONObject(response.body().string()).optString("name");
			if (!name.isEmpty()) {
				AppPreferences.INSTANCE.setUserName(name);
			}
		} catch (Exception e) {
			// Any network or JSON error is logged and the stored name stays unchanged.
			Log.e("TestMessageUrlService", "user name not read: " + e);
		}
	}
}
