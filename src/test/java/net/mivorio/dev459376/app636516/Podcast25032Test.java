/*
 * Tests the Podcast 25032 list screen with Robolectric against the local feed server. open reaches
 * the screen from the home list and waits for the trailer and episodes 3, 2 and 1. Row menus are
 * not opened as dialogs. rowMenu fills a ContextMenuBuilder from the row's own view, finds the
 * entry by group id, and pick passes it to the screen's onContextItemSelected before idling. The
 * remaining tests tap the player bar's buttons and click options-menu items, then check
 * AudioService, AudioCacheService, toasts, shared preferences and the share intents recorded by
 * Harness.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.mivorio.dev459376.app636516.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast25032Test {
    /**
     * Package prefix of the app, used here to build the name of its shared preferences file.
     */
    static final String A = "net.mivorio.dev459376.app636516.";
    /**
     * Prefix of the episode URIs: appending n and ".ogg" gives episode n, for example FEED +
     * "3.ogg" for row 1.
     */
    static final String FEED = "http://localhost:8765/podcast25032-";
    /**
     * The trailer is row 0, so it is what play on a fresh start picks.
     */
    static final String TRAILER = "http://localhost:8765/trailer25032.ogg";
    /**
     * Set by each test from open, and read by the private helpers below.
     */
    private Podcast25032 list;

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
    }

    /** Opens the podcast from the home screen and waits for the feed's episodes. */
    static Podcast25032 open() {
        Activity home = Harness.start();
        ListView screens = (ListView) home.findViewById(R.id.screens);
        // Clicks every entry equal to the title. Unlike Podcast25031Test.open, a missing title
        // does not loop forever; it shows up as the wait timing out.
        for (int i = 0; i < screens.getCount(); i++)
            if (home.getString(R.string.Podcast25032_activity_title).equals(screens.getItemAtPosition(i)))
                screens.performItemClick(screens.getChildAt(i), i, i);
        // Unlike Podcast25031Test.open, this waits only for the screen and its four rows, not for
        // the services.
        Harness.await("the feed's episodes", () -> Harness.top() instanceof Podcast25032
                && ((RecyclerView) Harness.top().findViewById(R.id.recycler)).getAdapter().getItemCount() == 4, 10000);
        return (Podcast25032) Harness.top();
    }

    /** Long-presses a row and picks the menu entry of a group; null when the menu lacks it. */
    private MenuItem rowMenu(int row, int group) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // The row view creates its own context menu into a fresh builder, so the entries reflect
        // the row's current state without showing a dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Returns the first entry in the group. A null result lets tests assert that an entry is
        // no longer offered.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void pick(int row, int group) {
        MenuItem item = rowMenu(row, group);
        assertNotNull("row " + row + " offers group " + group, item);
        // The screen handles the entry as if the user had chosen it, and the idle lets the
        // resulting work finish before asserting.
        list.onContextItemSelected(item);
        Harness.idle();
    }

    private static AudioService player() {
        return Harness.service(AudioService.class);
    }

    @Test
    public void listShowsTheFeedsEpisodes() {
        list = open();
        String text = Harness.screenText();
        assertTrue(text, text.contains("Field Recordings trailer\n"));
        assertTrue(text, text.contains("Field Recordings, episode 3\n"));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStops() {
        list = open();
        // Each pick below is followed by the state it must produce. Row 1 is episode 3, so the
        // player's item must be FEED + "3.ogg".
        pick(1, 14);
        Harness.await("playing", () -> player() != null && player().isPlaying(), 5000);
        assertEquals(FEED + "3.ogg", player().getCurrentItem().uri);
        assertTrue(player().isStreaming());
        Harness.advance(3000);
        pick(1, 16);
        assertEquals(PlaybackState.Paused, player().getState());
        assertTrue(player().getPosition() > 0);
        pick(1, 18);
        assertEquals(0, player().getPosition());
        pick(1, 17);
        assertEquals(PlaybackState.Stopped, player().getState());
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsDeletesAndShares() {
        list = open();
        AudioCacheService cache = Harness.service(AudioCacheService.class);
        pick(2, 12);
        assertTrue(cache.isCached(FEED + "2.ogg"));
        // Once the file is cached, the row no longer offers an entry in the group just used.
        assertNull(rowMenu(2, 12));
        pick(2, 15);
        Harness.await("playing the file", () -> player().isPlaying(), 5000);
        assertTrue(player().isLocalPlayback());
        pick(2, 17);
        pick(2, 19);
        // Deletion is awaited through the toast text before the cache is checked.
        Harness.await("deleted", () -> list.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(cache.isCached(FEED + "2.ogg"));

        // Row 3 is episode 1. The chosen entry must both download it and play it from the local
        // file.
        pick(3, 11);
        Harness.await("downloaded and playing", () -> player().isPlaying() && player().isLocalPlayback(), 5000);
        assertEquals(FEED + "1.ogg", player().getCurrentItem().uri);

        FeedServer.hold();
        // pick is not used here, because its idle would block on the held request. The main looper
        // is run by hand until the download is running and the cancel entry appears.
        list.onContextItemSelected(rowMenu(0, 12));
        while (cache.getStatus(TRAILER) != CacheItem.CacheState.DOWNLOADING || rowMenu(0, 13) == null)
            ShadowLooper.idleMainLooper();
        list.onContextItemSelected(rowMenu(0, 13));
        // The cancel is run through before the release, so the download ends as CANCELLED and
        // nothing is cached.
        ShadowLooper.idleMainLooper();
        FeedServer.release();
        Harness.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(TRAILER));
        assertFalse(cache.isCached(TRAILER));

        // Row 1's share intent is the last one recorded in Harness.elsewhere.
        pick(1, 4);
        Intent share = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Field Recordings, episode 3"));
    }

    @Test
    public void trackInfoShowsTheFilesTags() {
        // The tags are keyed by the trailer's URI, so a retriever set to that URI sees them.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRAILER), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRAILER), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Outside");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRAILER), MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        list = open();
        pick(0, 6);
        // Waits on the screen's showingTrackInfo flag rather than on the dialog itself.
        Harness.await("track info", () -> list.showingTrackInfo, 5000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Field Recordings trailer", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Outside", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2025", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // the read is over: nothing is left pending for a rotation to restart
        assertNull(list.pendingTrackItem);
        assertNull(list.metadataTask);
    }

    private void tap(int id) {
        // performClick returns true only when a click listener ran, so each tap also proves that
        // the button is wired.
        assertTrue(list.findViewById(id).performClick());
        Harness.idle();
    }

    @Test
    public void playerButtonsPlayPauseStopAndMoveAndRepeatCycles() {
        list = open();
        tap(R.id.play);
        Harness.await("playing", () -> player().isPlaying(), 5000);
        assertEquals(TRAILER, player().getCurrentItem().uri);
        tap(R.id.next);
        Harness.await("next", () -> player().isPlaying() && player().trackIndex == 1, 5000);
        tap(R.id.prev);
        Harness.await("previous", () -> player().isPlaying() && player().trackIndex == 0, 5000);
        tap(R.id.pause);
        assertEquals(PlaybackState.Paused, player().getState());
        tap(R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
        // Three taps cycle the repeat mode OFF to ONE_TRACK to ALL_TRACKS to OFF. Only the step
        // into ALL_TRACKS is checked for its toast.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
    }

    @Test
    public void playerBarPlayOnAFreshStartGoesOnToTheNextEpisodeAtTheEnd() {
        list = open();
        tap(R.id.play);
        Harness.await("playing", () -> player().isPlaying() && TRAILER.equals(player().getCurrentItem().uri), 5000);
        // Once the trailer's duration has passed, playback moves on to row 1, episode 3.
        Harness.advance(Harness.MEDIA_DURATION + 1000);
        Harness.await("next", () -> player().isPlaying() && (FEED + "3.ogg").equals(player().getCurrentItem().uri), 5000);
    }

    @Test
    public void elapsedTimeFollowsPlayingAndBlinksWhilePaused() {
        list = open();
        TextView time = (TextView) list.findViewById(R.id.time_current);
        pick(1, 14);
        Harness.await("playing", () -> player().isPlaying(), 5000);
        Harness.advance(3000);
        assertNotEquals("0:00", time.getText().toString());
        tap(R.id.pause);
        // The paused label must equal the player's position formatted by TimeFormatter. After
        // resuming for 2500 ms it must be visible and show a different value.
        String paused = TimeFormatter.formatMillis(player().getPosition());
        assertEquals(paused, time.getText().toString());
        Harness.advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Harness.advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.play);
        Harness.advance(2500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertNotEquals(paused, time.getText().toString());
        tap(R.id.stop);
        assertEquals("0:00", time.getText().toString());
    }

    @Test
    public void seekBarFollowsThePlayerAndIsBackAtZeroAfterStop() {
        list = open();
        SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
        tap(R.id.play);
        Harness.await("playing", () -> player().isPlaying(), 5000);
        Harness.advance(2000);
        assertEquals(Harness.MEDIA_DURATION, bar.getMax());
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() <= player().getPosition());
        tap(R.id.stop);
        assertEquals(0, bar.getProgress());
    }

    private void option(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        Harness.idle();
    }

    @Test
    public void optionsMenuGoesToCurrentSharesStopsRepeatsRefreshesAndOpensPreferences() {
        list = open();
        pick(1, 14);
        Harness.await("playing", () -> player().isPlaying(), 5000);
        option(list, R.id.goto_current_track);
        assertTrue(Harness.top() instanceof Podcast25032_Episode);
        // The TRACK_INDEX extra is the adapter position of the playing row, 1 here.
        assertEquals(1, ((Podcast25032_Episode) Harness.top()).getIntent().getIntExtra("TRACK_INDEX", -1));
        Harness.back();
        option(list, R.id.share);
        Intent share = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        // The list's share text differs from the episode screen's: listening_to holds only the
        // title, and the URI follows after a space.
        assertEquals(list.getString(R.string.listening_to, "Field Recordings, episode 3") + " " + FEED + "3.ogg",
                share.getStringExtra(Intent.EXTRA_TEXT));
        option(list, R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
        option(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        // The repeat choice is saved under REPEAT_MODE in the "SoundBoardActivity" preferences
        // file named with the package prefix.
        assertEquals("ALL_TRACKS", list.getSharedPreferences(A + "SoundBoardActivity", 0).getString("REPEAT_MODE", ""));
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        Object before = ((EpisodeListAdapter) recycler.getAdapter()).getItem(1);
        option(list, R.id.refresh);
        // The wait compares identity, not equality, so an equal but newly built item at row 1
        // counts as refreshed.
        Harness.await("the list again", () -> ((EpisodeListAdapter) recycler.getAdapter()).getItem(1) != before, 5000);
        assertEquals("Field Recordings, episode 3", ((AudioItem) ((EpisodeListAdapter) recycler.getAdapter()).getItem(1)).title);
        option(list, R.id.preferences);
        assertTrue(Harness.top() instanceof PodcastPreferences);
    }
}
