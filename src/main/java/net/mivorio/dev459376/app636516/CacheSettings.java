package net.mivorio.dev459376.app636516;

import android.os.Environment;

import java.io.File;

/** Whether episodes can be cached. There is no setting: caching is on wherever its storage works. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Caching is switched on. */
    public static boolean isEnabled() {
        return isStorageAvailable();
    }

    /** External storage is mounted, and the cache directory exists, or can be made, and takes files. */
    public static boolean isStorageAvailable() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;
        File dir = new File(AudioCacheMap.EMPTY_CACHE.getCacheDirPath());
        return dir.isDirectory() ? dir.canWrite() : dir.mkdirs();
    }

    /** Downloads left queued are started again. */
    public static boolean isAutoDownloadEnabled() {
        return isEnabled();
    }
}
