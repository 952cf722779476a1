/*
 * Hosts one WebViewFragment showing the mobile site, and uses the options menu to switch it
 * between four section URLs. onCreate takes the first URL from the launching intent, adds the
 * fragment once or finds the restored one, and watches layout changes to keep the shared keyboard
 * flag current. The static section flags and the shared counts decide which menu item is checked
 * and which titles carry a count. Back and the up arrow step through the web view's history before
 * they leave the activity.
 */
package talvizo.facebook.messenger.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.fragment.WebViewFragment;
import talvizo.facebook.messenger.service.BootDeviceBroadcastReceiver;

public class MainActivity extends AppCompatActivity {
	public static final String NEWS_FEED_URL = "https://m.facebook.com/home.php?_rdr";
	public static final String FRIEND_REQUESTS_URL = "https://m.facebook.com/friends/center/requests/";
	public static final String MESSAGES_URL = "https://m.facebook.com/messages?stype=lo&refid=7&_rdr";
	public static final String NOTIFICATIONS_URL = "https://m.facebook.com/notifications.php";

	/**
	 * Read by onCreateOptionsMenu to choose the checked item; when none of the three section flags
	 * is set, News feed is checked.
	 */
	public static boolean isOnMessageSections = false;
	public static boolean isOnFriendsRequestSections = false;
	public static boolean isOnNotificationSections = false;
	public static boolean isOnMessageScreen = false;
	public static String currentChatLink;

	WebViewFragment webViewFragment;
	View newsfeedButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		newsfeedButton = findViewById(R.id.newsfeed_fab);
		newsfeedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Scrolls the current page back to its top without reloading it.
				webViewFragment.webView.scrollTo(0, 0);
			}
		});
		final View root = findViewById(android.R.id.content);
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The keyboard shows when it hides more than a quarter of the root view.
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				int height = root.getRootView().getHeight();
				// Example: root height 2000 and visible bottom 1400 give 600 hidden pixels, more
				// than 500, so the flag becomes true.
				FacebookLightApplication.isKeyboardShowing = height - visible.bottom > height / 4;
			}
		});

		Intent intent = getIntent();
		String url = NEWS_FEED_URL;
		if ("from_notification".equals(intent.getAction())) {
			// ReadRssService builds this action and extra, so a tapped notification opens its own
			// link in place of the news feed.
			url = intent.getStringExtra("url_from_notification");
		} else if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
			// A shared text still opens the news feed; the text travels to the fragment as
			// EXTRA_TEXT, and is null for other launches.
			FacebookLightApplication.isSharing = true;
		}
		// After a recreation the fragment manager has already restored the fragment, so adding a
		// new one here would stack a second web view.
		if (savedInstanceState == null) {
			webViewFragment = WebViewFragment.newInstance(url, intent.getStringExtra(Intent.EXTRA_TEXT));
			// commitNow runs the transaction at once, so the fragment is in the manager before
			// onCreate returns.
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, webViewFragment).commitNow();
		} else {
			webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
		BootDeviceBroadcastReceiver.setAlarm(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stays true only between onResume and onPause.
		FacebookLightApplication.mainActivityIsRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		FacebookLightApplication.mainActivityIsRunning = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addSection(menu, R.string.news_feed, 0, !isOnMessageSections && !isOnFriendsRequestSections && !isOnNotificationSections);
		addSection(menu, R.string.friend_requests, 0, isOnFriendsRequestSections);
		addSection(menu, R.string.messages, FacebookLightApplication.messageCount, isOnMessageSections);
		addSection(menu, R.string.notifications, FacebookLightApplication.notificationCount, isOnNotificationSections);
		return true;
	}

	private void addSection(Menu menu, int titleId, int count, boolean current) {
		// A count of 3 on Messages gives the title followed by " (3)"; a count of 0 leaves the
		// title bare.
		String title = getString(titleId) + (count > 0 ? " (" + count + ")" : "");
		// The string resource id doubles as the item id, which is why onOptionsItemSelected
		// switches on R.string values.
		menu.add(Menu.NONE, titleId, Menu.NONE, title).setCheckable(true).setChecked(current);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow shares the back behaviour, so it walks the web history first.
				onBackPressed();
				return true;
			case R.string.news_feed:
				webViewFragment.loadUrl(NEWS_FEED_URL);
				return true;
			case R.string.friend_requests:
				webViewFragment.loadUrl(FRIEND_REQUESTS_URL);
				return true;
			case R.string.messages:
				webViewFragment.loadUrl(MESSAGES_URL);
				return true;
			case R.string.notifications:
				webViewFragment.loadUrl(NOTIFICATIONS_URL);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Leaves the activity only once the web view has no earlier page.
		if (webViewFragment.webView.canGoBack()) {
			webViewFragment.webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	// The up arrow shows while the page can go back.
	public void setUpNavigationButton() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(webViewFragment.webView.canGoBack());
	}

	public void hideNewsfeedFAB(boolean hide) {
		// GONE rather than INVISIBLE, so the hidden button takes no layout space.
		newsfeedButton.setVisibility(hide ? View.GONE : View.VISIBLE);
	}
}
