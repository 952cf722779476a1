package talvizo.facebook.messenger.fragment;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.activity.MainActivity;
import talvizo.facebook.messenger.activity.PhotoViewerActivity;
import talvizo.facebook.messenger.activity.TutorialActivity;
import talvizo.facebook.messenger.custome.AdvancedWebView;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.util.AppPreferences;
import talvizo.facebook.messenger.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Client for the fragment's WebView. It sets MainActivity's static section flags on each page
 * start and injects the stylesheet when a page finishes. It rewrites some message URLs as their
 * resources load, and decides which links stay in the WebView.
 */
class PageWebViewClient extends WebViewClient {
    final WebViewFragment fragment;

    PageWebViewClient(WebViewFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Any load error stops the load and clears the refresh spinner. With no connection the
        // bundled error page is shown, otherwise the same page is reloaded.
        view.stopLoading();
        if (fragment.mRefreshLayout != null) {
            fragment.mRefreshLayout.setRefreshing(false);
        }
        if (!Utils.isConnectToInternet(fragment.getActivity())) {
            // Not connected
            view.loadUrl("file:///android_asset/error.html");
        } else {
            view.reload();
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        // Keeps the fragment's currentScale equal to the WebView's zoom.
        fragment.currentScale = newScale;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.e("onPageStarted", url);
        // Reset on every start so that onPageFinished injects the stylesheet again for the new
        // page.
        fragment.cssOtherFileCount = 0;
        fragment.isReplaceCssSuccessful = false;

        // The counter is increased before it is read. The ad shows only when the count is above 10
        // and count % 33 == 1, so at 34, 67, 100 and so on, and only if an ad is already loaded.
        AppPreferences.INSTANCE.increasePageFinishedTimes();
        super.onPageStarted(view, url, favicon);

        int mUrlUpdateTimes = AppPreferences.INSTANCE.getPageFinishedTimes();

        if (mUrlUpdateTimes > 10 && (mUrlUpdateTimes % 33 == 1) && fragment.mInterstitialAd != null && fragment.mInterstitialAd.isLoaded()) {
            view.postDelayed(new Runnable() {

                public void run() {
                    // Checked again because the ad state can change during the 200 ms delay.
                    if (fragment.mInterstitialAd != null && fragment.mInterstitialAd.isLoaded())
                        fragment.mInterstitialAd.show();
                }
            }, 200);
        }

        if (url != null && url.startsWith("https://www.facebook.com/dialog/return/close?#_=_")) {
            fragment.loadUrl("https://m.facebook.com/home.php?_rdr");
        }

        // These three flags are recomputed on every page start, and a null url clears all of them.
        if (url != null && url.contains("facebook.com/messages"))
            MainActivity.isOnMessageSections = true;
        else
            MainActivity.isOnMessageSections = false;

        if (url != null && url.contains("facebook.com/friends/"))
            MainActivity.isOnFriendsRequestSections = true;
        else
            MainActivity.isOnFriendsRequestSections = false;

        if (url != null && url.contains("facebook.com/notifications.php"))
            MainActivity.isOnNotificationSections = true;
        else
            MainActivity.isOnNotificationSections = false;

        // When the activity was opened from a notification, a page containing that notification's
        // url also counts as the notification section.
        if (fragment.getActivity() != null && fragment.getActivity().getIntent() != null && "from_notification".equals(fragment.getActivity().getIntent().getAction())) {
            String notificationUrl = fragment.getActivity().getIntent().getStringExtra("url_from_notification");

            if (url.contains(notificationUrl))
                MainActivity.isOnNotificationSections = true;
        }


        // Only a messages/read URL sets the chat screen and currentChatLink. Any other non-null
        // URL clears the flag and the chat status, and a null URL leaves both unchanged.
        if (url != null && url.contains("facebook.com/messages/read/?")) {
            MainActivity.isOnMessageScreen = true;
            MainActivity.currentChatLink = url;
        } else if (url != null) {
            MainActivity.isOnMessageScreen = false;
            fragment.removeChatStatus();
        }

        FacebookLightApplication.isChatScreenOpening = false;

        // The host activity is cast to MainActivity here and below, so this client works only
        // inside MainActivity.
        if (!FacebookLightApplication.isSamsung22Device) {
            ((MainActivity) fragment.getActivity()).setUpNavigationButton();
        }

        if (url != null && fragment.isAdded()) {
            String baseUrl = url.split("\\?")[0];
            MainActivity activity = (MainActivity) fragment.getActivity();

            if (baseUrl.endsWith("facebook.com/home.php") ||
                    baseUrl.endsWith("m.facebook.com/")) {
                //newsfeed
                activity.hideNewsfeedFAB(false);
            } else {
                //not newsfeed
                activity.hideNewsfeedFAB(true);
            }
        }

        // Rebuilds the options menu so it reflects the flags set above.
        if (fragment.getActivity() != null)
            fragment.getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    @TargetApi(23)
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        // The API 23 overload forwards main-frame errors to the older one, so both share the same
        // error handling; a failed sub-resource such as an image leaves the page alone.
        if (req.isForMainFrame())
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // A new interstitial is requested after every finished page.
        fragment.requestNewInterstitial();
        fragment.isLoadingMessageThread = false;

        Log.e("onPageFinished", url);

        if (url != null && url.startsWith("https://m.facebook.com/buddylist.php")) {
            String messageLink = "https://m.facebook.com/messages?stype=lo&refid=7&_rdr";
            Utils.setUserAgent(messageLink, view);
        }

        if (FacebookLightApplication.isDebugging)
            Log.e("onPageFinished", "isReplaceCssSuccessful: " + fragment.isReplaceCssSuccessful);
        // Injection runs while the flag from onPageStarted is still false, and always on thread
        // and pageID message pages. The script returns early if an element with id lmstyle exists,
        // so each document gets the style at most once.
        if (!fragment.isReplaceCssSuccessful || (url != null && url.startsWith("https://m.facebook.com/messages/thread/")) || (url != null && url.startsWith("https://m.facebook.com/messages/?pageID="))) {

            String css = "";
            // The user name, or the user ID when the name is empty, replaces the placeholder
            // "user_name" in the stylesheet.
            String userFullName = Utils.isEmpty(AppPreferences.INSTANCE.getUserName()) ? AppPreferences.INSTANCE.getUserId() : AppPreferences.INSTANCE.getUserName();
            try {
                // If reading the raw file fails, css stays empty and an empty style element is
                // still injected.
                css = StringUtils.readRawFile(R.raw.all_others_style_notop, fragment.getActivity());

                // Each character of the name other than a letter, digit, space or surrogate goes in
                // as a CSS escape, so that no quote, backslash or percent sign ends the strings
                // around it.
                StringBuilder escapedName = new StringBuilder();
                for (char c : userFullName.toCharArray())
                    escapedName.append(Character.isLetterOrDigit(c) || c == ' ' || Character.isSurrogate(c) ? String.valueOf(c) : "\\\\" + Integer.toHexString(c) + " ");
                if (!Utils.isEmpty(css))
                    css = css.replace("user_name", escapedName);
            } catch (Exception e) {
            }

            StringBuilder jsCSSBuilder = new StringBuilder("var parent = document.getElementsByTagName('head').item(0);" +
                    "var lmstyle = document.querySelector('#lmstyle');" +
                    "if (lmstyle) return;" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.id = 'lmstyle'; " +
                    "style.innerHTML = '';");

            // The CSS is pasted inside a single-quoted JS string, so the raw file must not contain
            // unescaped single quotes or line breaks.
            jsCSSBuilder.append("style.innerHTML += '").append(css).append("'; ");
            jsCSSBuilder.append("parent.appendChild(style);");

            fragment.webView.loadUrl("javascript:(function(){" +
                    jsCSSBuilder.toString() +
                    "})();");
        }

        // Opening any messages page zeroes the message count and cancels its notifications. A
        // paginated list URL containing "?pageNum=" is replaced by the first list page.
        if (url != null && url.startsWith("https://m.facebook.com/messages")) {
            FacebookLightApplication.messageCount = 0;
            FacebookLightApplication.cancelAllMessagesNotifications();

            String pageNumKey = "?pageNum=";

            if (url.contains(pageNumKey)) {
                String mMessageLink = "https://m.facebook.com/messages?stype=lo&refid=7&_rdr";
                view.loadUrl(mMessageLink);
            }
        }

        if (url != null && url.startsWith("https://m.facebook.com/notifications")) {
            FacebookLightApplication.notificationCount = 0;
            FacebookLightApplication.cancelAllNotifNotifications();
        }

        String mNewsfeedLink = "https://m.facebook.com/home.php?_rdr";
        // The pending share goes to the news feed composer only after this exact home URL
        // finishes. The flag is cleared first so this runs once.
        if (mNewsfeedLink.equals(url) && FacebookLightApplication.isSharing) {
            FacebookLightApplication.isSharing = false;
            fragment.shareToNewsFeedEditText();
        }

        String mMessageLink = "https://m.facebook.com/messages?stype=lo&refid=7&_rdr";
        // isSharing stays set on the message list; only the hint toast is shown.
        if (mMessageLink.equals(url) && FacebookLightApplication.isSharing) {
            Toast.makeText(fragment.getActivity(), R.string.select_or_search_a_message_toshare, Toast.LENGTH_LONG).show();
        }

        // The scroll bar is hidden on message, buddy list and composer-photo pages and when url is
        // null. set4Videos runs only on pages that keep the scroll bar.
        if (url == null || url.startsWith("https://m.facebook.com/messages") || "url_from_notification".equals(url) ||
                "https://m.facebook.com/buddylist.php".equals(url)
                || "https://m.facebook.com/profile.php?v=photos&soft=composer".equals(url)) {
            view.setVerticalScrollBarEnabled(false);
        } else {
            fragment.set4Videos(335L);
            view.setVerticalScrollBarEnabled(true);
        }
    }

    // requests the fragment handles itself are fetched through OkHttp
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return fragment.urlShouldBeHandledByWebView(request.getUrl().toString()) ?
                fragment.handleRequestViaOkHttp(request.getUrl().toString()) :
                super.shouldInterceptRequest(view, request);
    }

