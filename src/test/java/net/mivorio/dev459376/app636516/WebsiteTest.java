/*
 * Tests the bundled website screen, opened from the first home row or launched with a page extra.
 * Its WebView shadow exposes the last loaded URL, reload and back counts, the client and the
 * download listener. Link taps are simulated by calling the client's shouldOverrideUrlLoading,
 * where true means the screen took the link itself. Intents sent to other apps are read from
 * Harness.elsewhere, and onlyViewer sets up the package manager so that a start fails unless a
 * registered viewer matches.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * Base of the asset folder; page names are appended to it.
     */
    private static final String PAGES = "file:///android_asset/Website395559/";

    /** Opens the website screen from the home screen list, as a user would. */
    private static Website395559 open() {
        ListView list = Harness.start().findViewById(R.id.screens);
        // The website is row 0 of the home list.
        shadowOf(list).performItemClick(0);
        Harness.idle();
        return (Website395559) Harness.top();
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView1));
    }

    /** A tap on a link in the page: the WebView asks the screen's client first. */
    private static boolean tap(Activity a, String url) {
        // Returns the client's verdict: true when the screen handled the URL, false when the
        // WebView should load it.
        WebView view = a.findViewById(R.id.webView1);
        return web(a).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Makes startActivity fail for intents no installed app handles, and installs one viewer of http links. */
    private static void onlyViewer(String mimeType) throws Exception {
        // With activity checking on, a startActivity that no registered activity resolves throws
        // instead of being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The component name includes the MIME type, so calls for different types register
        // separate viewers; a null type still gives a distinct name.
        ComponentName viewer = new ComponentName("other.app", "other.app.Viewer" + mimeType);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // With no type added, the filter matches only untyped http view intents.
        if (mimeType != null)
            filter.addDataType(mimeType);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    private static Intent lastElsewhere() {
        return Harness.elsewhere.get(Harness.elsewhere.size() - 1);
    }

    @Test
    public void opensFromHomeAndLoadsItsBundledStartPage() throws Exception {
        Website395559 a = open();
        assertEquals(PAGES + "index.html", web(a).getLastLoadedUrl());
        assertTrue(Harness.screenText().startsWith(a.getString(R.string.Website395559_activity_title)));
        // The raw asset is read to confirm the start page links to about.html, and opening
        // about.html must not throw.
        try (InputStream in = a.getAssets().open("Website395559/index.html")) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("href=\"about.html\""));
        }
        a.getAssets().open("Website395559/about.html").close();
    }

    @Test
    public void navigationPageExtraOpensThatBundledPage() {
        Activity a = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), Website395559.class)
                .putExtra("net.mivorio.dev459376.app636516.NAVIGATION_PAGE", "/about.html"));
        assertEquals(PAGES + "about.html", web(a).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndShowsTheSpinnerWhileLoading() {
        Website395559 a = open();
        WebView view = a.findViewById(R.id.webView1);
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertEquals(1, web(a).getReloadInvocations());
        // Page start and finish are driven by hand: the refresh item shows an action view while
        // loading and drops it when done.
        web(a).getWebViewClient().onPageStarted(view, PAGES + "index.html", null);
        assertNotNull(a.refreshItem.getActionView());
        web(a).getWebViewClient().onPageFinished(view, PAGES + "index.html");
        assertNull(a.refreshItem.getActionView());
    }

    @Test
    public void phoneMailMapStoreAndVideoLinksGoToAnotherApp() {
        Website395559 a = open();
        // Each scheme is one the screen hands off: tel goes out as a dial action and the others as
        // view actions, while the page and screen stay put.
        for (String url : new String[]{"tel:5550100", "mailto:a@example.com", "geo:0,0?q=park",
                "market://details?id=x.y", "vnd.youtube:abc"}) {
            assertTrue(url, tap(a, url));
            Harness.idle();
            assertEquals(Uri.parse(url), lastElsewhere().getData());
            assertEquals(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, lastElsewhere().getAction());
        }
        assertEquals(PAGES + "index.html", web(a).getLastLoadedUrl());
        assertTrue(Harness.top() == a);
    }

    @Test
    public void phoneLinkWithoutDialerShowsDialerNotAvailable() {
        Website395559 a = open();
        // With checking on and no dialer registered, the dial intent has no handler; the link
        // still counts as handled and a toast explains.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(tap(a, "tel:5550100"));
        assertEquals(a.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadGoesToAViewerOfItsTypeElseToLinkHandler() throws Exception {
        Website395559 a = open();
        String mp3 = "http://localhost/episode.mp3", zip = "http://localhost/files.zip";
        // One viewer accepts audio/mpeg and one accepts untyped http links; the mp3 keeps its
        // type, and the zip, with no viewer for its type, goes out as a plain link with no type.
        onlyViewer("audio/mpeg");
        onlyViewer(null);
        web(a).getDownloadListener().onDownloadStart(mp3, "", "", "audio/mpeg", 1000);
        Harness.idle();
        assertEquals("audio/mpeg", lastElsewhere().getType());
        web(a).getDownloadListener().onDownloadStart(zip, "", "", "application/zip", 1000);
        Harness.idle();
        assertEquals(Uri.parse(zip), lastElsewhere().getData());
        assertNull(lastElsewhere().getType());
    }

    @Test
    public void screenLinkIsHandledByLinkHandler() {
        Website395559 a = open();
        assertTrue(tap(a, "screen:HomeActivity"));
        Harness.idle();
        assertTrue(Harness.top() instanceof HomeActivity);
        // a screen this app does not have is declined and left to the WebView
        assertFalse(LinkHandler.handleUrl(a, "screen:NoSuchScreen"));
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        Website395559 a = open();
        // The shadow's history is filled by hand around the tap; the first back walks the history
        // and the second leaves for home.
        web(a).pushEntryToHistory(PAGES + "index.html");
        assertTrue(tap(a, PAGES + "about.html"));
        assertEquals(PAGES + "about.html", web(a).getLastLoadedUrl());
        web(a).pushEntryToHistory(PAGES + "about.html");
        pressBack(a);
        assertEquals(1, web(a).getGoBackInvocations());
        assertTrue(Harness.top() == a);
        pressBack(a);
        assertTrue(Harness.top() instanceof HomeActivity);
    }

    @Test
    public void savedStateHoldsTheViewsAsWellAsThePages() {
        Bundle state = new Bundle();
        // The saved bundle must still hold the view hierarchy state that the activity's default
        // save writes.
        open().onSaveInstanceState(state);
        assertNotNull(state.getBundle("android:viewHierarchyState"));
    }

    private static void pressBack(Activity a) {
        // Both key down and key up are sent, as a real back press delivers both.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Harness.idle();
    }

    @Test
    public void upReturnsHome() {
        Website395559 a = open();
        // The screen handles up itself, finishing and uncovering home.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        Harness.idle();
        assertTrue(a.isFinishing());
        assertTrue(Harness.top() instanceof HomeActivity);
    }
}
