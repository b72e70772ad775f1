/*
 * Drives the episode detail screen through Robolectric. Each test reaches Podcast25033_Episode by
 * opening the podcast list with Podcast25033Test.open and tapping a row, then clicks its views and
 * options menu. It checks the screen's text, seek bar, progress bar and toasts against the state
 * of AudioService and AudioCacheService. The helpers idle the looper after every action so the
 * screen's reaction is in place before the next assertion. They all read the episode field, so
 * open (or the direct launch in one test) must run first in each test.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import net.mivorio.dev459376.app636516.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Podcast 25033's episode screen, opened by tapping a row of its list. */
@RunWith(RobolectricTestRunner.class)
public class Podcast25033EpisodeTest {
    /**
     * Row 1 of the list shows episode 2, so the download, delete, cancel and share checks key the
     * cache on this URI.
     */
    private static final String EP2 = Podcast25033Test.FEED + "2.ogg";

    private Podcast25033_Episode episode;

    /**
     * Opens a fresh list, taps the given adapter position and takes whatever activity the tap put
     * on top; the cast fails if the tap opened anything other than the episode screen.
     */
    private void open(int row) throws Exception {
        RecyclerView recycler = Podcast25033Test.open().findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        Harness.idle();
        episode = (Podcast25033_Episode) Harness.top();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        episode.findViewById(id).performClick();
        Harness.idle();
    }

    /**
     * Fires an options item through the activity shadow, as a menu tap would, then idles so the
     * resulting service calls land.
     */
    private void option(int id) {
        shadowOf(episode).clickMenuItem(id);
        Harness.idle();
    }

    /**
     * Looked up on every call because the service only exists once playback has started, so the
     * await conditions check for null first.
     */
    private static AudioService audio() {
        return Harness.service(AudioService.class);
    }

    private static AudioCacheService cache() {
        return Harness.service(AudioCacheService.class);
    }