    /**
     * The pre-Lollipop overload uses the same routing by URL string.
     */
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return fragment.urlShouldBeHandledByWebView(url) ?
                fragment.handleRequestViaOkHttp(url) :
                super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);

        if (FacebookLightApplication.isDebugging) {
            if (url != null && !url.endsWith(".js") && !url.endsWith(".png") && !url.contains(".jpg"))
                Log.e("onLoadResource", url);
        }

        // Resource URLs seen while a page loads drive the message URL rewrites, the photo viewer
        // setup and the counter refreshes.
        if (url != null && url.contains("/messages")) {
            // Thread URLs carrying refid or __user are reloaded without their query. For example
            // ".../messages/thread/123?refid=5" loads ".../messages/thread/123", and the CSS flag
            // is reset so the style is injected again.
            if (url.startsWith("https://m.facebook.com/messages/thread") && (url.contains("?refid=") || url.contains("&__user="))) {
                Utils.setUserAgent(url, view);

                AppPreferences.INSTANCE.increasePageFinishedTimes();
                fragment.webView.loadUrl(url.split("\\?")[0]);
                fragment.isReplaceCssSuccessful = false;
            } else if (url.startsWith("https://m.facebook.com/messages/?pageID=") && url.contains("&")) {
                Utils.setUserAgent(url, view);

                // Keeps only the part before the first '&'. For example "...?pageID=9&x=1" becomes
                // "...?pageID=9".
                fragment.webView.loadUrl(url.split("&")[0]);
                fragment.isReplaceCssSuccessful = false;
            } else if (fragment.getActivity() != null && url.startsWith("https://m.facebook.com/messages/?pageNum=1")) {
                MainActivity.isOnMessageScreen = false;
                fragment.getActivity().supportInvalidateOptionsMenu();
            } else if (url.startsWith("https://m.facebook.com/messages/read/") || url.startsWith("https://m.facebook.com/messages/thread/")) {
                // Only URLs without last_message_timestamp= count as a fresh thread open. new
                // Handler() binds to the calling thread's looper, which clears
                // isLoadingMessageThread after 13 ms.
                if (!url.contains("last_message_timestamp=")) {
                    fragment.lastTimeReadMessageDetails = Calendar.getInstance().getTimeInMillis();
                    fragment.isLoadingMessageThread = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fragment.isLoadingMessageThread = false;
                        }
                    }, 13);

                    // The id is the hashCode of the URL up to the first '&', so this cancels only
                    // a notification posted under that same id.
                    int messageIdHash = url.split("&")[0].hashCode();
                    NotificationManager notificationManager = (NotificationManager) Utils.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(messageIdHash);

                    if (fragment.getActivity() != null)
                        fragment.getActivity().supportInvalidateOptionsMenu();
                }

                MainActivity.isOnMessageScreen = true;
                MainActivity.currentChatLink = url;

                // The chat status is fetched for every read or thread URL, timestamped or not.
                WebViewFragment.isGettingStatus = true;
                fragment.getStatus();
            }
        } else if (url != null && (url.startsWith("https://m.facebook.com/stories.php?aftercursor") || url.contains("tsid=") || url.contains("v=year-overview&timecutoff="))) {
            fragment.set4Videos(2357L);
        } else {
            // open photo with multi photos
            if (url != null && url.startsWith("https://m.facebook.com/") && (url.contains("photos/viewer/?photoset_token=") ||
                    url.contains("&mds=%2Fphotos%2Fviewer%2F%3Fphotoset_token"))) {
                fragment.isSetPhotoViewer4PhotoSet = false;
                // The photo list is replaced by an empty one each time, and the first visit of a
                // photoset URL is remembered in visitedPages.
                fragment.listUrlsPhotoViewerSet = new ArrayList<>();

                if (!fragment.visitedPages.contains(url)) {
                    fragment.firstTimeVisitViewerSet = true;
                    fragment.visitedPages.add(url);
                } else fragment.firstTimeVisitViewerSet = false;

                fragment.setUpJSCollectionPhotoViewer(2500);
            }
            // open photo with single photo on the snowflake photo page
            if (url != null && url.contains("m.facebook.com/photos/snowflake/page")) {
                fragment.isSetPhotoViewer4PhotoSet = false;
            }

            // open photo viewer set
            if (!fragment.isSetPhotoViewer4PhotoSet && url != null && (url.contains("m.facebook.com/favicon.ico") && !fragment.firstTimeVisitViewerSet || (url.contains("https://scontent")))) {
                fragment.isSetPhotoViewer4PhotoSet = true;
                fragment.setUpJSCollectionPhotoViewer(4);
            }

            // open photo with single photo
            if (url != null && url.contains("facebook.com/photo.php?fbid=")) {
                fragment.isSetUp4SinglePhoto = false;
            }

            // refresh counters, at most once every 3 seconds
            if (url != null && url.contains("m.facebook.com/chat/thread_info/?other_user_fbids") ||
                    (url != null && url.contains("m.facebook.com/chat/user_info/?ids"))) {
                if (Calendar.getInstance().getTimeInMillis() > fragment.lastTimeCheckMessageInLoadingResource + 3000) {
                    if (FacebookLightApplication.mainActivityIsRunning) {
                        fragment.getCountsByJs((AdvancedWebView) view);
                    } else {
                        fragment.callServiceToReadNotification();
                    }

                    // The timestamp is taken after the call, so the 3-second window starts when
                    // the refresh was issued.
                    fragment.lastTimeCheckMessageInLoadingResource = Calendar.getInstance().getTimeInMillis();
                }
            }
            // This trigger and the badge trigger below are not throttled.
            if (url != null && url.contains("static.xx.fbcdn.net/rsrc.php/v2/y3/r/nXYpRVp452M.js")) {
                if (FacebookLightApplication.mainActivityIsRunning) {
                    fragment.getCountsByJs((AdvancedWebView) view);
                } else {
                    fragment.callServiceToReadNotification();
                }
            }
            if (url != null && url.contains("facebook.com/feed/badge/")) {
                if (FacebookLightApplication.mainActivityIsRunning) {
                    fragment.getCountsByJs((AdvancedWebView) view);
                } else {
                    fragment.callServiceToReadNotification();
                }
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Image loading is reapplied from preferences on every navigation.
        view.getSettings().setLoadsImagesAutomatically(AppPreferences.INSTANCE.isEnableLoadImage());

        // Links whose path, without the query, ends in .jpg or .gif open in PhotoViewerActivity
        // with a one-item list and the fragment title, under request code 777.
        if (fragment.getActivity() != null && (url.split("\\?")[0].endsWith(".jpg") || url.split("\\?")[0].endsWith(".gif"))) {
            Intent photoIntent = new Intent(fragment.getActivity(), PhotoViewerActivity.class);
            ArrayList<String> photoUrls = new ArrayList<>();
            photoUrls.add(url);
            photoIntent.putExtra("photo_url", photoUrls);
            photoIntent.putExtra("title_key", fragment.title);
            fragment.startActivityForResult(photoIntent, 777);
            return true;
        }

        Utils.setUserAgent(url, view);

        // Messenger install and market redirect links are never followed. The user agent is
        // switched by API level and the message list is loaded instead.
        if (url != null && url.contains("m.facebook.com/messenger/install/") || url.startsWith("http://lm.facebook.com/l.php?u=market")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                fragment.webView.getSettings().setUserAgentString(AppPreferences.INSTANCE.getMessageTabUserAgent());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                fragment.webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1664.3 Safari/537.36");
            } else {
                fragment.webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:44.0) Gecko/20100101 Firefox/44.0");
            }

            AppPreferences.INSTANCE.increasePageFinishedTimes();
            String mMessageLink = "https://m.facebook.com/messages?stype=lo&refid=7&_rdr";

            Utils.setUserAgent(mMessageLink, view);
            fragment.webView.loadUrl(mMessageLink);
            return true;
        }

        if (url.contains("facebook.com/login.php")) {
            // With no activity the login URL is left to the WebView. Otherwise the tutorial starts
            // and this activity finishes, and the method still continues to the checks below.
            if (fragment.getActivity() == null) return false;
            Intent tutorialIntent = new Intent(fragment.getActivity(), TutorialActivity.class);
            tutorialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            AppPreferences.INSTANCE.setBackTheFirstTime();
            fragment.startActivity(tutorialIntent);
            fragment.getActivity().finish();
        }

        // when user click on pagination message link: https://m.facebook.com/messages/?pageNum=2
        if (url != null && url.contains("https://m.facebook.com/messages/?pageNum=")) {
            String mMessageLink = "https://m.facebook.com/messages?stype=lo&refid=7&_rdr";
            fragment.webView.loadUrl(mMessageLink);
            return true;
        }

        // facebook pages stay in the webview
        if (url.startsWith("https://m.facebook.com")
                || url.contains("http://m.facebook.com")
                || url.startsWith("https://mobile.facebook.com")
                || url.startsWith("http://h.facebook.com")
                || url.contains("messenger.com")
                || url.startsWith("https://free.facebook.com")
                || url.startsWith("https://0.facebook.com")) {

            // The close-dialog URL is mapped to the home feed; every other URL in this block
            // returns false, so the WebView loads it itself.
            if (url.startsWith("https://m.facebook.com/dialog/return/close?#")) {
                fragment.webView.loadUrl("https://m.facebook.com/home.php?_rdr");
                return true;
            }

            return false;
        }
        // in the case the url is on the same site but is www we replace the www by m
        if (url.startsWith("https://www.facebook.com/") || url.startsWith("http://www.facebook.com/")) {
            String mUrl = url.replace("www.facebook.com", "m.facebook.com");
            fragment.webView.loadUrl(mUrl);
            return true;
        }
        // other urls open in the browser or in a custom tab, depending on the preference
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {

            // Both branches return true, so the WebView never loads these URLs itself.
            if (!AppPreferences.INSTANCE.isOpenLinkInBrowser()) {
                CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(fragment.getResources().getColor(R.color.colorPrimary));
                intentBuilder.setStartAnimations(fragment.getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
                intentBuilder.setExitAnimations(fragment.getActivity(), R.anim.slide_out_left, R.anim.slide_in_right);
                intentBuilder.build().launchUrl(fragment.getActivity(), Uri.parse(url));
                return true;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            fragment.startActivity(intent);
            return true;
        }
        // Other schemes are neither loaded by the WebView nor opened elsewhere.
        return true;
    }

}
