/*
 * Covers the podcast list screen end to end under Robolectric. setUp starts FeedServer and opens
 * Podcast25033 from the home screen, and tests then drive rows through the long-press menu, the
 * player bar buttons and the options menu. They check AudioService, AudioCacheService, toasts and
 * row text. Harness.idle settles the looper after each user action, and Harness.await polls a
 * condition for work that finishes later. Rows 0 to 2 are feed episodes 3, 2 and 1, row 3 is a
 * local file, and open and FEED are shared with Podcast25033EpisodeTest.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import net.mivorio.dev459376.app636516.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Podcast 25033's list screen, opened from the home screen with the stand-in feed served. */
@RunWith(RobolectricTestRunner.class)
public class Podcast25033Test {
    /**
     * Prefix of every feed episode URI: appending a number and .ogg gives that episode, for
     * example FEED + "3.ogg" for episode 3.
     */
    static final String FEED = "http://localhost:8765/podcast25033-";
    /**
     * Group ids that select matches against getGroupId; the tests pass other groups as bare
     * numbers.
     */
    static final int STREAM = 14, PLAY = 15, PAUSE = 16, STOP = 17, REWIND = 18;

    private Podcast25033 list;

    /** Opens the podcast from the home screen and waits for its feed's episodes and local file. */
    static Podcast25033 open() throws Exception {
        // The feed server has to be up before the screen opens, because the list is built from the
        // feed.
        FeedServer.start();
        ListView screens = Harness.start().findViewById(R.id.screens);
        // The row to tap is the podcast's index in HomeActivity.SCREENS, so the test follows the
        // home list's order.
        int i = Arrays.asList(HomeActivity.SCREENS).indexOf(Podcast25033.class);
        screens.performItemClick(null, i, i);
        Harness.idle();
        Podcast25033 list = (Podcast25033) Harness.top();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Four rows are three feed episodes plus the local file; the wait allows ten seconds for
        // the feed to be fetched.
        Harness.await("episodes", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4, 10000);
        return list;
    }

    @Before
    public void setUp() throws Exception {
        list = open();
    }

    private static AudioService audio() {
        return Harness.service(AudioService.class);
    }

    private static AudioCacheService cache() {
        return Harness.service(AudioCacheService.class);
    }

