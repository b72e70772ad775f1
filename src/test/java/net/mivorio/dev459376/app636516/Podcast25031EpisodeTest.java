/*
 * Tests podcast 25031's episode screen, using helpers from Podcast25031Test and opening the screen
 * by tapping a row of that list. Playback is checked through the player state and the screen's
 * time texts. Toolbar items are clicked through the activity shadow, and downloads are followed
 * through the cache service's state for EP3. The held-download test releases the feed server in
 * finally, and the storage test puts a plain file where the cache directory would be.
 */
package net.mivorio.dev459376.app636516;

import static net.mivorio.dev459376.app636516.Podcast25031Test.EP3;
import static net.mivorio.dev459376.app636516.Podcast25031Test.awaitState;
import static net.mivorio.dev459376.app636516.Podcast25031Test.cache;
import static net.mivorio.dev459376.app636516.Podcast25031Test.player;
import static net.mivorio.dev459376.app636516.Podcast25031Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Podcast 25031's episode screen, opened from its list: row 0 is the bundled welcome, row 1 episode 3. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Podcast25031EpisodeTest {

    @Before
    public void setUp() throws Exception {
        // The list reads its feed from this server, so it must be running first.
        FeedServer.start();
    }

    static Podcast25031_Episode episode(int row) {
        // Opens the list afresh each time, taps the row and returns the screen left on top.
        Podcast25031Test.row(Podcast25031Test.open(), row).performClick();
        Harness.idle();
        return (Podcast25031_Episode) Harness.top();
    }

    static boolean shown(Activity a, int menuId) {
        // findItem must find the id; the result says whether that item is currently shown.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(menuId).isVisible();
    }

    @Test
    public void playsPausesSeeksRewindsAndStops() {
        // Row 0, the welcome, plays without a download.
        Podcast25031_Episode ep = episode(0);
        View screen = ep.getWindow().getDecorView();
        SeekBar bar = (SeekBar) ep.findViewById(R.id.seekbar);
        ep.findViewById(R.id.play).performClick();
        awaitState(PlaybackState.Playing);
        Harness.advance(2000);
        // The bar's max is the media length in milliseconds.
        assertEquals(Harness.MEDIA_DURATION, bar.getMax());
        assertEquals("0:02|1:00", text(screen, R.id.time_current) + "|" + text(screen, R.id.time_total));
        assertEquals(View.GONE, ep.findViewById(R.id.play).getVisibility());

        // Calls the bar's listener as a user drag to 30000 ms, and the player follows to 30 s.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Harness.idle();
        assertEquals(30, player().getPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));

        ep.findViewById(R.id.pause).performClick();
        awaitState(PlaybackState.Paused);
        assertEquals(View.VISIBLE, ep.findViewById(R.id.play).getVisibility());
        Harness.advance(500);
        // While paused, the current time blinks off after 500 ms.
        assertEquals(View.INVISIBLE, ep.findViewById(R.id.time_current).getVisibility());

        // clickMenuItem runs the activity's menu handler for the item id.
        shadowOf(ep).clickMenuItem(R.id.rewind);
        Harness.idle();
        assertEquals(0, player().getPosition());
        assertEquals(0, bar.getProgress());
        shadowOf(ep).clickMenuItem(R.id.stop);
        awaitState(PlaybackState.Stopped);
        assertEquals("0:00", text(screen, R.id.time_current));
        // Stopping resets the clock to 0:00 and leaves it visible, ending the blink.
        assertEquals(View.VISIBLE, ep.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void downloadsWithProgressCancelsDeletesAndShares() {
        Podcast25031_Episode ep = episode(1);
        View screen = ep.getWindow().getDecorView();
        // Before any download, download is offered and delete is not.
        assertTrue(shown(ep, R.id.download) && !shown(ep, R.id.delete));
        FeedServer.hold();
        try {
            shadowOf(ep).clickMenuItem(R.id.download);
            // Waits until the cache reports downloading and the held request has reached the
            // server, so cancel acts mid-transfer.
            Podcast25031Test.spin("downloading", () -> cache().getStatus(EP3) == CacheState.DOWNLOADING
                    && FeedServer.heldRequest.getCount() == 0);
            assertTrue(shown(ep, R.id.cancel_download));
            shadowOf(ep).clickMenuItem(R.id.cancel_download);
            ShadowLooper.idleMainLooper();
        } finally {
            // Released in finally so that the server does not stay held after a failure.
            FeedServer.release();
        }
        Harness.await("cancelled", () -> cache().getStatus(EP3) == CacheState.CANCELLED, 5000);
        assertEquals("Download cancelled", text(screen, R.id.status_text));
        assertFalse(cache().isCached(EP3));

        final StringBuilder statuses = new StringBuilder();
        ((TextView) ep.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                statuses.append(s).append('|');
            }
        });
        shadowOf(ep).clickMenuItem(R.id.download);
        Harness.await("download", () -> cache().isCached(EP3), 5000);
        // The last progress step reports the full size against itself, 3.3 kB of 3.3 kB.
        assertTrue(statuses.toString(), statuses.toString().contains("Downloading 3.3 kB of 3.3 kB|"));
        assertEquals("Downloaded", text(screen, R.id.status_text));
        // Of the three download items, a finished download offers only delete.
        assertTrue(shown(ep, R.id.delete) && !shown(ep, R.id.download) && !shown(ep, R.id.cancel_download));

        shadowOf(ep).clickMenuItem(R.id.delete);
        Harness.await("deleted", () -> !cache().isCached(EP3), 5000);
        assertEquals("Deleted", text(screen, R.id.status_text));
        assertEquals(ep.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        shadowOf(ep).clickMenuItem(R.id.share);
        Harness.idle();
        Intent share = Harness.elsewhere.get(Harness.elsewhere.size() - 1);
        // The share text is the title, the bracketed date and then the episode URL.
        assertEquals("Listening to Kitchen Table, episode 3 (Jan 21, 2025) " + EP3, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsStayDownloadedAfterARestart() {
        Podcast25031_Episode ep = episode(1);
        shadowOf(ep).clickMenuItem(R.id.download);
        Harness.await("download", () -> cache().isCached(EP3), 5000);
        while (Harness.top() != null)
            Harness.back();
        // Both services stop once no screen remains.
        Harness.await("services gone", () -> cache() == null && player() == null, 5000);

        Podcast25031 list = Podcast25031Test.open();
        // The reopened list's row for episode 3 reads Downloaded.
        assertTrue(Harness.screenText().contains("Kitchen Table, episode 3\nJan 21, 2025\nDownloaded\n"));
        Podcast25031Test.row(list, 1).performClick();
        Harness.idle();
        assertTrue(shown(Harness.top(), R.id.delete));
    }

    @Test
    public void downloadWithoutStorageSaysSo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        // The cache directory path is taken from the empty cache map, and a plain file is put in
        // its place.
        File dir = new File(AudioCacheMap.EMPTY_CACHE.getCacheDirPath());
        // Cleared with deleteAll first, because File.delete fails on a folder that is not empty.
        deleteAll(dir);
        dir.getParentFile().mkdirs();
        // createNewFile returns true only when nothing was left at the path.
        assertTrue(dir.createNewFile());
        Podcast25031_Episode ep = episode(1);
        ep.findViewById(R.id.play).performClick();
        Harness.idle();
        assertEquals(ep.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // After the failed play, no track is loaded.
        assertFalse(player().hasTrack());
    }

    static void deleteAll(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                deleteAll(c);
        // Children are removed first, so the folder is empty by the time it is deleted.
        f.delete();
    }
}
