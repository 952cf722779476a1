/*
 * Every getter and setter fetches the default SharedPreferences of Utils.applicationContext
 * afresh, so that context must be set before the first call. Writes use apply, which updates the
 * in-memory values at once and saves to disk in the background. A missing key yields the default
 * given in each getter. The tests also write these key strings directly, so the two must stay in
 * step.
 */
package talvizo.facebook.messenger.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import talvizo.facebook.messenger.custome.Utils;

import java.util.Calendar;

/**
 * An enum with one constant gives a single instance, created once by the JVM.
 */
public enum AppPreferences {
	INSTANCE;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Utils.applicationContext);
	}

	private void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	private void put(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public boolean isThisTheFirstTime() {
		// Defaults to true, so a fresh install counts as a first run until setPassedTheFirstTime
		// stores false.
		return prefs().getBoolean("first_time", true);
	}

	public void setPassedTheFirstTime() {
		put("first_time", false);
	}

	public void setBackTheFirstTime() {
		put("first_time", true);
	}

	public void setWhenFirstTime(long time) {
		prefs().edit().putLong("when_first_time", time).apply();
	}

	public boolean isShowedTutorial() {
		return prefs().getBoolean("showed_tutorial", false);
	}

	public void setShowedTutorial(boolean showed) {
		put("showed_tutorial", showed);
	}

	public String getUserId() {
		// Null until a user id has been stored; the same holds for the user name and the
		// notification host below.
		return prefs().getString("user_id", null);
	}

	public void setUserId(String userId) {
		put("user_id", userId);
	}

	public String getUserName() {
		return prefs().getString("user_name", null);
	}

	public void setUserName(String userName) {
		put("user_name", userName);
	}

	public String getNotificationHost() {
		return prefs().getString("notification_host", null);
	}

	public void setNotificationHost(String host) {
		put("notification_host", host);
	}

	public String getGraphHost() {
		// The default has no trailing slash; BackgroundTest strips the slash from the value it
		// stores under this key.
		return prefs().getString("graph_host", "https://graph.facebook.com");
	}

	public boolean isDownloadRemoteCssSuccess() {
		return prefs().getBoolean("download_css_success", false);
	}

	public void setDownloadRemoteCssSuccess(boolean success) {
		// One editor applies the flag and the time together; on false, the earlier download time
		// is kept.
		SharedPreferences.Editor editor = prefs().edit().putBoolean("download_css_success", success);
		if (success) {
			editor.putLong("last_time_download_css", Calendar.getInstance().getTimeInMillis());
		}
		editor.apply();
	}

	public long getLastTimeDownloadCss() {
		// 0 means no successful download has been recorded.
		return prefs().getLong("last_time_download_css", 0L);
	}

	public boolean isRegisterLiteNotificationSucceed() {
		return prefs().getBoolean("register_lite_notification_succeed", false);
	}

	public void setRegisterLiteNotificationSucceed(boolean succeed) {
		put("register_lite_notification_succeed", succeed);
	}

	public boolean isRegisterUpgradedUserSucceed() {
		return prefs().getBoolean("register_upgraded_user_succeed", false);
	}

	public void setRegisterUpgradedUserSucceed(boolean succeed) {
		put("register_upgraded_user_succeed", succeed);
	}

	// A purchase state: nothing in the app sets it.
	public boolean isUpgraded() {
		return prefs().getBoolean("upgraded", false);
	}

	public int getPageFinishedTimes() {
		return prefs().getInt("page_finished_times", 0);
	}

	public void increasePageFinishedTimes() {
		// Reads the stored count, 0 when absent, and stores it plus one, so the first call stores
		// 1.
		prefs().edit().putInt("page_finished_times", getPageFinishedTimes() + 1).apply();
	}

	public boolean isEnableLoadImage() {
		return prefs().getBoolean("load_images", true);
	}

	public boolean isOpenLinkInBrowser() {
		return prefs().getBoolean("open_links_in_browser", false);
	}

	public String getMessageTabUserAgent() {
		return prefs().getString("message_tab_user_agent",
			"Mozilla/5.0 (Linux; Android 4.4.2; Nexus 5 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
	}

	// milliseconds between two reads of the notification feed
	public long getSyncInterval() {
		// 15 * 60 * 1000 = 900000 ms, fifteen minutes, used when no interval has been stored.
		return prefs().getLong("sync_interval", 15 * 60 * 1000L);
	}
}