    @Test
    public void tapShowsTheEpisodesTitleDateAndDescription() throws Exception {
        open(1);
        assertEquals("Night Shift, episode 2", text(R.id.title_text));
        assertEquals("2 of 4", text(R.id.track_text));
        // Either a relative age or an absolute date is accepted as the date text.
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("ago") || text(R.id.date_text).contains("2025"));
        assertTrue(text(R.id.description_text), text(R.id.description_text).contains("Episode 2 of Night Shift"));
        // The cache's LOADED and DOWNLOADING news reach the screen.
        for (String action : new String[] {"LOADED", "DOWNLOADING"})
            assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                    new Intent("net.mivorio.dev459376.app636516.AudioCache.broadcast." + action)).stream()
                    .anyMatch(r -> r instanceof Podcast25033_Episode.AudioCacheServiceReceiver));
    }

    @Test
    public void playsSeeksPausesWithBlinkingTimeRewindsAndStops() throws Exception {
        open(0);
        click(R.id.play);
        // Playback starts asynchronously in the service, so the test polls for up to five seconds
        // instead of asserting at once.
        Harness.await("playing", () -> audio() != null && audio().isPlaying(), 5000);
        // Row 0 plays episode 3 while row 1 is episode 2, so the expected URI does not follow the
        // row number.
        assertEquals(Podcast25033Test.FEED + "3.ogg", audio().getCurrentItem().uri);
        Harness.advance(3000);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Progress is in milliseconds, matching the 3000 ms of advanced clock; 500 ms of slack
        // covers the bar trailing the player.
        assertEquals(3000, bar.getProgress(), 500);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals("1:00", text(R.id.time_total));

        // Calls the listener directly with fromUser true, as a drag would; 30000 ms becomes the
        // player position and shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Harness.idle();
        assertEquals(30000, audio().getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        TextView time = episode.findViewById(R.id.time_current);
        // Over four 500 ms steps the time is hidden on exactly two, so it toggles every half
        // second while paused; a steady or uneven blink changes the count.
        int hidden = 0;
        for (int i = 0; i < 4; i++) {
            Harness.advance(500);
            hidden += time.getVisibility() == View.VISIBLE ? 0 : 1;
        }
        assertEquals("blinks while paused", 2, hidden);
        // Rewind puts both the player and the bar back to zero while paused.
        option(R.id.rewind);
        assertEquals(0, audio().getPosition());
        assertEquals(0, bar.getProgress());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        Harness.advance(500);
        assertEquals("steady while playing", View.VISIBLE, time.getVisibility());
        option(R.id.stop);
        assertTrue(audio().isStopped());
    }

    @Test
    public void downloadsWithProgressPlaysTheCopyDeletesCancelsAndShares() throws Exception {
        open(1);
        click(R.id.play);
        Harness.await("streaming", () -> audio() != null && audio().isPlaying(), 5000);
        // The download is asked for while the same episode is still streaming.
        option(R.id.download);
        Harness.await("downloaded", () -> cache().isCached(EP2), 10000);
        ProgressBar progress = episode.findViewById(R.id.download_progress);
        // The bar's maximum is 3439 converted by TimeFormatter.toProgressUnits, and a finished
        // download leaves progress at that maximum.
        assertEquals(TimeFormatter.toProgressUnits(3439), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(episode.getString(R.string.cache_state_downloaded), text(R.id.status_text));
        assertTrue("delete offered", shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());

        // The service still streams it, and the status line says so.
        click(R.id.pause);
        // This click skips the idle on purpose, so the status text is read right after the click
        // handler and before queued work runs.
        episode.findViewById(R.id.play).performClick();
        assertEquals(episode.getString(R.string.cache_state_streaming), text(R.id.status_text));
        Harness.idle();
        option(R.id.stop);

        // Captured before the delete so the test can check that the file itself leaves the disk.
        String path = cache().getPath(EP2);
        option(R.id.delete);
        Harness.await("deleted", () -> !new File(path).exists(), 5000);
        assertEquals(episode.getString(R.string.status_deleted), text(R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // hold keeps the download request open so the status can be caught as DOWNLOADING; release
        // sits in finally so a failed assertion does not leave the server holding.
        FeedServer.hold();
        try {
            shadowOf(episode).clickMenuItem(R.id.download);
            ShadowLooper.idleMainLooper();
            assertTrue("download asked for", FeedServer.heldRequest.await(5, TimeUnit.SECONDS));
            // Each pass idles the main looper so cache status updates are processed, and the
            // assertion fails once five seconds are up.
            for (long end = System.currentTimeMillis() + 5000; cache().getStatus(EP2) != CacheState.DOWNLOADING; ShadowLooper.idleMainLooper())
                assertTrue("downloading", System.currentTimeMillis() < end);
            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            ShadowLooper.idleMainLooper();
        } finally {
            FeedServer.release();
        }
        Harness.await("cancelled", () -> cache().getStatus(EP2) == CacheState.CANCELLED, 5000);
        assertEquals(episode.getString(R.string.cache_state_cancelled), text(R.id.status_text));

        option(R.id.share);
        Intent send = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and end of the shared text are fixed here, which leaves the parenthesised
        // middle unchecked.
        assertTrue(shared, shared.startsWith(episode.getString(R.string.listening_to, "Night Shift, episode 2 (")));
        assertTrue(shared, shared.endsWith(") " + EP2));
    }

    @Test
    public void openedWithoutATrackShowsNoDownloadActions() throws Exception {
        open(1);
        // Back closes the episode screen that was opened from the list, so the direct launch below
        // becomes the top activity.
        Harness.back();
        // As the start command's -Dscreen=Podcast25033_Episode opens it: no TRACK_INDEX.
        episode = (Podcast25033_Episode) Harness.launch(new Intent(RuntimeEnvironment.getApplication(), Podcast25033_Episode.class));
        // Both cache actions stay hidden when the intent carries no track index.
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void downloadWithoutStorageSaysSo() throws Exception {
        // A plain file is created where the cache directory belongs, so the cache cannot make its
        // directory there.
        File dir = new File(AudioCacheMap.EMPTY_CACHE.getCacheDirPath());
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        // With DOWNLOAD as the default play mode, play goes through the blocked cache directory;
        // the storage toast appears and nothing plays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        open(0);
        click(R.id.play);
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(audio().isPlaying());
    }
}
