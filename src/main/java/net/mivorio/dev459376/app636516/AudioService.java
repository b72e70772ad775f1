package net.mivorio.dev459376.app636516;

/** The player service; for now only its playback states, which playlists carry. */
public abstract class AudioService extends android.app.Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }
}
