/*
 * Holds the shared helpers for podcast 25030's Robolectric tests, along with the list screen's own
 * tests; Podcast25030EpisodeTest imports the helpers statically. The helpers open the list from
 * the home screen, reach rows and their context menus, pick toolbar options, read a row's status
 * and the player service, and wait until a given URL is playing. Each helper that acts calls
 * Harness.idle afterwards, so the next assertion sees settled state. The tests cover the list's
 * content, the row menu's stream, download, cancel and delete flows, the player bar, repeat mode,
 * the options menu, a feed refresh and the track info dialog.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast25030Test {
    /**
     * Prefix of every episode URL; adding the episode number and .ogg names one file, so FEED +
     * "3.ogg" is the episode at row 1.
     */
    static final String FEED = "http://localhost:8765/podcast25030-";

    @Before
    public void setUp() throws Exception {
        // The list reads its feed from this server, so it must be running first.
        FeedServer.start();
    }

    /** Opens the podcast from the home screen and waits for the feed's episodes. */
    static Podcast25030 openList() {
        ListView screens = (ListView) Harness.start().findViewById(R.id.screens);
        // The click position is Podcast25030's index in HomeActivity.SCREENS, so the click follows
        // that array's order.
        screens.performItemClick(null, Arrays.asList(HomeActivity.SCREENS).indexOf(Podcast25030.class), 0);
        // Waits up to 20 s until the list is on top and all four rows are laid out: the live
        // stream and three episodes.
        Harness.await("the feed's episodes", () -> Harness.top() instanceof Podcast25030
                && ((RecyclerView) Harness.top().findViewById(R.id.recycler)).getChildCount() == 4, 20000);
        return (Podcast25030) Harness.top();
    }

    static View row(Activity list, int index) {
        // getChildAt counts laid-out views, so the index matches the adapter position only while
        // every row fits on the screen, which the tall qualifier gives.
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The row's context menu entry with this title, or null. */
    static MenuItem rowMenu(Activity list, int index, int title) {
        // Builds the menu the row would show on a long press, so its entries follow the row's
        // current state.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, index).createContextMenu(menu);
        // Matches on the localized title, so callers name an entry by its string resource; the
        // first match is returned.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(list.getString(title)))
                return menu.getItem(i);
        // Returning null lets tests assert that an entry is hidden, for example that there is no
        // play entry before a download.
        return null;
    }

    static void select(Activity list, int index, int title) {
        // Goes straight to the screen's item handler, as a tap on the entry would, then lets the
        // work settle.
        list.onContextItemSelected(rowMenu(list, index, title));
        Harness.idle();
    }

    /** Picks an item of the screen's options menu (on its toolbar). */
    static void option(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Idling lets the service calls started by the item finish before the caller asserts.
        Harness.idle();
    }

    static String rowText(Activity list, int index) {
        // Each row has its own status line, which tests compare with the cache and player state
        // strings or with "".
        return ((TextView) row(list, index).findViewById(R.id.row_status)).getText().toString();
    }

    static AudioService player() {
        // Null when the service is not running, as after all screens have closed.
        return Harness.service(AudioService.class);
    }

    static void awaitPlaying(String uri) {
        // Both checks matter, because a previous track may still be playing, for example the
        // stream before next is pressed; the wait lasts up to 10 s.
        Harness.await("playing " + uri, () -> player().isPlaying() && player().getCurrentItem().uri.equals(uri), 10000);
    }

    static Intent shared() {
        // Takes the last intent the app sent outside itself and requires it to be a send action.
        Intent send = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void listShowsTheFeedAndATapOpensTheEpisode() {
        Podcast25030 list = openList();
        // screenText joins the visible texts with newlines, so a row's title and date read as two
        // lines.
        String text = Harness.screenText();
        for (String line : new String[] {"Morning Notes live", "Morning Notes, episode 3\nJan 20, 2025",
                "Morning Notes, episode 2\nJan 13, 2025", "Morning Notes, episode 1\nJan 6, 2025"})
            assertTrue(text, text.contains(line));

        row(list, 2).performClick();
        Harness.idle();
        assertTrue(Harness.top() instanceof Podcast25030_Episode);
        text = Harness.screenText();
        // "3 of 4" is the tapped row's position 2 plus one, out of four rows.
        assertTrue(text, text.contains("Morning Notes, episode 2\nJan 13, 2025\n3 of 4\n"));
        assertTrue(text, text.contains("Episode 2 of Morning Notes: notes and talk."));
    }

    @Test
    public void rowMenuStreamsPausesRewindsStopsAndShares() {
        Podcast25030 list = openList();
        // Row 2 is episode 2, FEED 2.ogg.
        select(list, 2, R.string.audio_context_menu_stream);
        awaitPlaying(FEED + "2.ogg");
        assertTrue(player().isStreaming());
        Harness.advance(2000);
        select(list, 2, R.string.audio_context_menu_pause);
        assertTrue(player().isPaused());
        // Two seconds of play leave the position at 2000 ms or more.
        assertTrue(player().getPosition() >= 2000);
        select(list, 2, R.string.audio_context_menu_rewind);
        assertEquals(0, player().getPosition());
        select(list, 2, R.string.audio_context_menu_stop);
        assertTrue(player().isStopped());
        // Once playback has stopped, the row no longer offers stop.
        assertNull(rowMenu(list, 2, R.string.audio_context_menu_stop));

        select(list, 2, R.string.audio_context_menu_share);
        assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains("Morning Notes, episode 2"));
    }

    @Test
    public void rowMenuDownloadsPlaysDeletesCancelsAndDownloadsAndPlays() throws Exception {
        Podcast25030 list = openList();
        // A row that is not cached offers no play entry.
        assertNull(rowMenu(list, 1, R.string.audio_context_menu_play));
        select(list, 1, R.string.audio_context_menu_download);
        AudioCacheService cache = Harness.service(AudioCacheService.class);
        Harness.await("downloaded", () -> cache.isCached(FEED + "3.ogg"), 10000);
        assertEquals(list.getString(R.string.cache_state_downloaded), rowText(list, 1));
        select(list, 1, R.string.audio_context_menu_play);
        awaitPlaying(FEED + "3.ogg");
        // Playing after the download reads from the cached file.
        assertTrue(player().isLocalPlayback());
        select(list, 1, R.string.audio_context_menu_stop);
        select(list, 1, R.string.audio_context_menu_delete);
        Harness.await("deleted", () -> !cache.isCached(FEED + "3.ogg"), 10000);
        // Deletion is confirmed with a toast.
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Holding the server keeps row 2's download open, so cancel reaches it mid-transfer.
        FeedServer.hold();
        try {
            // Calls the handler directly instead of select, so only the main looper is stepped
            // while the request is held.
            list.onContextItemSelected(rowMenu(list, 2, R.string.audio_context_menu_download));
            ShadowLooper.idleMainLooper();
            assertTrue(FeedServer.heldRequest.await(5, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            list.onContextItemSelected(rowMenu(list, 2, R.string.audio_context_menu_cancel_download));
            ShadowLooper.idleMainLooper();
        } finally {
            FeedServer.release();
        }
        Harness.idle();
        assertFalse(cache.isCached(FEED + "2.ogg"));
        // The cancelled download stays in the cache with the CANCELLED state.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(FEED + "2.ogg"));

        // Row 3, FEED 1.ogg, is downloaded and then played; caching is checked once it is playing.
        select(list, 3, R.string.audio_context_menu_download_and_play);
        awaitPlaying(FEED + "1.ogg");
        assertTrue(cache.isCached(FEED + "1.ogg"));
    }

    @Test
    public void aListDownloadIsStillDownloadedInANewProcessAfterThePlayerRan() {
        Podcast25030 list = openList();
        // The stream is played first so that the player service has run before the download.
        select(list, 2, R.string.audio_context_menu_stream);
        awaitPlaying(FEED + "2.ogg");
        select(list, 2, R.string.audio_context_menu_stop);
        select(list, 1, R.string.audio_context_menu_download);
        Harness.await("downloaded", () -> Harness.service(AudioCacheService.class).isCached(FEED + "3.ogg"), 10000);
        while (Harness.top() != null)
            Harness.back();
        // Ends the simulated process, so the list below reads the cached state again.
        Harness.endProcess();
        list = openList();
        // Row 1's downloaded status survives the new process.
        assertEquals(list.getString(R.string.cache_state_downloaded), rowText(list, 1));
    }

    static void click(Activity list, int id) {
        // Clicks a player bar button by id and lets the work settle.
        list.findViewById(id).performClick();
        Harness.idle();
    }

    @Test
    public void playerButtonsPlayPauseStopAndMoveWhileTheTimeFollows() {
        Podcast25030 list = openList();
        click(list, R.id.play);
        // The bar's play button starts the live stream at row 0.
        awaitPlaying("http://localhost:8765/stream.ogg");
        click(list, R.id.next);
        // Next moves on to row 1, FEED 3.ogg.
        awaitPlaying(FEED + "3.ogg");
        // The track left behind no longer reads as streaming.
        assertEquals("", rowText(list, 0));
        Harness.advance(3000);
        TextView time = (TextView) list.findViewById(R.id.time_current);
        // Three seconds of simulated time read as 0:03.
        assertEquals("0:03", time.getText().toString());
        click(list, R.id.pause);
        assertTrue(player().isPaused());
        Harness.advance(500);
        // While paused, the time blinks: it is hidden after 500 ms and visible again after another
        // 500.
        assertEquals(View.INVISIBLE, time.getVisibility());
        Harness.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(list, R.id.prev);
        awaitPlaying("http://localhost:8765/stream.ogg");
        click(list, R.id.stop);
        assertTrue(player().isStopped());
        // Stopping resets the clock to 0:00.
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void playerBarPlayOnAFreshStartGoesOnToTheNextEpisodeAtTheEnd() {
        Podcast25030 list = openList();
        click(list, R.id.play);
        awaitPlaying("http://localhost:8765/stream.ogg");
        // Going one second past the stream's media length ends it, and playback moves on to the
        // next row's episode.
        Harness.advance(Harness.MEDIA_DURATION + 1000);
        awaitPlaying(FEED + "3.ogg");
    }

    @Test
    public void repeatButtonCyclesOneAllOff() {
        Podcast25030 list = openList();
        // Each press moves to the next mode in this order and announces it with a toast; after
        // three presses repeat is off.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int toast : toasts) {
            click(list, R.id.indicator_repeat);
            assertEquals(list.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuSharesSetsRepeatGoesToTheEpisodeStopsOpensPreferencesAndRefreshes() throws Exception {
        Podcast25030 list = openList();
        select(list, 3, R.string.audio_context_menu_stream);
        awaitPlaying(FEED + "1.ogg");
        option(list, R.id.share);
        // For a track started from the list, the share text has no bracketed date, unlike the
        // episode screen's share text.
        assertEquals("Listening to Morning Notes, episode 1 " + FEED + "1.ogg", shared().getStringExtra(Intent.EXTRA_TEXT));
        option(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        // Repeat mode is kept in shared preferences under this file name and key.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("net.mivorio.dev459376.app636516.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        option(list, R.id.goto_current_track);
        assertTrue(Harness.top() instanceof Podcast25030_Episode);
        // Going to the current track opens the playing episode's screen, which is row 3, shown as
        // "4 of 4".
        assertTrue(Harness.screenText().contains("Morning Notes, episode 1\nJan 6, 2025\n4 of 4\n"));
        Harness.back();
        option(list, R.id.stop);
        assertTrue(player().isStopped());
        option(list, R.id.preferences);
        assertTrue(Harness.top() instanceof PodcastPreferences);
        Harness.back();

        // Kept before the refresh so that its action view can be watched.
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        FeedServer.hold();
        try {
            ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
            ShadowLooper.idleMainLooper();
            assertTrue("feed read again", FeedServer.heldRequest.await(5, TimeUnit.SECONDS));
            // While the feed read is held, the refresh item shows an action view, which is cleared
            // once the refresh finishes.
            assertNotNull(refresh.getActionView());
        } finally {
            FeedServer.release();
        }
        Harness.await("refreshed", () -> refresh.getActionView() == null, 10000);
        // The refreshed feed still gives four items.
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    /** Asks a row for its track info and returns the info dialog's visible text, then closes it. */
    static String trackInfo(Podcast25030 list, int index) {
        // Dialog id 2 is the managed dialog that shows the track info.
        list.onContextItemSelected(rowMenu(list, index, R.string.audio_context_menu_track_info));
        // Waits up to 10 s, because the info is read through a task before the dialog shows.
        Harness.await("track info", () -> shadowOf(list).getDialogById(2) != null
                && shadowOf(list).getDialogById(2).isShowing(), 10000);
        Dialog dialog = shadowOf(list).getDialogById(2);
        StringBuilder text = new StringBuilder();
        // Only visible fields are collected, each followed by '|', so a hidden field drops out of
        // the string.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text})
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE)
                text.append(((TextView) dialog.findViewById(id)).getText()).append('|');
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it (Android does on each show).
        list.removeDialog(2);
        Harness.idle();
        return text.toString();
    }

    @Test
    public void trackInfoShowsTagsOrTheLiveStreamStatus() {
        Podcast25030 list = openList();
        DataSource source = DataSource.toDataSource(FEED + "2.ogg");
        // Tags registered with the metadata retriever for the episode URL appear as artist, album
        // and year.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Notes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        assertEquals("Morning Notes, episode 2|Mivorio|Notes|2025|Episode 2 of Morning Notes: notes and talk.|",
                trackInfo(list, 2));
        // A finished read leaves nothing pending for a rotation to take up.
        assertNull(list.pendingTrackItem);
        assertNull(list.trackInfoTask);

        // For row 0, the shoutcast field carries the stream status read from the server.
        assertEquals("Morning Notes live\n\nMorning Drive - Live from the studio|The stream is online\n"
                + "Listeners: 3 (3 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 32 kbps|"
                + "The studio, live around the clock.|", trackInfo(list, 0));
        // With the server stopped, the stream status cannot be read and its field stays hidden.
        FeedServer.stop();
        assertEquals("Morning Notes live|The studio, live around the clock.|", trackInfo(list, 0));
    }
}
