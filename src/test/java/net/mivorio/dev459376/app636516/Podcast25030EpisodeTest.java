/*
 * Drives podcast 25030's episode screen under Robolectric. Each test opens the screen by tapping a
 * row of the list that Podcast25030Test's helpers open, then checks playback controls, status
 * text, the toolbar menu and the download cache against the player and cache services that Harness
 * looks up. Several tests step back to the list to check that a row and its screen agree.
 * Downloads that must be caught mid-transfer hold the feed server's response, step the main looper
 * by hand and release the hold in a finally block, so a failed assertion cannot leave later
 * requests waiting.
 */
package net.mivorio.dev459376.app636516;

import static net.mivorio.dev459376.app636516.Podcast25030Test.FEED;
import static net.mivorio.dev459376.app636516.Podcast25030Test.awaitPlaying;
import static net.mivorio.dev459376.app636516.Podcast25030Test.openList;
import static net.mivorio.dev459376.app636516.Podcast25030Test.option;
import static net.mivorio.dev459376.app636516.Podcast25030Test.player;
import static net.mivorio.dev459376.app636516.Podcast25030Test.row;
import static net.mivorio.dev459376.app636516.Podcast25030Test.rowText;
import static net.mivorio.dev459376.app636516.Podcast25030Test.select;
import static net.mivorio.dev459376.app636516.Podcast25030Test.shared;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The tall qualifier leaves room for all four rows to be laid out, which row() needs because it
 * reads them as RecyclerView children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast25030EpisodeTest {

    @Before
    public void setUp() throws Exception {
        // Every test needs the feed server running before the list loads its feed.
        FeedServer.start();
    }

    /** Opens the list from the home screen and taps a row. */
    static Podcast25030_Episode openEpisode(int index) {
        // Row indexes count from the top, where row 0 is the live stream, so row 1 holds FEED
        // 3.ogg, row 2 holds FEED 2.ogg and row 3 holds FEED 1.ogg, as the tests below pair them.
        row(openList(), index).performClick();
        Harness.idle();
        return (Podcast25030_Episode) Harness.top();
    }

    static String text(Activity screen, int id) {
        // The cast assumes the id names a TextView; toString turns the possibly styled text into
        // the plain string the assertions compare.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean offered(Activity screen, int id) {
        // findItem must find the id, so this reports whether an existing item is currently shown
        // rather than whether it exists.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    @Test
    public void playsPausesSeeksRewindsAndStopsWithTheSeekBarAndTimesFollowing() {
        Podcast25030_Episode episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        // Row 2 plays FEED 2.ogg, whose media lasts a minute, as the 1:00 total shows.
        awaitPlaying(FEED + "2.ogg");
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Two seconds of simulated time put the bar at 2000, so progress counts milliseconds.
        Harness.advance(2000);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals("1:00", text(episode, R.id.time_total));
        // The user moves the bar (by key): the player seeks there.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Harness.idle();
        // One right-arrow press takes progress from 2000 to 5000, and the player position follows
        // the bar.
        assertEquals(5000, seekBar.getProgress());
        assertTrue(player().getPosition() >= 5000);
        assertEquals("0:05", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        Harness.idle();
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // Pausing brings the play button back and sets the status line to the paused string.
        assertEquals(episode.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        option(episode, R.id.rewind);
        // Rewind while paused sets the position, the bar and the clock to zero together.
        assertEquals(0, player().getPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        option(episode, R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void statusLineAndRowFollowPlayPausePlayAndStopStreamedAndFromADownload() {
        Podcast25030_Episode episode = openEpisode(1);
        View play = episode.findViewById(R.id.play);
        play.performClick();
        awaitPlaying(FEED + "3.ogg");
        // Playing a track that has no download shows the streaming status, and resuming after a
        // pause shows it again.
        assertEquals(episode.getString(R.string.cache_state_streaming), text(episode, R.id.status_text));
        episode.findViewById(R.id.pause).performClick();
        Harness.idle();
        assertEquals(episode.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        play.performClick();
        awaitPlaying(FEED + "3.ogg");
        assertEquals(episode.getString(R.string.cache_state_streaming), text(episode, R.id.status_text));
        episode.findViewById(R.id.pause).performClick();
        option(episode, R.id.stop);
        // After stop the status line is empty.
        assertEquals("", text(episode, R.id.status_text));
        // The play button's long press offers Stream again (its id 14).
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.onCreateContextMenu(menu, play, null);
        assertNotNull(menu.findItem(14));

        // Back on the list, row 1 must read the same empty status; the row's context menu then
        // repeats the cycle.
        Harness.back();
        Podcast25030 list = (Podcast25030) Harness.top();
        assertEquals("", rowText(list, 1));
        select(list, 1, R.string.audio_context_menu_stream);
        awaitPlaying(FEED + "3.ogg");
        assertEquals(list.getString(R.string.cache_state_streaming), rowText(list, 1));
        select(list, 1, R.string.audio_context_menu_stop);
        // Playback is stopped before downloading, so the next play uses the cached copy.
        select(list, 1, R.string.audio_context_menu_download);
        Harness.await("downloaded", () -> Harness.service(AudioCacheService.class).isCached(FEED + "3.ogg"), 10000);
        select(list, 1, R.string.audio_context_menu_play);
        awaitPlaying(FEED + "3.ogg");
        // Playing the cached file reads as playing rather than streaming.
        assertEquals(list.getString(R.string.cache_state_playing), rowText(list, 1));
        select(list, 1, R.string.audio_context_menu_pause);
        assertEquals(list.getString(R.string.cache_state_paused), rowText(list, 1));
        // Reopening the episode while paused must show the paused state taken from the player.
        row(list, 1).performClick();
        Harness.idle();
        episode = (Podcast25030_Episode) Harness.top();
        assertEquals(episode.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        episode.findViewById(R.id.play).performClick();
        awaitPlaying(FEED + "3.ogg");
        assertEquals(episode.getString(R.string.cache_state_playing), text(episode, R.id.status_text));
    }

    @Test
    public void aFeedEpisodeShowsItsDescriptionAsTextAndItsDurationBeforeItPlays() throws Exception {
        // Serves the feed file with its duration tag changed, so the screen's total must come from
        // the feed before any playback; 1:02:03 is 3600 + 120 + 3 = 3723 seconds.
        FeedServer.texts.put("/podcast25030.xml", new String(Files.readAllBytes(Paths.get("stubs/feeds/podcast25030.xml")))
                .replace("<itunes:duration>0:01</itunes:duration>", "<itunes:duration>1:02:03</itunes:duration>"));
        Podcast25030_Episode episode = openEpisode(2);
        assertEquals("Episode 2 of Morning Notes: notes and talk.", text(episode, R.id.description_text));
        assertEquals("1:02:03", text(episode, R.id.time_total));
        // The bar's max is that duration in milliseconds, 3723 × 1000 = 3723000.
        assertEquals(3723000, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
        // Opening the screen starts no playback, and the player service may not exist yet.
        assertTrue(player() == null || player().isStopped());
    }

    /**
     * Unlike option, this does not call Harness.idle, so a held download can be stepped with
     * ShadowLooper alone.
     */
    static void pick(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void downloadsWithProgressCancelsDeletesAndShares() throws Exception {
        Podcast25030_Episode episode = openEpisode(1);
        AudioCacheService cache = Harness.service(AudioCacheService.class);
        // Holding the server keeps the download in progress until release, so the cancel item can
        // be seen and used.
        FeedServer.hold();
        try {
            pick(episode, R.id.download);
            ShadowLooper.idleMainLooper();
            // Waits for the request to reach the server before the menu is checked.
            assertTrue(FeedServer.heldRequest.await(5, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            assertTrue(offered(episode, R.id.cancel_download));
            pick(episode, R.id.cancel_download);
            ShadowLooper.idleMainLooper();
        } finally {
            // Released in finally so that later requests are not left waiting after a failure.
            FeedServer.release();
        }
        Harness.idle();
        assertEquals(episode.getString(R.string.cache_state_cancelled), text(episode, R.id.status_text));
        // A cancelled download leaves no cached file.
        assertFalse(cache.isCached(FEED + "3.ogg"));

        List<String> progress = new ArrayList<>();
        // Records the status text at each progress broadcast, to show that progress is displayed
        // while the download runs.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(text(episode, R.id.status_text));
            }
        }, new IntentFilter(FileDownloader.BROADCAST_PROGRESS));
        option(episode, R.id.download);
        Harness.await("downloaded", () -> cache.isCached(FEED + "3.ogg"), 10000);
        // The first recorded status must read as "Downloading X of Y"; the whole list is the
        // failure message.
        assertTrue(progress.toString(), progress.get(0).matches("Downloading .* of .*"));
        assertEquals(episode.getString(R.string.cache_state_downloaded), text(episode, R.id.status_text));
        // Once the file is downloaded, the menu offers delete instead of download.
        assertFalse(offered(episode, R.id.download));
        assertTrue(offered(episode, R.id.delete));

        option(episode, R.id.delete);
        // Deletion is awaited like the download because it does not finish within the click.
        Harness.await("deleted", () -> !cache.isCached(FEED + "3.ogg"), 10000);
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertFalse(offered(episode, R.id.delete));

        option(episode, R.id.share);
        // The share text joins the title, the date in brackets and the episode's URL.
        assertEquals("Listening to Morning Notes, episode 3 (Jan 20, 2025) " + FEED + "3.ogg",
                shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEpisodeScreenOpenedWithoutATrackOffersNoDownload() {
        openEpisode(2);
        Harness.back();
        // The list's playlist is still with the manager; the screen is opened with no track.
        Activity episode = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), Podcast25030_Episode.class));
        assertTrue(episode instanceof Podcast25030_Episode);
        // With no track, the screen shows neither download nor delete.
        assertFalse(offered(episode, R.id.download));
        assertFalse(offered(episode, R.id.delete));
    }

    @Test
    public void afterARestartDownloadedEpisodesStillShowAsDownloaded() {
        // Row 3 is the first episode, FEED 1.ogg.
        option(openEpisode(3), R.id.download);
        Harness.await("downloaded", () -> Harness.service(AudioCacheService.class).isCached(FEED + "1.ogg"), 10000);
        while (Harness.top() != null)
            Harness.back();
        // With no screen left, the cache service has ended, so the next list must read the
        // download state again.
        assertNull(Harness.service(AudioCacheService.class));

        Podcast25030 list = openList();
        // The fresh list still shows row 3 as downloaded.
        assertEquals(list.getString(R.string.cache_state_downloaded), rowText(list, 3));
        row(list, 3).performClick();
        Harness.idle();
        // The episode screen's menu follows the cache once its file is loaded.
        assertTrue(offered(Harness.top(), R.id.delete));
        assertFalse(offered(Harness.top(), R.id.download));
    }

    @Test
    public void aDownloadWithNoStorageShowsItsMessageAndDownloadsNothing() throws Exception {
        // Sets the default play mode to download, so pressing play needs external storage, as the
        // toast below shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast25030_Episode episode = openEpisode(2);
        // Storage is unmounted only after the screen is open, so just play and download meet it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        episode.findViewById(R.id.play).performClick();
        Harness.idle();
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        option(episode, R.id.download);
        // Neither play nor the download option left the file in the cache, and nothing plays.
        assertFalse(Harness.service(AudioCacheService.class).contains(FEED + "2.ogg"));
        assertFalse(player().isPlaying());

        // Mounted, a file where the cache directory would be leaves no storage either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This is the app's cache folder under external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/net.mivorio.dev459376.app636516/cache");
        // Removes the folder if it is there and empty, so a plain file can take its place;
        // createNewFile returns true only when nothing was at the path.
        dir.delete();
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        episode.findViewById(R.id.play).performClick();
        Harness.idle();
        // The toast count checks that the blocked folder also produced a storage message on play.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(Harness.service(AudioCacheService.class).contains(FEED + "2.ogg"));
    }
}
