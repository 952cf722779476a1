package talvizo.facebook.messenger.fragment;

class RefreshStopRunnable implements Runnable {
    final WebViewFragment fragment;

    RefreshStopRunnable(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Requires mRefreshLayout to be non-null when this runs.
        fragment.mRefreshLayout.setRefreshing(false);
    }
}
