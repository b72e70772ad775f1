package net.mivorio.dev459376.app636516;

/** Read side of the audio cache: what a list row shows about an episode. */
public interface CacheSource {
    /** The entry of a uri; an empty item when there is none. */
    CacheItem getItem(String uri);

    boolean contains(String uri);

    /** Whether the file is fully downloaded. */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    /** Saved playback position in ms, -1 if none. */
    int getProgress(String uri);

    /** Local file path, "" if none. */
    String getPath(String uri);
}
