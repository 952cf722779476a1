/*
 * Hosts a JavaScript-enabled web view inside a pull-to-refresh layout and loads the url passed to
 * newInstance. Small scripts injected as javascript: urls read the page and answer through the
 * AdvInterface object registered as adv. Those answers arrive on the web view's JavaScript thread
 * and hop to the UI thread before they touch the activity. Counts land in static fields of
 * FacebookLightApplication, chat status in the action bar subtitle, and photo urls in a list that
 * later seeds the photo viewer. The page client and the posted setup runnables are handed this
 * fragment, so its package-visible fields and helpers are the state they share.
 */
package talvizo.facebook.messenger.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import talvizo.facebook.messenger.FacebookLightApplication;
import talvizo.facebook.messenger.R;
import talvizo.facebook.messenger.activity.PhotoViewerActivity;
import talvizo.facebook.messenger.custome.AdvancedWebView;
import talvizo.facebook.messenger.custome.Utils;
import talvizo.facebook.messenger.service.ReadRssService;
import talvizo.facebook.messenger.util.AppPreferences;

/**
 * Shows the site in an AdvancedWebView driven by PageWebViewClient. The page's scripts reach back
 * through the javascript interface named adv.
 */
public class WebViewFragment extends Fragment {
    /**
     * Static, so every instance sees the same flag; onChatStatus clears it as soon as a status
     * answer arrives.
     */
    public static boolean isGettingStatus = false;

    public AdvancedWebView webView;
    SwipeRefreshLayout mRefreshLayout;
    InterstitialAd mInterstitialAd;
    float currentScale;
    int cssOtherFileCount;
    boolean isReplaceCssSuccessful;
    boolean isLoadingMessageThread;
    long lastTimeReadMessageDetails;
    long lastTimeCheckMessageInLoadingResource;
    boolean isSetPhotoViewer4PhotoSet;
    boolean firstTimeVisitViewerSet;
    boolean isSetUp4SinglePhoto;
    /**
     * Photo urls in the order addPhoto first received them, with no duplicates; openPhoto passes
     * on a copy rather than this list itself.
     */
    ArrayList<String> listUrlsPhotoViewerSet = new ArrayList<>();
    ArrayList<String> visitedPages = new ArrayList<>();
    String title;

