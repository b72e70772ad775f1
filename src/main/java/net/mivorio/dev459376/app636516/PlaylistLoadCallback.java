package net.mivorio.dev459376.app636516;

/** Told on the main thread of the tags read from a file; null when none could be read. */
interface PlaylistLoadCallback {
    void onLoaded(PlaylistLoadResult result);
}
