/*
 * Tests the audio playback service and the soundboard service under Robolectric. setUp starts a
 * local feed server and builds a three-track playlist whose third uri names a missing file.
 * handOver binds the service, gives it that playlist and activates it. Each test then drives the
 * service by sending action intents through startService, with optional track index and seek
 * extras, and checks playback state, the current item, the broadcasts recorded by the shadow
 * application and the text of the last foreground notification.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for action, extra and broadcast names; it ends with a dot so names are appended
     * directly, as in PACKAGE + "extra.TRACK_INDEX".
     */
    private static final String PACKAGE = "net.mivorio.dev459376.app636516.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        // Index 2, missing.ogg, is the track trackThatCantBeOpenedEndsInError expects to fail; the
        // other two are played by most tests.
        String[] files = {"http://localhost:8765/podcast25030-1.ogg", "http://localhost:8765/podcast25030-2.ogg",
                "http://localhost:8765/missing.ogg"};
        // addTracks takes parallel arrays indexed alike, so track 0 is "One", 1 is "Two" and 2 is
        // "Gone", matching the titles the tests assert.
        playlist = new Playlist.PlaylistBuilder("Podcast25030/test", "Test")
                .addTracks(files, new String[]{"One", "Two", "Gone"}, new String[]{"", "", ""},
                        new String[]{"remote", "remote", "remote"}).build();
    }

    private <T extends Service> T bind(Class<T> cls) {
        // The connection callbacks do nothing: the service instance is fetched from
        // Harness.service after idling, not from the binder handed to onServiceConnected.
        app.bindService(new Intent(PACKAGE + "audio.action.START", null, app, cls), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Harness.idle();
        return Harness.service(cls);
    }

    /**
     * Every AudioService test starts here, so the playlist, playerType 2 and the active flag are
     * all set on the instance before any action intent is sent.
     */
    private AudioService handOver() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);
        return service;
    }

    /**
     * A negative index or seekTo leaves that extra out, so -1 means "not given". For example,
     * send(cls, play, 0, 20000) carries both extras, while send(cls, pause, -1, -1) carries only
     * the action.
     */
    private void send(Class<?> cls, String action, int index, int seekTo) {
        Intent intent = new Intent(action, null, app, cls);
        if (index >= 0)
            intent.putExtra(PACKAGE + "extra.TRACK_INDEX", index);
        if (seekTo >= 0)
            intent.putExtra(PACKAGE + "extra.SEEK_TO", seekTo);
        app.startService(intent);
        // Idling after startService lets the assertions that follow see the result of the action.
        Harness.idle();
    }

    /**
     * Scans the recorded broadcasts newest first, so a repeated broadcast yields its latest state.
     * It returns null when none with that name was sent, which the soundboard test uses to assert
     * that no error occurred.
     */
    private Intent lastBroadcast(String name) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ((PACKAGE + "broadcast." + name).equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    private static String notificationText(Service service) {
        // String.valueOf turns a missing text into "null" instead of throwing, so a bad comparison
        // fails as an assertion.
        Notification n = shadowOf(service).getLastForegroundNotification();
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void playPlaysTheTrackBroadcastsPlayingAndShowsItsTitle() {
        AudioService service = handOver();
        send(AudioService.class, service.getPlayAction(), 1, -1);
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals("Playing", lastBroadcast("STATE_CHANGED").getStringExtra(PACKAGE + "extra.STATE"));
        assertTrue(notificationText(service).startsWith("Two"));
    }

    @Test
    public void pauseThenPlayResumesWhereItPaused() {
        AudioService service = handOver();
        send(AudioService.class, service.getPlayAction(), 0, -1);
        Harness.advance(5000);
        send(AudioService.class, service.getPauseAction(), -1, -1);
        assertTrue(service.isPaused());
        int paused = service.getPosition();
        // Five seconds of playing before the pause means the position is at least 5000 ms.
        assertTrue(paused >= 5000);
        Harness.advance(3000);
        send(AudioService.class, service.getPlayAction(), 0, -1);
        assertTrue(service.isPlaying());
        // Three more seconds pass while paused, yet the resumed position stays within 500 ms of
        // the paused one: play resumes there instead of restarting or counting paused time.
        assertTrue(service.getPosition() - paused < 500);
    }

    @Test
    public void stopStops() {
        AudioService service = handOver();
        send(AudioService.class, service.getPlayAction(), 0, -1);
        send(AudioService.class, service.getStopAction(), -1, -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra(PACKAGE + "extra.STATE"));
    }

    @Test
    public void nextAndPreviousMoveByTheRepeatMode() {
        AudioService service = handOver();
        send(AudioService.class, service.getPlayAction(), 0, -1);
        send(AudioService.class, service.getNextAction(), -1, -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(AudioService.class, service.getPreviousAction(), -1, -1);
        // From "Two", the first previous goes to "One"; the second steps before the first track,
        // which with repeat off stops playback.
        send(AudioService.class, service.getPreviousAction(), -1, -1);
        assertTrue("repeat off stops before the first track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(AudioService.class, service.getPlayAction(), 0, -1);
        // With ALL_TRACKS, previous from index 0 wraps round to the last track, "Gone".
        send(AudioService.class, service.getPreviousAction(), -1, -1);
        assertEquals("Gone", service.getCurrentItem().title);
    }

    @Test
    public void trackEndRepeatsOneTrackOrGoesOn() {
        AudioService service = handOver();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(AudioService.class, service.getPlayAction(), 0, -1);
        // Advancing past MEDIA_DURATION lets the track end; ONE_TRACK must then replay "One".
        Harness.advance(Harness.MEDIA_DURATION + 1000);
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        Harness.advance(Harness.MEDIA_DURATION + 1000);
        assertEquals("Two", service.getCurrentItem().title);
        // Once the service is inactive, the end of "Two" leaves it stopped instead of going on to
        // "Gone".
        service.setActive(false);
        Harness.advance(Harness.MEDIA_DURATION + 1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void seekToStartsThere() {
        AudioService service = handOver();
        send(AudioService.class, service.getPlayAction(), 0, 20000);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 20000);
        // The delta of 1000 lets the broadcast seek position fall anywhere from 19000 to 21000.
        assertEquals(20000, lastBroadcast("POSITION_CHANGED").getIntExtra(PACKAGE + "extra.SEEK_POSITION", 0), 1000);
    }

    @Test
    public void cachedEpisodePlaysItsFileAndUncachedOneStreams() throws Exception {
        AudioService service = handOver();
        AudioCacheService cache = Harness.service(AudioCacheService.class);
        String uri = playlist.getUri(1);
        // An empty file at the cache path, marked finished, makes track 1 count as cached. Track 0
        // has no cache entry, so it must stream.
        File file = new File(cache.createPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setPath(uri, file.getAbsolutePath());
        cache.setFinished(uri, true);

        send(AudioService.class, service.getPlayAction(), 1, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isLocalPlayback());
        send(AudioService.class, service.getPlayAction(), 0, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void trackThatCantBeOpenedEndsInError() {
        AudioService service = handOver();
        send(AudioService.class, service.getPlayAction(), 2, -1);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play, "Gone"),
                lastBroadcast("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardActionsDoWhatTheySay() {
        SoundboardService board = bind(SoundboardService.class);
        board.setPlaylist(playlist);
        String action = PACKAGE + "soundboard.action.";
        send(SoundboardService.class, action + "PLAY", 0, -1);
        assertTrue(board.isPlaying());
        // The expected notification text is the title followed by the playing label in
        // parentheses.
        assertEquals("One (" + app.getString(R.string.audio_notification_playing) + ")", notificationText(board));
        Harness.advance(4000);
        send(SoundboardService.class, action + "PLAY", 0, -1);
        // A second PLAY after four seconds must restart the track, unlike AudioService, which
        // resumes.
        assertTrue("playing again starts over", board.getPosition() < 1000);
        send(SoundboardService.class, action + "PAUSE", -1, -1);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        send(SoundboardService.class, action + "PLAY_IF_PAUSED", -1, -1);
        assertTrue(board.isPlaying());
        send(SoundboardService.class, action + "PAUSE_IF_PLAYING", -1, -1);
        assertTrue(board.isPaused());
        Harness.advance(1000);
        send(SoundboardService.class, action + "REWIND", -1, -1);
        assertTrue(board.isPlaying());
        assertTrue(board.getPosition() < 1000);
        send(SoundboardService.class, action + "SKIP", -1, -1);
        assertEquals("Two", board.getCurrentItem().title);
        // The URL action takes the stream as intent data rather than as an extra, so it is sent by
        // hand instead of through send.
        app.startService(new Intent(action + "URL", Uri.parse("http://localhost:8765/stream.ogg"), app,
                SoundboardService.class));
        Harness.idle();
        assertTrue(board.isPlaying());
        assertTrue(board.isStreaming());
        send(SoundboardService.class, action + "STOP", -1, -1);
        assertTrue(board.isStopped());
        assertNull(lastBroadcast("ERROR"));
    }
}