    /**
     * Both values travel in the arguments bundle, which the framework keeps when it recreates the
     * fragment; shared_text may be null.
     */
    public static WebViewFragment newInstance(String url, String sharedText) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("shared_text", sharedText);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = view.findViewById(R.id.webview);
        mRefreshLayout = view.findViewById(R.id.swipe_refresh);
        // A pull reloads whatever page is current; the chrome client below stops the spinner once
        // progress reaches 100.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // a pull-to-refresh load has ended
                if (newProgress == 100 && mRefreshLayout.isRefreshing()) {
                    view.post(new RefreshStopRunnable(WebViewFragment.this));
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // Every page that reports a title overwrites it, so it holds only the latest one.
                title = pageTitle;
            }
        });
        // The name adv must match the object the injected scripts call, as in getCountsByJs and
        // getStatus; renaming either side breaks the callbacks without any error.
        webView.addJavascriptInterface(new AdvInterface(), "adv");
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("interstitial");
        loadUrl(getArguments().getString("url"));
        return view;
    }

    /**
     * The user agent is chosen from the url before loading, so the page's first request already
     * carries it.
     */
    public void loadUrl(String url) {
        Utils.setUserAgent(url, webView);
        webView.loadUrl(url);
    }

    void requestNewInterstitial() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * The delay is in milliseconds; the setup runs later on the UI thread through the web view's
     * message queue, not during this call.
     */
    void set4Videos(long delay) {
        webView.postDelayed(new VideoSetupRunnable(this), delay);
    }

    void setUpJSCollectionPhotoViewer(long delay) {
        webView.postDelayed(new PhotoListSetupRunnable(this), delay);
        // The flag is set before posting, so while it stays true, later calls post only the list
        // setup and not the single-photo one.
        if (!isSetUp4SinglePhoto) {
            isSetUp4SinglePhoto = true;
            webView.postDelayed(new PhotoSingleSetupRunnable(this), delay);
        }
    }

    // The shared text goes into the news feed composer.
    void shareToNewsFeedEditText() {
        // JSONObject.quote turns the text into a quoted, escaped JavaScript string literal, so
        // quotes or line breaks in it cannot end the script early: He said "hi" becomes "He said
        // \"hi\"". A null text quotes to an empty literal.
        webView.loadUrl("javascript:(function(){var e=document.querySelector('textarea');if(e){e.focus();e.value="
                + JSONObject.quote(getArguments().getString("shared_text")) + ";}})();",
                Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
    }

    void getCountsByJs(AdvancedWebView view) {
        // c returns the badge text, or an empty string when the selector finds nothing, so
        // onCounts always gets two strings; toCount turns an empty one into 0.
        view.loadUrl("javascript:(function(){function c(s){var e=document.querySelector(s);return e?e.textContent:'';}"
                + "adv.onCounts(c('#messages_jewel [data-sigil=count]'),c('#notifications_jewel [data-sigil=count]'));})();",
                Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
    }

    void getStatus() {
        // Sends the thread header's subtitle text, or an empty string when there is none, to
        // onChatStatus, which also clears isGettingStatus.
        webView.loadUrl("javascript:(function(){var e=document.querySelector('[data-sigil=m-messaging-thread-header] .subtitle');"
                + "adv.onChatStatus(e?e.textContent:'');})();", Build.VERSION.SDK_INT, FacebookLightApplication.isKeyboardShowing);
    }

    void removeChatStatus() {
        // getActivity is null once the fragment is detached, and an activity may have no support
        // action bar; in either case nothing is changed.
        ActionBar actionBar = getActivity() == null ? null : ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(null);
        }
    }

    void callServiceToReadNotification() {
        // The service is started from the application context, so the call works even while this
        // fragment is not attached to an activity.
        Utils.applicationContext.startService(new Intent(Utils.applicationContext, ReadRssService.class));
    }

    boolean urlShouldBeHandledByWebView(String url) {
        // /messages/thread/123 matches through the second test; a url with neither path part gives
        // false.
        return url.contains("/messages/read/") || url.contains("/messages/thread/");
    }

    // Message pages are fetched with the message-tab user agent and the WebView's cookies; null
    // on failure lets the WebView load the page itself.
    WebResourceResponse handleRequestViaOkHttp(String url) {
        // execute blocks until the answer arrives, so this must be called off the main thread.
        try {
            Request.Builder request = new Request.Builder().url(url)
                    .header("User-Agent", AppPreferences.INSTANCE.getMessageTabUserAgent());
            // getCookie gives null when the WebView holds no cookies for the url; the request then
            // goes out without a Cookie header.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) {
                request.header("Cookie", cookies);
            }
            Response response = Utils.httpClient.newCall(request.build()).execute();
            // A non-2xx answer is closed to release its connection, and returning null makes the
            // WebView fetch the page itself.
            if (!response.isSuccessful()) {
                response.close();
                return null;
            }
            // A missing content type falls back to text/html in UTF-8, and a type without a
            // charset falls back to UTF-8. For example, text/html; charset=ISO-8859-1 gives mime
            // text/html and encoding ISO-8859-1. The body stream is left open and handed to the
            // WebView to read.
            MediaType type = response.body().contentType();
            return new WebResourceResponse(type == null ? "text/html" : type.type() + "/" + type.subtype(),
                    type == null || type.charset() == null ? "UTF-8" : type.charset().name(), response.body().byteStream());
        } catch (Exception e) {
            // Network errors, bad urls and any other failure all become null, the same fallback as
            // an unsuccessful answer.
            return null;
        }
    }

    private static int toCount(String text) {
        // Every non-digit is dropped before parsing: 12+ gives 12, 1,024 gives 1024, and null or
        // text without digits gives 0.
        String digits = text == null ? "" : text.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** The javascript interface "adv" that the injected scripts call. */
    class AdvInterface {
        @JavascriptInterface
        public void addPhoto(String src) {
            // Null is ignored and a url already held is not added twice, so the list keeps
            // first-seen order.
            if (src != null && !listUrlsPhotoViewerSet.contains(src)) {
                listUrlsPhotoViewerSet.add(src);
            }
        }

        // Opens the photo within its set, or alone when it is not in the set.
        @JavascriptInterface
        public void openPhoto(String src, String photoTitle) {
            // With the set [a, b, c], opening b sends a copy of all three at position 1; opening
            // d, which is not in the set, sends [d] at position 0.
            ArrayList<String> photos = listUrlsPhotoViewerSet.contains(src)
                    ? new ArrayList<>(listUrlsPhotoViewerSet) : new ArrayList<>(Collections.singletonList(src));
            startActivity(new Intent(getActivity(), PhotoViewerActivity.class).putExtra("photo_url", photos)
                    .putExtra("title_key", photoTitle).putExtra("position", photos.indexOf(src)));
        }

        @JavascriptInterface
        public void onVideoClicked(String dataStore) {
            // optString yields an empty string when src is absent, and a null or malformed
            // argument throws inside the try, so every failure reaches the isEmpty check with an
            // empty src.
            String src = "";
            try {
                src = new JSONObject(dataStore).optString("src");
            } catch (Exception e) {
                // not a data-store: nothing to open
            }
            if (!src.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(src), "video/*"));
            }
        }

        @JavascriptInterface
        public void onCounts(String messages, String notifications) {
            // The counts are written from the JavaScript thread; the options menu is then
            // invalidated on the UI thread, where menu work must happen, so the menu is rebuilt
            // after the change.
            FacebookLightApplication.messageCount = toCount(messages);
            FacebookLightApplication.notificationCount = toCount(notifications);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getActivity().supportInvalidateOptionsMenu();
                }
            });
        }

        @JavascriptInterface
        public void onChatStatus(final String status) {
            // The flag is cleared before the UI post, so it reads false as soon as an answer
            // arrives, even before the subtitle shows.
            isGettingStatus = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(status);
                }
            });
        }
    }
}
