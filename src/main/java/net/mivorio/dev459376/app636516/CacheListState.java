package net.mivorio.dev459376.app636516;

/** The audio cache: per uri a state, a downloaded flag, a saved position and a local path. */
public interface CacheListState extends CacheSource {

    /** Told of every status that is set. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState newState);
    }

    /** Directory that downloads go to. */
    String getCacheDirPath();

    void setProgress(String uri, int progress);

    void setStatusAndProgress(String uri, int progress, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setStatus(String uri, CacheItem.CacheState status);

    /** Sets or clears the downloaded flag. */
    void setFinished(String uri, boolean finished);

    /** The listener may be null. */
    void setStatusListener(StatusListener listener);

    /** Name of the cache file for a uri. */
    String getFileName(String uri);

    /** Path of the cache file for a uri, in the cache directory. */
    String createPath(String uri);
}
