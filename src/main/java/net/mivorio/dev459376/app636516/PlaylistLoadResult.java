package net.mivorio.dev459376.app636516;

/** The tags read from an audio file. */
final class PlaylistLoadResult {
    String artist = "";
    String album = "";
    String year = "";
}
