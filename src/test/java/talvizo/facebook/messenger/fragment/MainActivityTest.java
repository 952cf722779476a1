/*
 * Drives the main screen and its web view fragment through three routes: the page client's
 * callbacks, the JavaScript bridge named adv and the options menu. Each test checks what a step
 * loads, starts, shows or counts. setUp launches the activity and caches the fragment, the shadow
 * of its web view and the page client read from that shadow. start can be called again within a
 * test to relaunch with another intent, which replaces all four fields. Static fields on the
 * application and receiver classes are shared across tests, and most checks read the last URL
 * loaded or the last script evaluated.
 */
package talvizo.facebook.messenger.fragment;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.activity.MainActivity;
import talvizo.facebook.messenger.activity.PhotoViewerActivity;
import talvizo.facebook.messenger.activity.TutorialActivity;
import talvizo.facebook.messenger.custome.AdvancedWebView;
import talvizo.facebook.messenger.service.BootDeviceBroadcastReceiver;
import talvizo.facebook.messenger.service.ReadRssService;
import talvizo.facebook.messenger.util.AppPreferences;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The messages page that the messenger install link is sent to.
     */
    private static final String MESSAGES = "https://m.facebook.com/messages?stype=lo&refid=7&_rdr";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebViewFragment fragment;
    private ShadowWebView web;
    private PageWebViewClient client;

    @Before
    public void setUp() {
        // Static state outlives a test, so the alarm manager is cleared to let each start schedule
        // its alarm again, and sharing mode is turned off.
        BootDeviceBroadcastReceiver.alarmMgr = null;
        FacebookLightApplication.isSharing = false;
        start(new Intent());
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The fragment is looked up in its container after setup, when its views and client exist.
        fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        web = shadowOf(fragment.webView);
        // The page client is read back from the shadow, so its callbacks can be called directly
        // without real page loads.
        client = (PageWebViewClient) web.getWebViewClient();
    }

    private WebViewFragment.AdvInterface adv() {
        // The bridge object registered under the name adv, as page scripts see it.
        return (WebViewFragment.AdvInterface) web.getJavascriptInterface("adv");
    }

    private static void idle() {
        // Runs main-thread tasks due within the next second, for steps that post delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Menu menu() {
        // Each call builds a new menu, so titles and checked states reflect the state at that
        // moment.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void hostsTheNewsFeedOrTheNotificationUrl() {
        // A plain start loads the news feed with JavaScript and the bridge enabled and schedules
        // one alarm.
        assertEquals(MainActivity.NEWS_FEED_URL, web.getLastLoadedUrl());
        assertTrue(fragment.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(adv());
        assertEquals(1, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertTrue(FacebookLightApplication.mainActivityIsRunning);
        // The running flag follows the lifecycle: it is set once the screen resumes and cleared on
        // pause.
        controller.pause();
        assertFalse(FacebookLightApplication.mainActivityIsRunning);

        // An intent with the notification action loads the URL it carries instead of the news
        // feed.
        start(new Intent("from_notification").putExtra("url_from_notification", "https://m.facebook.com/story.php?id=1"));
        assertEquals("https://m.facebook.com/story.php?id=1", web.getLastLoadedUrl());
    }

    @Test
    public void sectionsFollowThePageAndTheMenu() {
        // With a count of 3, the messages item is titled with that count in brackets when the menu
        // is built.
        FacebookLightApplication.messageCount = 3;
        // Starting a message thread marks both the message sections and the message screen, hides
        // the news feed button and checks the messages item.
        client.onPageStarted(fragment.webView, "https://m.facebook.com/messages/read/?tid=1", null);
        assertTrue(MainActivity.isOnMessageSections && MainActivity.isOnMessageScreen);
        assertEquals(View.GONE, activity.findViewById(R.id.newsfeed_fab).getVisibility());
        assertTrue(menu().findItem(R.string.messages).isChecked());
        assertEquals("Messages (3)", menu().findItem(R.string.messages).getTitle().toString());

        activity.onOptionsItemSelected(menu().findItem(R.string.friend_requests));
        assertEquals(MainActivity.FRIEND_REQUESTS_URL, web.getLastLoadedUrl());

        // Pretends there is history so the up arrow appears. The home item and the back key then
        // each go back once, two calls in all.
        web.setCanGoBack(true);
        client.onPageStarted(fragment.webView, MainActivity.NEWS_FEED_URL, null);
        assertFalse(MainActivity.isOnMessageSections);
        assertTrue(menu().findItem(R.string.news_feed).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.newsfeed_fab).getVisibility());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
    }

    @Test
    public void finishedPageGetsTheStylesheetAndAnAd() {
        // With no user name set, the stylesheet script put into the page carries the user id as
        // its content.
        AppPreferences.INSTANCE.setUserId("42");
        client.onPageFinished(fragment.webView, "https://m.facebook.com/profile.php");
        assertTrue(web.getLastLoadedUrl().contains("#header") && web.getLastLoadedUrl().contains("content:\"42\""));
        // The apostrophe in the name is written as a CSS hex escape, with its backslash doubled
        // for the script string.
        AppPreferences.INSTANCE.setUserName("Ann O'Neil");
        // The start and finish pair is repeated so that the script is injected again, now with the
        // name.
        client.onPageStarted(fragment.webView, "https://m.facebook.com/profile.php", null);
        client.onPageFinished(fragment.webView, "https://m.facebook.com/profile.php");
        assertTrue(web.getLastLoadedUrl().contains("content:\"Ann O\\\\27 Neil\""));

        // A finished page leaves an interstitial ad loaded.
        assertTrue(fragment.mInterstitialAd.isLoaded());
        // With the stored page counter set to 33, the next news feed start shows a dialog after a
        // short delay, and the ad no longer reports itself as loaded.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("page_finished_times", 33).commit();
        client.onPageStarted(fragment.webView, MainActivity.NEWS_FEED_URL, null);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(fragment.mInterstitialAd.isLoaded());
    }

    @Test
    public void linksAreRouted() {
        // Returning false lets the web view load ordinary pages of the site itself.
        assertFalse(client.shouldOverrideUrlLoading(fragment.webView, "https://m.facebook.com/groups/1"));

        // The messenger install link is caught and replaced by the messages page, which loads with
        // the message user agent.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, "https://m.facebook.com/messenger/install/?x"));
        assertEquals(MESSAGES, web.getLastLoadedUrl());
        assertEquals(AppPreferences.INSTANCE.getMessageTabUserAgent(), fragment.webView.getSettings().getUserAgentString());

        // A link on the desktop host is rewritten to the mobile host and loads with the normal
        // agent again.
        client.shouldOverrideUrlLoading(fragment.webView, "https://www.facebook.com/zuck");
        assertEquals("https://m.facebook.com/zuck", web.getLastLoadedUrl());
        assertNotEquals(AppPreferences.INSTANCE.getMessageTabUserAgent(), fragment.webView.getSettings().getUserAgentString());

        // Off-site links open in a custom tab tinted with the primary colour and given an exit
        // animation.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, "https://example.com/a"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/a", tab.getDataString());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertNotNull(tab.getBundleExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE"));

        // With the browser preference on, the link goes out as a plain view intent without the tab
        // extras.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("open_links_in_browser", true).commit();
        client.shouldOverrideUrlLoading(fragment.webView, "https://example.com/b");
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("android.support.customtabs.extra.TOOLBAR_COLOR"));

        // A login page after the first run sends the user back to the tutorial, sets the
        // first-time flag again and finishes this screen.
        AppPreferences.INSTANCE.setPassedTheFirstTime();
        client.shouldOverrideUrlLoading(fragment.webView, "https://m.facebook.com/login.php?next=1");
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPreferences.INSTANCE.isThisTheFirstTime() && activity.isFinishing());
    }

    @Test
    public void loadErrorReloadsOrShowsTheErrorPage() {
        fragment.mRefreshLayout.setRefreshing(true);
        // Error -2 is a host lookup failure. While a network is available, the client reloads once
        // and stops the refresh spinner.
        client.onReceivedError(fragment.webView, -2, "lookup", "https://m.facebook.com/");
        assertEquals(1, web.getReloadInvocations());
        assertFalse(fragment.mRefreshLayout.isRefreshing());
        // Every method of this request answers false, so it does not count as a main-frame request
        // and causes no reload.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> false);
        client.onReceivedError(fragment.webView, image, null);
        assertEquals(1, web.getReloadInvocations());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same error loads the bundled error page instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onReceivedError(fragment.webView, -2, "lookup", "https://m.facebook.com/");
        assertEquals("file:///android_asset/error.html", web.getLastLoadedUrl());
    }

    @Test
    public void countsFollowThePagesAndTheNotificationsGo() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String thread = "https://m.facebook.com/messages/read/?tid=9&refid=1";
        // A message notification's id is the hash code of its thread link cut at the first
        // ampersand. Loading that thread therefore cancels this notification and leaves the other.
        manager.notify(thread.split("&")[0].hashCode(), new Notification.Builder(activity).setGroup("messages").build());
        manager.notify(7, new Notification.Builder(activity).setGroup("notifications").build());
        // Loading a thread also asks the page for the chat status through the bridge.
        client.onLoadResource(fragment.webView, thread);
        assertEquals(1, manager.getActiveNotifications().length);
        assertTrue(web.getLastEvaluatedJavascript().contains("adv.onChatStatus"));

        FacebookLightApplication.notificationCount = 4;
        // Finishing the notifications page resets its count and cancels the remaining
        // notifications.
        client.onPageFinished(fragment.webView, "https://m.facebook.com/notifications.php");
        assertEquals(0, FacebookLightApplication.notificationCount);
        assertEquals(0, manager.getActiveNotifications().length);

        // A badge request makes the page report its counts back through the bridge.
        client.onLoadResource(fragment.webView, "https://m.facebook.com/feed/badge/");
        assertTrue(web.getLastEvaluatedJavascript().contains("adv.onCounts"));
        // A trailing plus is dropped, so 12+ shows as 12 in the menu, and 3 becomes the message
        // count.
        adv().onCounts("3", "12+");
        assertEquals("Notifications (12)", menu().findItem(R.string.notifications).getTitle().toString());
        assertEquals(3, FacebookLightApplication.messageCount);

        // When the main screen is not marked as running, a badge request starts the feed reading
        // service.
        FacebookLightApplication.mainActivityIsRunning = false;
        client.onLoadResource(fragment.webView, "https://m.facebook.com/feed/badge/");
        assertEquals(ReadRssService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sharedTextGoesToTheComposer() {
        // Sharing plain text turns on sharing mode for the relaunched screen.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "it's \"news\""));
        assertTrue(FacebookLightApplication.isSharing);
        // On the messages page the user is asked to pick a conversation. On a page with the
        // composer the text is filled in and sharing mode ends.
        client.onPageFinished(fragment.webView, MESSAGES);
        assertEquals(activity.getString(R.string.select_or_search_a_message_toshare), ShadowToast.getTextOfLatestToast());
        client.onPageFinished(fragment.webView, MainActivity.NEWS_FEED_URL);
        assertFalse(FacebookLightApplication.isSharing);
        // Double quotes in the shared text are backslash-escaped in the script, while the
        // apostrophe is left as it is.
        assertTrue(web.getLastEvaluatedJavascript().contains("e.value=\"it's \\\"news\\\"\""));
    }

    @Test
    public void pullToRefreshReloadsUntilTheLoadEnds() {
        fragment.mRefreshLayout.setRefreshing(true);
        // SwipeRefreshLayout keeps its listener in a private field, so the field is read by
        // reflection to trigger a refresh as a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(fragment.mRefreshLayout, "mListener").onRefresh();
        assertEquals(1, web.getReloadInvocations());
        // Full progress ends the refresh only after a posted delay, hence the idle.
        web.getWebChromeClient().onProgressChanged(fragment.webView, 100);
        idle();
        assertFalse(fragment.mRefreshLayout.isRefreshing());
    }

    @Test
    public void chatStatusShowsOnThreadsOnly() {
        // The status from the page becomes the action bar subtitle, and a start on a page that is
        // not a thread clears it.
        adv().onChatStatus("Active now");
        assertEquals("Active now", activity.getSupportActionBar().getSubtitle());
        client.onPageStarted(fragment.webView, "https://m.facebook.com/groups/1", null);
        assertNull(activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void messagePagesAreFetchedWithTheMessageAgentAndCookies() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first reply is HTML and the second a server error. The cookie set for the URL should
        // be sent with the request.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<p>hi</p>"));
        server.enqueue(new MockResponse().setResponseCode(500));
        String url = server.url("/messages/read/?tid=1").toString();
        CookieManager.getInstance().setCookie(url, "c_user=1");
        // A successful fetch is wrapped as a response whose MIME type and charset are split out of
        // the Content-Type header.
        WebResourceResponse response = client.shouldInterceptRequest(fragment.webView, url);
        assertEquals("text/html", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        assertEquals("<p>hi</p>", new java.util.Scanner(response.getData()).nextLine());
        RecordedRequest request = server.takeRequest();
        // The request carries the message user agent and the cookie stored for that URL.
        assertEquals(AppPreferences.INSTANCE.getMessageTabUserAgent(), request.getHeader("User-Agent"));
        assertEquals("c_user=1", request.getHeader("Cookie"));
        // A 500 reply and then an unreachable server both give null, which leaves the web view to
        // load the URL itself.
        assertNull(client.shouldInterceptRequest(fragment.webView, url));
        server.shutdown();
        assertNull(client.shouldInterceptRequest(fragment.webView, url));
    }

    @Test
    public void scaleAndPageScripts() {
        // The new scale from the client callback is kept on the fragment.
        client.onScaleChanged(fragment.webView, 1f, 1.5f);
        assertEquals(1.5f, fragment.currentScale, 0f);
        AdvancedWebView view = fragment.webView;
        // At 19 the script is evaluated with its javascript: prefix removed. At 18 it is loaded as
        // a URL only when the flag is false; with true, nothing is loaded.
        view.loadUrl("javascript:a()", 19, true);
        assertEquals("a()", web.getLastEvaluatedJavascript());
        view.loadUrl("javascript:b()", 18, true);
        assertEquals(MainActivity.NEWS_FEED_URL, web.getLastLoadedUrl());
        view.loadUrl("javascript:b()", 18, false);
        assertEquals("javascript:b()", web.getLastLoadedUrl());
    }

    @Test
    public void photoSetsOpenAtTheTappedPhoto() {
        // A photo set URL schedules, after about three seconds, a script that sends the tapped
        // image to openPhoto.
        client.onLoadResource(fragment.webView, "https://m.facebook.com/photos/viewer/?photoset_token=1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(web.getLastEvaluatedJavascript().contains("adv.openPhoto(imgUrl.imgsrc"));
        // With a count of 4, the collection script runs after a delay and reports each photo
        // through addPhoto.
        fragment.setUpJSCollectionPhotoViewer(4);
        idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("adv.addPhoto"));

        // A repeated URL is not added twice, so the list holds a then b. Opening b starts the
        // viewer at position 1 with the given title.
        adv().addPhoto("https://p/a.jpg");
        adv().addPhoto("https://p/b.jpg");
        adv().addPhoto("https://p/a.jpg");
        adv().openPhoto("https://p/b.jpg", "Trip");
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(Arrays.asList("https://p/a.jpg", "https://p/b.jpg"), photos.getStringArrayListExtra("photo_url"));
        assertEquals(1, photos.getIntExtra("position", 0));
        assertEquals("Trip", photos.getStringExtra("title_key"));
        // Opening a URL that is not in the list gives a list holding only that URL.
        adv().openPhoto("https://p/single.jpg", "");
        assertEquals(Arrays.asList("https://p/single.jpg"), shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("photo_url"));

        // The page title received here becomes the viewer title for image links.
        web.getWebChromeClient().onReceivedTitle(fragment.webView, "Album");
        // An image link is caught and opened in the viewer for a result.
        assertTrue(client.shouldOverrideUrlLoading(fragment.webView, "https://p/c.gif?s=1"));
        ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
        // The mask keeps the low 16 bits, which hold the fragment's own request code after the
        // support library packs the fragment index above them.
        assertEquals(777, link.requestCode & 0xffff);
        assertEquals("Album", link.intent.getStringExtra("title_key"));
        assertEquals(Arrays.asList("https://p/c.gif?s=1"), link.intent.getStringArrayListExtra("photo_url"));
    }

    @Test
    public void videosOpenFromTheirDataStore() {
        // With 10, the video script is loaded after a delay and hooks taps on videos to
        // onVideoClicked.
        fragment.set4Videos(10);
        idle();
        assertTrue(web.getLastLoadedUrl().contains("adv.onVideoClicked"));
        adv().onVideoClicked("{\"src\":\"https://v/x.mp4\"}");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());
        assertEquals("https://v/x.mp4", video.getDataString());
        adv().onVideoClicked("{\"id\":1}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
