/*
 * Drives the Podcast 25031 screen through Robolectric the way a user would, and checks the
 * results. Each test starts the local feed server, opens the screen from the home list and waits
 * until the feed's four rows and both audio services exist. It then works the long-press row menu,
 * the player bar buttons, the seek bar and the options menu. Results are read back from
 * AudioService, AudioCacheService, the on-screen text and the intents that Harness records as sent
 * elsewhere. Most waits use Harness.await, but download steps use rowMenu and spin, which run only
 * the main looper so that a download held at the server can be caught mid-flight.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.mivorio.dev459376.app636516.AudioService.PlaybackState;
import net.mivorio.dev459376.app636516.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/** Podcast 25031's list: rows are the bundled welcome (0) and the feed's episodes 3, 2, 1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Podcast25031Test {
    /**
     * Media URIs of the feed's episodes 3 and 2, which are rows 1 and 2 of the list. Tests compare
     * them with the player's current item and use them as the cache's keys.
     */
    static final String EP3 = "http://localhost:8765/podcast25031-3.ogg";
    static final String EP2 = "http://localhost:8765/podcast25031-2.ogg";

    @Before
    public void setUp() throws Exception {
        // The server must be up before any screen opens, because open waits for the four rows that
        // the feed supplies.
        FeedServer.start();
    }

    /** Home → Podcast 25031, once the feed is in. */
    static Podcast25031 open() {
        // Harness.start brings up the home screen. Its list of screens is searched by title string
        // rather than by a fixed position, so the order of the home entries does not matter.
        Activity home = Harness.start();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        int at = 0;
        // There is no bound on this loop, so the title must be present in the home list.
        while (!screens.getAdapter().getItem(at).equals(home.getString(R.string.Podcast25031_activity_title)))
            at++;
        // getChildAt indexes laid-out children. That index matches the adapter position only while
        // the list is unscrolled and the row is on screen.
        screens.performItemClick(screens.getChildAt(at), at, at);
        // Waits up to 10 s for all of these: this screen on top, its recycler with an adapter,
        // four rows (the welcome plus three episodes), and both services bound. The adapter null
        // check guards getItemCount until the adapter is attached.
        Harness.await("the feed", () -> Harness.top() instanceof Podcast25031
                && ((RecyclerView) Harness.top().findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) Harness.top().findViewById(R.id.recycler)).getAdapter().getItemCount() == 4
                && Harness.service(AudioService.class) != null && Harness.service(AudioCacheService.class) != null, 10000);
        return (Podcast25031) Harness.top();
    }

    /**
     * Returns the laid-out child at index, so row numbers equal adapter positions only while the
     * recycler is unscrolled.
     */
    static View row(Activity a, int index) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(index);
    }

    /**
     * Long-presses a row and chooses the action titled res (0: just close); returns the menu's titles.
     * Runs only the main looper, so that a download can be watched.
     */
    static String rowMenu(Activity a, int index, int res) {
        // The long press is expected to show an AlertDialog list, and the most recently shown
        // dialog is taken to be that menu.
        row(a, index).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        StringBuilder titles = new StringBuilder();
        int chosen = -1;
        // Every title is appended as "title|", so callers can check what was offered. For example,
        // after a download is deleted, the returned text must still contain "Play|".
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String title = items.getAdapter().getItem(i).toString();
            titles.append(title).append('|');
            // A res of 0 never matches, so the menu is only listed and then closed.
            if (res != 0 && title.equals(a.getString(res)))
                chosen = i;
        }
        // If a requested action is missing, the test fails with the full list of titles, so the
        // message shows what the row offered instead.
        if (chosen >= 0)
            items.performItemClick(items.getChildAt(chosen), chosen, chosen);
        else if (res != 0)
            fail("no " + a.getString(res) + " in " + titles);
        // The dialog is dismissed even after a click, so the next call's getLatestDialog cannot
        // pick up a stale menu.
        dialog.dismiss();
        // Lets the work posted by the click run before the caller checks state. That work includes
        // starting playback or queuing a download.
        ShadowLooper.idleMainLooper();
        return titles.toString();
    }

    static AudioService player() {
        return Harness.service(AudioService.class);
    }

    static AudioCacheService cache() {
        return Harness.service(AudioCacheService.class);
    }

    /** Runs only the main looper until done: Harness.idle() would wait for a running download. */
    static void spin(String what, BooleanSupplier done) {
        // Tests done first, then idles the main looper once per round. It fails with what as the
        // message once 5 s of wall-clock time pass without done becoming true.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); ShadowLooper.idleMainLooper())
            assertTrue(what, System.currentTimeMillis() < end);
    }

    static void awaitState(PlaybackState state) {
        // Polls the service's state for up to 5 s and uses the state's name as the failure
        // message.
        Harness.await(state.name(), () -> player().getState() == state, 5000);
    }

    @Test
    public void listShowsFeedAndTapOpensEpisode() {
        Podcast25031 list = open();
        String text = Harness.screenText();
        // The screen text ends each view's text with a newline, so each match also pins where a
        // line ends. Row 1 shows the title and then the date on the next line.
        assertTrue(text, text.contains("Welcome to the Kitchen Table\n")
                && text.contains("Kitchen Table, episode 3\nJan 21, 2025\n") && text.contains("Kitchen Table, episode 1\n"));
        // Row 1 is episode 3, the second of the four rows, so the episode screen must read "2 of
        // 4".
        row(list, 1).performClick();
        Harness.idle();
        assertTrue(Harness.top() instanceof Podcast25031_Episode);
        text = Harness.screenText();
        assertTrue(text, text.contains("Kitchen Table, episode 3\n") && text.contains("2 of 4\n")
                && text.contains("Episode 3 of Kitchen Table: notes and talk."));
    }

    @Test
    public void rowMenuPlaysPausesRewindsStopsAndStreams() {
        Podcast25031 list = open();
        // Row 0 is the bundled welcome, so playing it leaves the player at track index 0.
        rowMenu(list, 0, R.string.audio_context_menu_play);
        awaitState(PlaybackState.Playing);
        assertEquals(0, player().trackIndex);
        // Advancing 3000 ms of simulated time must move the position to at least 3000, which shows
        // that the clock drives playback.
        Harness.advance(3000);
        assertTrue(player().getPosition() >= 3000);
        rowMenu(list, 0, R.string.audio_context_menu_pause);
        awaitState(PlaybackState.Paused);
        // Rewinding while paused must put the position back to exactly 0.
        rowMenu(list, 0, R.string.audio_context_menu_rewind);
        assertEquals(0, player().getPosition());
        rowMenu(list, 0, R.string.audio_context_menu_stop);
        awaitState(PlaybackState.Stopped);
        // Row 2 is episode 2. Streaming it is confirmed both by isStreaming and by the current
        // item equalling EP2.
        rowMenu(list, 2, R.string.audio_context_menu_stream);
        awaitState(PlaybackState.Playing);
        assertTrue(player().isStreaming());
        assertEquals(EP2, player().getCurrentItem().uri);
    }

    @Test
    public void rowMenuDownloadsDeletesCancelsAndShares() {
        Podcast25031 list = open();
        // Row 1 is episode 3. Once it is cached, the row's line after the date reads "Downloaded".
        rowMenu(list, 1, R.string.audio_context_menu_download);
        Harness.await("download", () -> cache().isCached(EP3), 5000);
        assertTrue(Harness.screenText().contains("Kitchen Table, episode 3\nJan 21, 2025\nDownloaded\n"));
        assertTrue(rowMenu(list, 1, R.string.audio_context_menu_delete).contains("Play|"));
        Harness.await("deleted", () -> !cache().isCached(EP3), 5000);

        // Download-and-play must leave the file cached and the player reading it locally rather
        // than streaming.
        rowMenu(list, 1, R.string.audio_context_menu_download_and_play);
        awaitState(PlaybackState.Playing);
        assertTrue(cache().isCached(EP3) && player().isLocalPlayback());

        // hold makes the server keep the next request open. The finally block releases it even if
        // a step inside fails, so later requests are not left waiting.
        FeedServer.hold();
        try {
            rowMenu(list, 2, R.string.audio_context_menu_download);
            // Waits until the cache reports DOWNLOADING and the server's heldRequest latch reads
            // zero. Only then is there a running download for the cancel to act on.
            spin("downloading", () -> cache().getStatus(EP2) == CacheState.DOWNLOADING && FeedServer.heldRequest.getCount() == 0);
            rowMenu(list, 2, R.string.audio_context_menu_cancel_download);
        } finally {
            FeedServer.release();
        }
        // After the release, the cancelled download must settle in CANCELLED and leave nothing
        // cached.
        Harness.await("cancelled", () -> cache().getStatus(EP2) == CacheState.CANCELLED, 5000);
        assertFalse(cache().isCached(EP2));

        // Row 3 is episode 1. Its share intent is the last one recorded in Harness.elsewhere.
        rowMenu(list, 3, R.string.audio_context_menu_share);
        Harness.idle();
        Intent share = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Kitchen Table, episode 1"));
    }

    @Test
    public void playerButtonsPlayMovePauseStopAndRepeat() {
        Podcast25031 list = open();
        View time = list.findViewById(R.id.time_current);
        // Play on the bar starts at track index 0, and next and previous then move to index 1 and
        // back again.
        list.findViewById(R.id.play).performClick();
        awaitState(PlaybackState.Playing);
        list.findViewById(R.id.next).performClick();
        Harness.await("next", () -> player().trackIndex == 1 && player().isPlaying(), 5000);
        list.findViewById(R.id.prev).performClick();
        Harness.await("previous", () -> player().trackIndex == 0 && player().isPlaying(), 5000);
        // 2000 ms of simulated playback reads "0:02" in the elapsed-time view.
        Harness.advance(2000);
        assertEquals("0:02", ((TextView) time).getText().toString());

        list.findViewById(R.id.pause).performClick();
        awaitState(PlaybackState.Paused);
        // While paused, the elapsed time blinks: it is hidden 500 ms after the pause and shown
        // again 500 ms after that.
        Harness.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Harness.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        Harness.advance(500);
        // Stop is pressed 1500 ms after the pause, partway through a blink. It must still leave
        // the view visible and reset to "0:00".
        list.findViewById(R.id.stop).performClick();
        awaitState(PlaybackState.Stopped);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:00", ((TextView) time).getText().toString());

        View repeat = list.findViewById(R.id.indicator_repeat);
        // Each tap moves the mode one step. A fresh start sits at OFF, so three taps give
        // ONE_TRACK, ALL_TRACKS and then OFF again.
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Playlist.RepeatMode mode : cycle) {
            repeat.performClick();
            assertEquals(mode, player().getPlaylist().repeatMode);
        }
    }

    @Test
    public void playerBarPlayOnAFreshStartGoesOnToTheNextEpisodeAtTheEnd() {
        Podcast25031 list = open();
        list.findViewById(R.id.play).performClick();
        Harness.await("first", () -> player().trackIndex == 0 && player().isPlaying(), 5000);
        // Advancing one second past the media's duration ends the welcome track. Playback must
        // then continue with EP3, the next row.
        Harness.advance(Harness.MEDIA_DURATION + 1000);
        Harness.await("next", () -> player().isPlaying() && EP3.equals(player().getCurrentItem().uri), 5000);
    }

    @Test
    public void switchingPodcastsKeepsTheOtherPodcastsDownload() {
        // Row 2 of Podcast 25030 is streamed and stopped before row 1 of that podcast is
        // downloaded.
        Podcast25030 morning = Podcast25030Test.openList();
        Podcast25030Test.select(morning, 2, R.string.audio_context_menu_stream);
        awaitState(PlaybackState.Playing);
        Podcast25030Test.select(morning, 2, R.string.audio_context_menu_stop);
        Podcast25030Test.select(morning, 1, R.string.audio_context_menu_download);
        Harness.await("downloaded", () -> cache().isCached(Podcast25030Test.FEED + "3.ogg"), 10000);
        // Leaving that podcast, then opening and leaving this one, must not lose the other
        // podcast's download: its row 1 must still read as downloaded.
        Harness.back();
        open();
        Harness.back();
        morning = Podcast25030Test.openList();
        assertEquals(morning.getString(R.string.cache_state_downloaded), Podcast25030Test.rowText(morning, 1));
    }

    @Test
    public void seekBarFollowsThePlayerAndIsBackAtZeroAfterStop() {
        Podcast25031 list = open();
        SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
        list.findViewById(R.id.play).performClick();
        awaitState(PlaybackState.Playing);
        Harness.advance(2000);
        // The seek bar's maximum is the media duration in ms. Its progress must lie between the
        // 2000 ms just advanced and the player's live position.
        assertEquals(Harness.MEDIA_DURATION, bar.getMax());
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() <= player().getPosition());
        list.findViewById(R.id.stop).performClick();
        awaitState(PlaybackState.Stopped);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void optionsMenuSharesGoesToCurrentRepeatsStopsRefreshesAndOpensPreferences() {
        Podcast25031 list = open();
        // Streams row 1 (episode 3), so the share text must end with its title and its stream URI,
        // joined by a space.
        rowMenu(list, 1, R.string.audio_context_menu_stream);
        awaitState(PlaybackState.Playing);
        shadowOf(list).clickMenuItem(R.id.share);
        Harness.idle();
        Intent share = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("Kitchen Table, episode 3 " + EP3));

        // Going to the current track opens the episode screen for the playing item, and back
        // returns to the list.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Harness.idle();
        assertTrue(Harness.top() instanceof Podcast25031_Episode);
        assertTrue(Harness.screenText().contains("Kitchen Table, episode 3\n"));
        Harness.back();

        // This option sets ALL_TRACKS directly, without cycling through the other modes.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        shadowOf(list).clickMenuItem(R.id.stop);
        awaitState(PlaybackState.Stopped);

        // Counts the PLAYLIST_EXPANDED broadcasts before the refresh. The wait ends once one more
        // has been sent, and the list must still hold four rows.
        int expanded = broadcasts("Podcast25031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        shadowOf(list).clickMenuItem(R.id.refresh);
        Harness.await("refresh", () -> broadcasts("Podcast25031.PlaylistManager.broadcast.PLAYLIST_EXPANDED") > expanded, 5000);
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

        shadowOf(list).clickMenuItem(R.id.preferences);
        Harness.idle();
        assertTrue(Harness.top() instanceof PodcastPreferences);
    }

    /**
     * Counts the recorded broadcasts whose action is the app's package prefix followed by action.
     * The recorded list keeps every broadcast of the application, so the count only grows during a
     * test.
     */
    static int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            n += ("net.mivorio.dev459376.app636516." + action).equals(i.getAction()) ? 1 : 0;
        return n;
    }

    @Test
    public void trackInfoShowsTheBundledEpisodesTags() {
        // The bundled welcome is read through a file descriptor. Mapping every descriptor to the
        // key "welcome.ogg" lets the metadata added below be found for that file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "welcome.ogg");
        DataSource welcome = DataSource.toDataSource("welcome.ogg");
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Baker");
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kitchen Table");
        ShadowMediaMetadataRetriever.addMetadata(welcome, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        // The screen is opened only after the metadata is registered, so the tags are in place
        // before the track info reads them.
        Podcast25031 list = open();
        rowMenu(list, 0, R.string.audio_context_menu_track_info);
        // Waits on the screen's showingTrackInfo flag rather than on the dialog itself.
        Harness.await("track info", () -> list.showingTrackInfo, 5000);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Welcome to the Kitchen Table", text(info, R.id.title_text));
        // The four fields are joined with "|", so a single failure message reports all of them.
        assertEquals("Ann Baker|Kitchen Table|2025|A few words before the first cup.", text(info, R.id.artist_text)
                + "|" + text(info, R.id.album_text) + "|" + text(info, R.id.year_text) + "|" + text(info, R.id.description_text));
        // the read is over: nothing is left pending for a recreated screen to fetch again
        assertNull(list.pendingTrackItem);
        assertNull(list.trackInfoTask);
    }

    /**
     * Reads the text of the TextView with that id under parent.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
