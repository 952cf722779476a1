package talvizo.facebook.messenger.custome;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

	public AdvancedWebView(Context context) {
		super(context);
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs a javascript: url with evaluateJavascript from API 19 on; before that it goes through
	 * loadUrl, which would close the keyboard, so it is skipped while the keyboard shows.
	 */
	public void loadUrl(String url, int sdkInt, boolean keyboardShowing) {
		if (url.startsWith("javascript:") && sdkInt >= 19) {
			evaluateJavascript(url.substring("javascript:".length()), null);
		} else if (!keyboardShowing) {
			loadUrl(url);
		}
	}
}
