/*
 * Hides the fragment's pull-to-refresh spinner when run; the refresh layout must already exist,
 * because it is used without a null check.
 */
package talvizo.facebook.messenger.fragment;

class RefreshStopRunnable implements Runnable {
    final WebViewFragment fragment;

    RefreshStopRunnable(WebViewFragment webviewlastest) {
        this.fragment = webviewlastest;
    }

    @Override
    public void run() {
        fragment.mRefreshLayout.setRefreshing(false);
    }
}
