/*
 * Drives the four playlist manager services with start intents and reads their results from the
 * broadcasts Robolectric records for the application. The test sets the list a manager holds
 * through its static setter and sends EXPAND, LOAD, SAVE or CANCEL. It then waits for the matching
 * broadcast and checks the list, the saved file or the STATUS extra. FeedServer, started before
 * each test, serves the feeds and audio at localhost:8765. Harness runs the services as Android
 * would.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The four playlist managers, driven by the intents the podcast screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix shared by the action names, broadcast names and episode activity class names
     * built below.
     */
    private static final String N = "net.mivorio.dev459376.app636516.";
    /**
     * Extra keys carry no podcast name, while actions and broadcasts do, so every manager reads
     * the same extra names.
     */
    private static final String EXTRA = N + "PlaylistManager.extra.";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FeedServer.start();
    }

    /** The list a screen hands the manager before EXPAND: key and modes, no tracks. */
    private Playlist header(String podcast) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        // substring(7) drops the leading "Podcast": "Podcast25030" gives "25030", so the name is
        // "Podcast25030/podcast_playlist_636516_459376_25030", which is the PLAYLIST_ID later
        // checked.
        b.name = podcast + "/podcast_playlist_636516_459376_" + podcast.substring(7);
        b.sourceType = Playlist.ListMode.MANUAL;
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.activityClassName = N + podcast + "_Episode";
        return b.build();
    }

    /**
     * The action carries the podcast name, for example N +
     * "Podcast25031.PlaylistManager.action.LOAD". The file is named after the podcast too, such as
     * "Podcast25031_playlist.json" in the files directory.
     */
    private Intent intent(String podcast, Class<?> manager, String action) {
        return new Intent(N + podcast + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", podcast + "_playlist.json");
    }

    /**
     * The four resource ids name arrays such as Podcast25030_track_files. SAVE_AFTER_EXPANDING
     * makes the manager also write the file and send PLAYLIST_SAVED, which some tests wait for.
     */
    private void expand(String podcast, Class<?> manager) {
        String p = podcast + "_track_";
        app.startService(intent(podcast, manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(p + "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(p + "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(p + "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(p + "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * getIdentifier returns 0 when no array of that name exists.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    /**
     * Scans every broadcast the application has sent so far, in order, so earlier results of the
     * same kind are counted too.
     */
    private List<Intent> sent(String podcast, String broadcast) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ((N + podcast + ".PlaylistManager.broadcast." + broadcast).equals(i.getAction()))
                found.add(i);
        return found;
    }

    /** The n-th (1-based) broadcast of that kind, once it is sent. */
    private Intent await(String podcast, String broadcast, int n) {
        // Waits until at least n such broadcasts exist, with 10000 as the limit, and then takes
        // the n-th by converting it to a 0-based index.
        Harness.await(broadcast, () -> sent(podcast, broadcast).size() >= n, 10000);
        return sent(podcast, broadcast).get(n - 1);
    }

    @Test
    public void expandBuildsTheListFromTheFeedThenSavesIt() {
        // The header must be set before EXPAND, because the manager fills in the list it holds.
        Podcast25030_PlaylistManager.setCurrentPlaylist(header("Podcast25030"));
        expand("Podcast25030", Podcast25030_PlaylistManager.class);
        Intent expanded = await("Podcast25030", "PLAYLIST_EXPANDED", 1);
        Playlist list = Podcast25030_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast25030/podcast_playlist_636516_459376_25030", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The live stream entry, then the feed's three episodes.
        assertEquals(4, list.size());
        assertTrue(list.getItem(0).type.isLiveStream());
        // Index 1 holds episode 3 and index 3 holds episode 1, so the feed's episodes come in
        // descending number.
        assertEquals("http://localhost:8765/podcast25030-3.ogg", list.getUri(1));
        assertEquals("Morning Notes, episode 1", list.getItem(3).title);
        // The file is checked only after PLAYLIST_SAVED, because saving follows expansion.
        await("Podcast25030", "PLAYLIST_SAVED", 1);
        assertTrue(new File(app.getFilesDir(), "Podcast25030_playlist.json").isFile());
    }

    @Test
    public void loadOfAFreshFileGivesTheSavedItems() {
        Podcast25032_PlaylistManager.setCurrentPlaylist(header("Podcast25032"));
        expand("Podcast25032", Podcast25032_PlaylistManager.class);
        await("Podcast25032", "PLAYLIST_SAVED", 1);
        Playlist built = Podcast25032_PlaylistManager.getCurrentPlaylist();
        // Clearing the held list means the LOAD below can only get its items from the saved file.
        Podcast25032_PlaylistManager.setCurrentPlaylist(null);

        app.startService(intent("Podcast25032", Podcast25032_PlaylistManager.class, "LOAD")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        await("Podcast25032", "PLAYLIST_LOADED", 1);
        Playlist loaded = Podcast25032_PlaylistManager.getCurrentPlaylist();
        // A new object with the same id and items shows the list was rebuilt from the file.
        assertNotSame(built, loaded);
        assertEquals(built.id, loaded.id);
        assertEquals(4, loaded.size());
        for (int i = 0; i < built.size(); i++)
            assertTrue(built.getItem(i).isSameItem(loaded.getItem(i)));
        assertEquals(built.getItem(1).date, loaded.getItem(1).date);
    }

    @Test
    public void loadOfAMissingOrOldFileIsRefused() throws Exception {
        // Nothing has saved Podcast25031_playlist.json yet in this test, so LOAD reports
        // NOT_FOUND.
        app.startService(intent("Podcast25031", Podcast25031_PlaylistManager.class, "LOAD"));
        assertEquals("NOT_FOUND", await("Podcast25031", "PLAYLIST_NOT_LOADED", 1).getStringExtra(EXTRA + "STATUS"));

        // This manager takes its list through setSharedPlaylist, and SAVE writes that list.
        Podcast25031_PlaylistManager.setSharedPlaylist(header("Podcast25031"));
        app.startService(intent("Podcast25031", Podcast25031_PlaylistManager.class, "SAVE"));
        await("Podcast25031", "PLAYLIST_SAVED", 1);
        // The 30 ms sleep makes the saved file older than the 10 ms limit passed next, so LOAD
        // answers STALE.
        Thread.sleep(30);
        app.startService(intent("Podcast25031", Podcast25031_PlaylistManager.class, "LOAD")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        // This is the second PLAYLIST_NOT_LOADED of the test, so n is 2.
        assertEquals("STALE", await("Podcast25031", "PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadOfAnEmptyFileEndsInError() throws Exception {
        // The files directory may not exist yet. The assertion on createNewFile confirms that a
        // new, zero-byte file was made.
        app.getFilesDir().mkdirs();
        assertTrue(new File(app.getFilesDir(), "Podcast25030_playlist.json").createNewFile());
        app.startService(intent("Podcast25030", Podcast25030_PlaylistManager.class, "LOAD"));
        assertEquals("ERROR_LOADING", await("Podcast25030", "PLAYLIST_NOT_LOADED", 1).getStringExtra(EXTRA + "STATUS"));
        // After a failed load the manager must no longer report that it is loading.
        assertFalse(Podcast25030_PlaylistManager.isLoading(app));
        assertTrue(new File(app.getFilesDir(), "Podcast25031_playlist.json").createNewFile());
        app.startService(intent("Podcast25031", Podcast25031_PlaylistManager.class, "LOAD"));
        assertEquals("ERROR_LOADING", await("Podcast25031", "PLAYLIST_NOT_LOADED", 1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(new File(app.getFilesDir(), "Podcast25032_playlist.json").createNewFile());
        app.startService(intent("Podcast25032", Podcast25032_PlaylistManager.class, "LOAD"));
        assertEquals("ERROR_LOADING", await("Podcast25032", "PLAYLIST_NOT_LOADED", 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void unreachableFeedEndsInError() {
        // With the server stopped the feed cannot be fetched, so expansion ends in ERROR and
        // PLAYLIST_EXPANDED is never sent.
        FeedServer.stop();
        Podcast25033_PlaylistManager.setCurrentPlaylist(header("Podcast25033"));
        expand("Podcast25033", Podcast25033_PlaylistManager.class);
        assertEquals("ERROR_EXPANDING", await("Podcast25033", "ERROR", 1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(sent("Podcast25033", "PLAYLIST_EXPANDED").isEmpty());
    }

    @Test
    public void cancelDuringABuildEndsIt() throws Exception {
        Podcast25033_PlaylistManager.setCurrentPlaylist(header("Podcast25033"));
        // hold keeps the feed request open, so CANCEL arrives while the build is still waiting on
        // the network.
        FeedServer.hold();
        try {
            expand("Podcast25033", Podcast25033_PlaylistManager.class);
            // Runs the main-thread work that handles the EXPAND start, so the feed request gets
            // sent.
            ShadowLooper.idleMainLooper();
            // heldRequest counts down once the server receives the feed request, which proves the
            // build is under way before CANCEL.
            assertTrue("feed requested", FeedServer.heldRequest.await(5, TimeUnit.SECONDS));
            app.startService(intent("Podcast25033", Podcast25033_PlaylistManager.class, "CANCEL"));
            ShadowLooper.idleMainLooper();
        } finally {
            // In finally, so the held request is freed even if an assertion above fails.
            FeedServer.release();
        }
        // Only after release can the build go on, notice the cancel and report
        // CANCELLED_EXPANDING.
        assertEquals("CANCELLED_EXPANDING", await("Podcast25033", "ERROR", 1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(sent("Podcast25033", "PLAYLIST_EXPANDED").isEmpty());
    }

    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() {
        Podcast25031_PlaylistManager.setSharedPlaylist(header("Podcast25031"));
        // CANCEL comes before EXPAND here, and the expand that follows must still be reported as
        // cancelled.
        app.startService(intent("Podcast25031", Podcast25031_PlaylistManager.class, "CANCEL"));
        expand("Podcast25031", Podcast25031_PlaylistManager.class);
        Podcast25032_PlaylistManager.setCurrentPlaylist(header("Podcast25032"));
        app.startService(intent("Podcast25032", Podcast25032_PlaylistManager.class, "CANCEL"));
        expand("Podcast25032", Podcast25032_PlaylistManager.class);
        assertEquals("CANCELLED_EXPANDING", await("Podcast25031", "ERROR", 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", await("Podcast25032", "ERROR", 1).getStringExtra(EXTRA + "STATUS"));
        // Lets any remaining work finish, so the counts of 1 show that no second ERROR follows.
        Harness.idle();
        assertEquals(1, sent("Podcast25031", "ERROR").size());
        assertEquals(1, sent("Podcast25032", "ERROR").size());
        // Both ways of reading a manager's status return the cancelled state: getStatus for one
        // manager and readStatus for the other.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast25031_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast25032_PlaylistManager.readStatus(app));
    }
}
