/*
 * Keeps download state per uri in a HashMap of CacheItem entries. Reads go through getItem, which
 * never adds an entry, while every setter goes through entry, which does. The map travels between
 * components as a Parcelable, which is how AudioCacheLoader hands it out and AudioCacheSaver
 * receives it. Cache paths are built from a fixed external directory plus a hash-prefixed file
 * name.
 */
package net.mivorio.dev459376.app636516;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri to entry. Setters add a missing entry, and every status set
 * is told to the status listener, which is not parcelled.
 */
public class AudioCacheMap implements CacheListState, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Package-visible so AudioCacheSaver can walk the entries directly when writing them out.
     */
    final Map<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /** The app's own directory on external storage, which needs no storage permission. */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.mivorio.dev459376.app636516/cache").getAbsolutePath();
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback is not stored, so looking up an unknown uri leaves contains false and the
        // map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates and stores a fresh CacheItem on first use of a uri; a later call with the same uri
     * returns that same object.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String uri, int progress, CacheItem.CacheState status) {
        // Progress is stored before the status, so a listener that reads the progress back during
        // onStatusChanged already sees the new value.
        entry(uri).progress = progress;
        setStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        entry(uri).state = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFinished(String uri, boolean finished) {
        entry(uri).downloaded = finished;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public int getProgress(String uri) {
        return getItem(uri).progress;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /** The name the uri gives, after a hash of the uri so that equal names from two uris differ. */
    @Override
    public String getFileName(String uri) {
        // The hex hash keeps names apart when two uris end in the same file name: two feeds'
        // episode.mp3 get different prefixes unless their hash codes collide.
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    @Override
    public String createPath(String uri) {
        return new File(getCacheDirPath(), getFileName(uri)).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is the entry count, then per entry the key, the state's name, downloaded as 1
        // or 0, progress and path; createFromParcel reads the same fields in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // Each entry's state must be non-null here, since its name is what gets written.
            out.writeString(item.state.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.path);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap cache = new AudioCacheMap();
            // Going through entry means a key repeated in the parcel fills one entry, with the
            // later values winning.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = cache.entry(in.readString());
                // valueOf throws IllegalArgumentException if the parcel holds a name that is not a
                // CacheState constant.
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.path = in.readString();
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
