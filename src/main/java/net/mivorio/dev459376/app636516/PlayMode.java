package net.mivorio.dev459376.app636516;

/**
 * How an episode that is not in the cache is played: streamed, or downloaded first and played once
 * the download is done. Stored by name under DEFAULT_PLAY_MODE (see PodcastPreferences).
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