    /** Picks a row action from the menu that the row's long press builds; fails if it isn't offered. */
    private void select(int row, int group) {
        // Builds the long-press menu without a real long press: the screen fills a fresh
        // ContextMenuBuilder for the row, and the first item in the wanted group goes to
        // onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) {
                list.onContextItemSelected(menu.getItem(i));
                return;
            }
        // Reached only when no item carries the group, so an action the row does not offer fails
        // instead of silently doing nothing.
        fail("row " + row + " offers no action " + group);
    }

    private void pick(int row, int group) {
        // select followed by a full idle; the held-download steps call select alone and run only
        // the main looper.
        select(row, group);
        Harness.idle();
    }

    private void option(int id) {
        shadowOf(list).clickMenuItem(id);
        Harness.idle();
    }

    private void click(int id) {
        list.findViewById(id).performClick();
        Harness.idle();
    }

    /**
     * Reads the status label of a bound row, so the row's view holder has to exist.
     */
    private String rowStatus(int row) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return ((TextView) recycler.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_status)).getText().toString();
    }

    /**
     * Takes the last intent sent outside the app and asserts it is a send before returning its
     * text.
     */
    private static String sentText() {
        Intent send = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheFeedsEpisodesAndTheLocalFile() {
        String text = Harness.screenText();
        // The trailing newlines make each check match a whole title line.
        assertTrue(text, text.contains("Night Shift, episode 3\n") && text.contains("Night Shift, episode 2\n"));
        assertEquals(list.getString(R.string.cache_state_none), rowStatus(0));
        // Item 3 is the local file, read from the adapter to check its path.
        AudioItem local = (AudioItem) ((EpisodeListAdapter) ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter()).getItem(3);
        assertEquals("/sdcard/Podcasts/night_shift_bonus.ogg", local.uri);
    }

    @Test
    public void rowMenuStreamsPausesRewindsPlaysAndStops() {
        pick(0, STREAM);
        Harness.await("playing", () -> audio().isPlaying(), 5000);
        assertEquals(FEED + "3.ogg", audio().getCurrentItem().uri);
        // STREAM plays from the network rather than from a cached copy.
        assertTrue(audio().isStreaming());
        Harness.advance(3000);
        pick(0, PAUSE);
        assertTrue(audio().isPaused());
        pick(0, REWIND);
        assertEquals(0, audio().getPosition());
        // Rewind also zeroes the progress the cache keeps for this URI, not only the player
        // position.
        assertEquals(0, cache().getProgress(FEED + "3.ogg"));
        pick(0, STREAM);
        assertTrue(audio().isPlaying());
        pick(0, STOP);
        assertTrue(audio().isStopped());
    }

    @Test
    public void rowMenuDownloadsPlaysCancelsDeletesAndShares() throws Exception {
        // Bare group numbers are not among the named constants; what each one does is checked by
        // the wait that follows it, here that episode 2 becomes cached.
        pick(1, 12);
        Harness.await("downloaded", () -> cache().isCached(FEED + "2.ogg"), 10000);
        assertEquals(list.getString(R.string.cache_state_downloaded), rowStatus(1));
        pick(1, PLAY);
        // Once the copy exists, PLAY ends in local playback rather than streaming.
        Harness.await("plays the copy", () -> audio().isPlaying() && audio().isLocalPlayback(), 5000);
        // Row 2 is episode 1, which is not cached yet; after group 11 it must end up both cached
        // and playing from the local file.
        pick(2, 11);
        Harness.await("plays the download", () -> audio().getCurrentItem().uri.equals(FEED + "1.ogg") && audio().isPlaying(), 10000);
        assertTrue(cache().isCached(FEED + "1.ogg") && audio().isLocalPlayback());

        // Captured before the delete so the check is on the file on disk.
        String path = cache().getPath(FEED + "2.ogg");
        pick(1, 19);
        Harness.await("deleted", () -> !new File(path).exists(), 5000);
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        FeedServer.hold();
        try {
            // select without a full idle, so the held request can be seen while the download is
            // still in progress.
            select(0, 12);
            ShadowLooper.idleMainLooper();
            assertTrue("download asked for", FeedServer.heldRequest.await(5, TimeUnit.SECONDS));
            for (long end = System.currentTimeMillis() + 5000; cache().getStatus(FEED + "3.ogg") != CacheState.DOWNLOADING; ShadowLooper.idleMainLooper())
                assertTrue("downloading", System.currentTimeMillis() < end);
            select(0, 13);
            ShadowLooper.idleMainLooper();
        } finally {
            FeedServer.release();
        }
        Harness.await("cancelled", () -> cache().getStatus(FEED + "3.ogg") == CacheState.CANCELLED, 5000);
        // A cancelled download leaves nothing cached for the episode.
        assertFalse(cache().isCached(FEED + "3.ogg"));

        pick(0, 4);
        assertTrue(sentText(), sentText().startsWith(list.getString(R.string.listening_to, "Night Shift, episode 3 (")));
        assertTrue(sentText(), sentText().endsWith(") " + FEED + "3.ogg"));
    }

    @Test
    public void missingLocalFileEndsInTheErrorMessage() {
        // Row 3 points at a local file the test never creates, so play fails; the title line shows
        // the error built from the item's title, and the service ends up stopped.
        pick(3, PLAY);
        String error = list.getString(R.string.unable_to_play, "Night Shift bonus (your copy)");
        Harness.await("error", () -> error.equals(((TextView) list.findViewById(R.id.track_title)).getText().toString()), 5000);
        assertTrue(audio().isStopped());
    }

    @Test
    public void playerButtonsPlayMovePauseWithBlinkingTimeStopAndRepeatOneAllOff() {
        click(R.id.play);
        Harness.await("playing", () -> audio().isPlaying(), 5000);
        // The play button with nothing chosen starts at playlist index 0.
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        // next and prev each move one index and keep playing.
        click(R.id.next);
        Harness.await("next", () -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 1, 5000);
        click(R.id.prev);
        Harness.await("previous", () -> audio().isPlaying() && audio().getPlaylist().getCurrentIndex() == 0, 5000);
        Harness.advance(2000);
        TextView time = list.findViewById(R.id.time_current);
        assertEquals("0:02", time.getText().toString());

        click(R.id.pause);
        assertTrue(audio().isPaused());
        int hidden = 0;
        // Four half-second steps while paused give two hidden readings, so the time alternates
        // every 500 ms.
        for (int i = 0; i < 4; i++) {
            Harness.advance(500);
            hidden += time.getVisibility() == View.VISIBLE ? 0 : 1;
        }
        assertEquals("blinks while paused", 2, hidden);
        click(R.id.play);
        // After 1.5 s of playing, three blink periods, the time has to be showing.
        Harness.advance(1500);
        assertEquals("steady while playing", View.VISIBLE, time.getVisibility());
        click(R.id.stop);
        assertTrue(audio().isStopped());

        // Each tap moves repeat one step through one, all and off, and a toast names the step; the
        // first tap from a fresh start gives repeat one.
        click(R.id.indicator_repeat);
        assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(list.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerBarPlayOnAFreshStartGoesOnToTheNextEpisodeAtTheEnd() {
        click(R.id.play);
        Harness.await("playing", () -> audio().isPlaying() && (FEED + "3.ogg").equals(audio().getCurrentItem().uri), 5000);
        // Advancing a second past the media's length ends episode 3, and playback carries on with
        // episode 2, the next row down.
        Harness.advance(Harness.MEDIA_DURATION + 1000);
        Harness.await("next", () -> audio().isPlaying() && (FEED + "2.ogg").equals(audio().getCurrentItem().uri), 5000);
    }

    @Test
    public void seekBarFollowsThePlayerAndIsBackAtZeroAfterStop() {
        SeekBar bar = list.findViewById(R.id.seekbar);
        click(R.id.play);
        Harness.await("playing", () -> audio().isPlaying(), 5000);
        Harness.advance(2000);
        // The bar's maximum is the media duration in milliseconds, and its progress trails the
        // player: at least the 2000 ms advanced and at most where the player is now.
        assertEquals(Harness.MEDIA_DURATION, bar.getMax());
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() <= audio().getPosition());
        click(R.id.stop);
        // Stop puts the bar back to zero.
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void optionsMenuRepeatsSharesStopsRefreshesGoesToCurrentAndOpensPreferences() {
        // The repeat choice is stored under REPEAT_MODE in the SoundBoardActivity preferences, and
        // the playlist has it once playback starts.
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", list.getSharedPreferences("net.mivorio.dev459376.app636516.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", ""));
        pick(1, STREAM);
        Harness.await("playing", () -> audio().isPlaying(), 5000);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);

        option(R.id.share);
        // Sharing from the options menu joins the title and URI with a space, with no
        // parenthesised part as in the episode screen's share.
        assertEquals(list.getString(R.string.listening_to, "Night Shift, episode 2") + " " + FEED + "2.ogg", sentText());
        option(R.id.stop);
        assertTrue(audio().isStopped());

        option(R.id.refresh);
        // Each build of the list broadcasts PLAYLIST_EXPANDED, so a count of two means the first
        // load plus the refresh.
        Harness.await("list built again from the feed", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> String.valueOf(i.getAction()).endsWith("Podcast25033.PlaylistManager.broadcast.PLAYLIST_EXPANDED")).count() == 2, 10000);
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Goes to the episode screen for what is playing, which is episode 2 from row 1.
        option(R.id.goto_current_track);
        Activity episode = Harness.top();
        assertTrue(episode instanceof Podcast25033_Episode);
        assertEquals("Night Shift, episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        Harness.back();
        option(R.id.preferences);
        assertTrue(Harness.top() instanceof PodcastPreferences);
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() {
        // The metadata shadow is keyed by the episode URI, so these tags show up only when that
        // URI is read.
        ShadowMediaMetadataRetriever.addMetadata(FEED + "3.ogg", android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(FEED + "3.ogg", android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, "Night Shift");
        ShadowMediaMetadataRetriever.addMetadata(FEED + "3.ogg", android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        pick(0, 6);
        // Track info is read in the background; the wait ends when showingTrackInfo turns true.
        Harness.await("info", () -> list.showingTrackInfo, 5000);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Night Shift, episode 3", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Night Shift", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2025", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // Once the dialog is shown, neither a pending item nor a task is left behind.
        assertNull("no read left pending", list.pendingTrackInfoItem);
        assertNull(list.trackInfoTask);
    }

    @Test
    public void downloadedEpisodesStillShowAsDownloadedAfterARestart() throws Exception {
        pick(0, 12);
        Harness.await("downloaded", () -> cache().isCached(FEED + "3.ogg"), 10000);
        // Both screens are closed and the cache service is stopped, so the cache() lookup is null
        // before the list is reopened.
        Harness.back();
        Harness.back();
        RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        Harness.idle();
        assertNull(cache());

        // A fresh open with a new service must still find the earlier download and mark row 0 as
        // downloaded.
        list = open();
        Harness.await("shown", () -> rowStatus(0).equals(list.getString(R.string.cache_state_downloaded)), 5000);
    }
}
