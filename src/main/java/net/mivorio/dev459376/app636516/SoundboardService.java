/*
 * Plays sounds as an AudioService variant whose playback callbacks are all empty, so it reacts
 * only to start commands. onStartCommand maps each soundboard action string to an inherited
 * playback method, and the get*Action methods return those same strings for the base class to use.
 * Starting a sound while one is playing first seeks the current one back to the beginning, then
 * takes the normal start path.
 */
package net.mivorio.dev459376.app636516;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    protected final void onTrackChanged(String title) {
        // Nothing to do
    }

    @Override
    protected final void onProgress(String title, long progress) {
        // Nothing to do
    }

    @Override
    protected final void onPlayStarted() {
        // Nothing to do
    }

    @Override
    protected final void onPlayPaused() {
        // Nothing to do
    }

    @Override
    protected final void onPlayStopped() {
        // Nothing to do
    }

    @Override
    protected final void onPlayCompleted() {
        // Nothing to do
    }

    @Override
    final void startPlayback(Intent intent) {
        // The rewind happens only when a controller exists and reports SEEK_TO support; otherwise
        // the base startPlayback handles the request unchanged.
        if (state == PlaybackState.Playing && controller != null && controller.hasCapability(PlaybackController.Capability.SEEK_TO)) {
            controller.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getFallbackType() {
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call gets a new binder, all referring to this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state becomes Playing once the player is prepared; the notification then shows the
        // track title followed by the localized playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    final void requestAudioFocus() {
        // Focus on the music stream is requested only when not already held and a requester
        // exists; a refused request leaves audioFocus unchanged, so a later call tries again.
        if ((audioFocus != AudioFocus.Focused && focusRequester != null) && focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("net.mivorio.dev459376.app636516.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("net.mivorio.dev459376.app636516.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("net.mivorio.dev459376.app636516.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("net.mivorio.dev459376.app636516.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("net.mivorio.dev459376.app636516.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("net.mivorio.dev459376.app636516.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev459376.app636516.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service it is not recreated until another start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        return "net.mivorio.dev459376.app636516.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev459376.app636516.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev459376.app636516.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "net.mivorio.dev459376.app636516.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "net.mivorio.dev459376.app636516.soundboard.action.REWIND";
    }

}
