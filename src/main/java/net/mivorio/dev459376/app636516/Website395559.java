/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, a restored
 * session, or a default URL from resources, and sends link clicks, downloads and location prompts
 * on to the app or the system. PageClient decides for each link whether the WebView, another
 * activity or LinkHandler opens it. It also sets the shared loading flag, which the options menu
 * reads to show or clear a progress spinner on the refresh item. ChromeClient answers geolocation
 * prompts, parking the WebView's callback in pendingCallback and pendingOrigin until the rationale
 * dialog or onRequestPermissionsResult settles it. The lifecycle overrides pause and resume both
 * the WebView and cookie syncing, relying on onCreate having created the CookieSyncManager
 * instance they fetch.
 */
package net.mivorio.dev459376.app636516;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website395559 extends MivorioActivity {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    // Navigation
    @Override
    public String[] getParentClassNamesArray() {
        // The list is read from a string array resource on each call rather than cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Assigned in onCreateOptionsMenu and null until then, so spinner changes made before the menu
     * exists only appear once the menu is built and checks loading.
     */
    MenuItem refreshItem;
    /**
     * Static, so one instance is shared by every instance of this activity; here only
     * isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    private int pendingIndex = -1;

    private boolean openExternally = false;

    WebView browser;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to restore the
     * spinner when a page began loading before the menu was inflated.
     */
    private boolean loading = false;

    /**
     * While false, onCreate leaves geolocation off in the settings and every geolocation prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives all the zoom-related settings in onCreate, so zoom support, the zoom
     * gesture, overview mode and wide viewport are switched together.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with pendingOrigin, holds a geolocation request while a runtime permission request
     * is outstanding; onRequestPermissionsResult invokes it and then clears both.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    protected final void showProgressIndicator() {
        // A null check is needed because page loads can start before onCreateOptionsMenu has run;
        // onPageFinished undoes this by clearing the action view.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(String methodName) {
        // Does nothing when browser is null, and because InvocationTargetException is also caught,
        // an exception thrown inside the invoked method is dropped as well.
        if (browser != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(browser);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // styleId starts at -1, so the style lookup happens only on the first onCreate of an
        // instance.
        if (styleId == -1)
            styleId = AppUtils.getStyleId(this);
        setToolbarTitle(R.string.Website395559_activity_title);

        // This has to come before the CookieSyncManager.getInstance() calls in onPageFinished,
        // onPause and onResume.
        CookieSyncManager.createInstance(this);

        browser = findViewById(R.id.webView1);
        browser.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            browser.getSettings().setGeolocationEnabled(true);
        }

        browser.setWebViewClient(new PageClient());
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.getSettings().setLightTouchEnabled(true);

        browser.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so web databases go under this app's own data
        // directory.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        browser.getSettings().setDatabasePath(databasePath);
        browser.getSettings().setDomStorageEnabled(true);

        // The plugin state is set only on API levels above ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            browser.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden
        // because display controls are off, and pages open zoomed out to fit a wide viewport.
        browser.getSettings().setBuiltInZoomControls(zoomEnabled);
        browser.getSettings().setDisplayZoomControls(false);
        browser.getSettings().setSupportZoom(zoomEnabled);
        browser.getSettings().setLoadWithOverviewMode(zoomEnabled);
        browser.getSettings().setUseWideViewPort(zoomEnabled);

        browser.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Each download is passed to an activity that can view this URL and MIME type; if
                // none exists, LinkHandler.openUrl gets the URL instead, so the WebView never
                // downloads the file itself.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    LinkHandler.openUrl(browser.getContext(), url);
                }
            }
        });

        String query = "";
        Intent lIntent = this.getIntent();
        if (lIntent != null)
            query = lIntent.getStringExtra("net.mivorio.dev459376.app636516.NAVIGATION_PAGE");
        if (query != null && !query.equals("")) {
            String pageUrl = "file:///android_asset/" + "Website395559" + query;
            browser.loadUrl(pageUrl);
        } else if (bundle != null) {
            browser.restoreState(bundle);
        } else {
            browser.loadUrl(this.getString(R.string.Website395559_webview_content));
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Banner.DEFAULT);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // This pairs with restoreState in onCreate so the page and its back history survive
        // recreation.
        browser.saveState(bundle);
    }

    int styleId = -1;

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showProgressIndicator();
        return super.onCreateOptionsMenu(menu);
    }

    private final class PageClient extends WebViewClient {

        // intercept the URL loading on the webview so we can do some custom navigation.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView that this method dealt with the URL; returning
            // false lets the WebView load it itself.
            boolean handled = false;

            if (url != null && !url.equals("")) {
                Uri lUri = Uri.parse(url);
                String lScheme = null;
                if (lUri != null)
                    lScheme = lUri.getScheme();

                // LinkHandler is tried first for URLs it supports; if handleUrl returns false, the
                // scheme checks below still run.
                if (LinkHandler.isSupportedUrl(url)) {
                    if (LinkHandler.handleUrl(Website395559.this, url))
                        return true;
                }

                if (lScheme != null) {
                    // A tel link opens the dialer with the number filled in. If that fails, a
                    // toast is shown and the link still counts as handled, so the WebView never
                    // tries to load it.
                    if (lScheme.equals("tel")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            handled = true;
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            handled = true;
                        }
                    } else if (lScheme.equals("mailto") || lScheme.equals("geo") || lScheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else if (lScheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            handled = true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    }
                }
            }

            if (!handled) {
                // When openExternally is set, non-asset URLs are handed to LinkHandler.openUrl,
                // while asset URLs and any failure stay inside the WebView.
                if (openExternally) {
                    try {
                        boolean isAsset = URLUtil.isAssetUrl(url);
                        if (!isAsset) {
                            try {
                                LinkHandler.openUrl(view.getContext(), url);
                                handled = true;
                                lastUrl = url;
                            } catch (ActivityNotFoundException ex) {
                                view.loadUrl(url);
                                lastUrl = url;
                                handled = true;
                            }
                        } else {
                            view.loadUrl(url);
                            handled = true;
                            lastUrl = url;
                        }
                    } catch (Exception e) {
                        view.loadUrl(url);
                        handled = true;
                        lastUrl = url;
                    }
                } else {
                    // The webkit asset URL returns false so the WebView loads it itself, and
                    // lastUrl is left unchanged.
                    if (url.equals("file:///android_asset/webkit/")) {
                        handled = false;
                    } else if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    } else {
                        // Instead of a blank page, the last URL this client loaded or handed off
                        // is loaded again.
                        view.loadUrl(lastUrl);
                        handled = true;
                    }
                }
            }

            return handled;
        }

        /**
         * Updated on most paths that load or hand off a URL, but it is read only when replacing
         * about:blank.
         */
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /** Start loading the page */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            // Sets loading before showing the spinner so a menu created during the load still
            // shows progress.
            loading = true;
            showProgressIndicator();
        }

        /** Finish loading the page */
        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;

            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, null);

            // Cookies are written to storage after each page finishes, in addition to the start
            // and stop of syncing in onResume and onPause.
            CookieSyncManager.getInstance().sync();
        }
    }

    private final class ChromeClient extends WebChromeClient {

        // This method is called to tell the client that the database quota has been exceeded.
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; for example, an estimate of 1,000,000
            // bytes gives a quota of 2,000,000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Each invoke here passes false as the last argument, so the WebView does not retain
            // the answer and asks again on the next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Website395559.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Need to request permissions
                pendingCallback = callback;
                pendingOrigin = origin;
                // With the rationale dialog, the negative button and cancelling both deny, while
                // the positive button requests the permission with request code 1, which
                // onRequestPermissionsResult matches.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website395559.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Give the user a rationale
                    String msg = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website395559.this,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Website395559.this)
                            .setMessage(msg)
                            .setPositiveButton(R.string.popup_go, dialogClickListener)
                            .setNegativeButton(R.string.popup_cancel, dialogClickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    ActivityCompat.requestPermissions(Website395559.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                }
            } else {
                // Permission already granted
                callback.invoke(origin, true, false);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The refresh item reloads the current page; any other item falls through to the
                // superclass.
                if (browser != null)
                    browser.reload();
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean handled = false;
        // The back key first steps back through the WebView's history, and the activity handles it
        // only when there is no earlier page.
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && browser.canGoBack()) {
            browser.goBack();
            handled = true;
        } else
            handled = super.onKeyDown(keyCode, event);

        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is left to the shared helper, called with "material".
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused after the superclass, and cookie syncing stops until onResume
        // starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // With no pending request, case 1 falls through to default and passes the result
                // to the superclass. An empty grant array, which occurs when the request is
                // cancelled, counts as a denial.
                if (pendingCallback != null && pendingOrigin != null) {
                    // If request is cancelled, the result arrays are empty.
                    boolean granted = grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pendingCallback.invoke(pendingOrigin, granted, false);
                    pendingCallback = null;
                    pendingOrigin = null;
                    break;
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView is resumed and cookie syncing restarts, undoing what onPause did.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
