/*
 * Tests Podcast25032_Episode, the detail screen reached by tapping a row in Podcast 25032's list.
 * tapRow opens the list through Podcast25032Test.open, taps a row and stores the resulting screen
 * in the episode field. The text, option and offered helpers all read that field, so each test
 * sets it first. Options are clicked through the activity's menu, and whether an option is offered
 * is read from the toolbar menu's visibility. The tests cover playback controls, download
 * progress, cancel and delete, a download surviving a full shutdown, an unusable cache directory,
 * a launch without a track, and another podcast's playback leaving the shown episode alone.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import net.mivorio.dev459376.app636516.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast25032EpisodeTest {
    /**
     * Stream URI of episode 3, which is row 1 of the list.
     */
    private static final String EP3 = Podcast25032Test.FEED + "3.ogg";
    /**
     * Set by tapRow or by a direct launch. Every helper below dereferences it, so one of those
     * must run first.
     */
    private Podcast25032_Episode episode;

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
    }

    /** Opens the podcast from the home screen and taps a row. */
    private Podcast25032_Episode tapRow(int row) {
        Podcast25032 list = Podcast25032Test.open();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen.
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        Harness.idle();
        // Idles first so that the episode screen is on top before it is cast and stored.
        return episode = (Podcast25032_Episode) Harness.top();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void option(int id) {
        shadowOf(episode).clickMenuItem(id);
        // Lets the option's work finish before the caller asserts on its result.
        Harness.idle();
    }

    private boolean offered(int id) {
        // findItem returns null for an id the toolbar menu lacks, so only ids from that menu may
        // be passed.
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    private static AudioService player() {
        return Harness.service(AudioService.class);
    }

    @Test
    public void tapOpensTheEpisodeWithTitleDateAndDescription() {
        tapRow(1);
        assertEquals("Field Recordings, episode 3", text(R.id.title_text));
        assertEquals("2 of 4", text(R.id.track_text));
        assertEquals("Jan 22, 2025", text(R.id.date_text));
        assertTrue(text(R.id.description_text).contains("Episode 3 of Field Recordings"));
    }

    @Test
    public void playsPausesBlinksSeeksRewindsAndStops() {
        tapRow(1);
        // performClick returns true only when a click listener ran, so the assertion also proves
        // that the button is wired.
        assertTrue(episode.findViewById(R.id.play).performClick());
        Harness.await("playing", () -> player() != null && player().isPlaying(), 5000);
        assertEquals(EP3, player().getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        Harness.advance(2500);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertEquals(Harness.MEDIA_DURATION, seekBar.getMax());
        assertTrue(seekBar.getProgress() > 0);
        // The total time is checked as "1:00", and the seek bar's maximum as
        // Harness.MEDIA_DURATION.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());

        assertTrue(episode.findViewById(R.id.pause).performClick());
        Harness.idle();
        assertEquals(PlaybackState.Paused, player().getState());
        // While paused, the elapsed time is hidden after 500 ms and shown again after a further
        // 500 ms.
        Harness.advance(500);
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        Harness.advance(500);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());

        // Calls the seek listener directly with fromUser set to true, as a drag would. A seek to
        // 30000 ms then reads "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        Harness.idle();
        assertEquals(30000, player().getPosition());
        assertEquals("0:30", text(R.id.time_current));
        option(R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals("0:00", text(R.id.time_current));
        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, player().getState());
    }

    @Test
    public void downloadsWithProgressCancelsDeletesAndShares() {
        tapRow(1);
        AudioCacheService cache = Harness.service(AudioCacheService.class);
        assertFalse(offered(R.id.delete));
        // The whole download completes within option's idle. Afterwards the bar is full and
        // hidden, and the menu offers delete instead of download.
        option(R.id.download);
        assertTrue(cache.isCached(EP3));
        ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(episode.getString(R.string.cache_state_downloaded), text(R.id.status_text));
        assertTrue(offered(R.id.delete));
        assertFalse(offered(R.id.download));
        option(R.id.delete);
        Harness.await("deleted", () -> !cache.isCached(EP3), 5000);
        assertEquals(episode.getString(R.string.status_deleted), text(R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // No finally block here: a failure before release leaves the server holding the request.
        FeedServer.hold();
        shadowOf(episode).clickMenuItem(R.id.download);
        // Only the main looper runs until the download is running and cancel is offered, because a
        // full idle would wait on the held request.
        while (cache.getStatus(EP3) != CacheItem.CacheState.DOWNLOADING || !offered(R.id.cancel_download))
            ShadowLooper.idleMainLooper();
        option(R.id.cancel_download);
        // The cancel is run through before the release, so the download ends as cancelled rather
        // than completing.
        ShadowLooper.idleMainLooper();
        FeedServer.release();
        Harness.idle();
        assertFalse(cache.isCached(EP3));
        assertEquals(episode.getString(R.string.cache_state_cancelled), text(R.id.status_text));

        option(R.id.share);
        Intent share = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        // The share text is the listening_to string filled with the title, the date in parentheses
        // and the URI.
        assertEquals(episode.getString(R.string.listening_to, "Field Recordings, episode 3 (Jan 22, 2025) " + EP3),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsStillShowAfterARestart() {
        // Row 2 is episode 2, dated Jan 15, 2025.
        tapRow(2);
        option(R.id.download);
        // Three backs close the episode, the list and the home screen. The wait then requires the
        // cache and saver services to be gone as well, so the next open starts from saved state
        // only.
        Harness.back();
        Harness.back();
        Harness.back();
        Harness.await("all closed", () -> Harness.top() == null && Harness.service(AudioCacheService.class) == null
                && Harness.service(AudioCacheSaver.class) == null, 5000);
        Podcast25032Test.open();
        Harness.await("downloaded row", () -> Harness.screenText().contains("episode 2\nJan 15, 2025\nDownloaded\n"), 5000);
        tapRow(2);
        assertTrue(offered(R.id.delete));
    }

    @Test
    public void downloadWithoutStorageSaysSo() throws Exception {
        // With DOWNLOAD as the default play mode, play has to store the file before playing it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        // A plain file is created where the cache directory belongs, so the cache cannot use it.
        // Play must then toast the storage error and load no track.
        File cacheDir = new File(AudioCacheMap.EMPTY_CACHE.getCacheDirPath());
        assertTrue(cacheDir.getParentFile().mkdirs() && cacheDir.createNewFile());
        tapRow(1);
        assertTrue(episode.findViewById(R.id.play).performClick());
        Harness.idle();
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(player().hasTrack());
    }

    @Test
    public void openedWithoutATrackTheScreenRuns() {
        // Opening the list first brings up the services that the episode screen works with.
        Podcast25032Test.open();
        // as a screen link names it: no TRACK_INDEX
        episode = (Podcast25032_Episode) Harness.launch(new Intent(RuntimeEnvironment.getApplication(), Podcast25032_Episode.class));
        // With no track index, the screen still runs but offers no download.
        assertFalse(offered(R.id.download));
    }

    @Test
    public void anotherPodcastsNextTrackLeavesTheEpisodeShown() throws Exception {
        // The other podcast plays its first row, at track index 0.
        Podcast25031 other = Podcast25031Test.open();
        assertTrue(other.findViewById(R.id.play).performClick());
        Harness.await("the other podcast playing", () -> player().isPlaying() && player().trackIndex == 0, 5000);
        // Row 2 is the third of four rows, so the screen reads "3 of 4".
        tapRow(2);
        assertEquals("3 of 4", text(R.id.track_text));
        // the skip button of the player's notification
        shadowOf(player()).getLastForegroundNotification().actions[1].actionIntent.send();
        // The player moves to index 1 of the other podcast's list, and the shown episode must stay
        // at "3 of 4".
        Harness.await("its next track", () -> player().isPlaying() && player().trackIndex == 1, 5000);
        assertEquals("3 of 4", text(R.id.track_text));
    }
}
