package net.mivorio.dev459376.app636516;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, named in lower case in the podcasts' track-type arrays. A feed entry is
     * expanded into one remote file per episode when the playlist is built.
     */
    enum TrackType {
        REMOTE, STREAM, ASSET, LOCAL, FEED;

        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", null, TrackType.REMOTE);

    /** Media location (a URL, an asset name in the playlist's folder, or a file path); the cache key. */
    final String uri;
    final String title;
    final String description;
    /** Publication date as the feed gives it (see DateParser), or null. */
    final String date;
    final TrackType type;
    String artist;
    String album;
    /** Length in seconds, 0 if unknown. */
    int duration;

    AudioItem(String uri, String title, String description, String date, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.date = date;
        this.type = type;
    }

    /** The shared "no item" value. */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Reached over the network: a remote file or a live stream. */
    boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    boolean isLocalFile() {
        return type == TrackType.LOCAL;
    }

    /** Shipped in the app's assets, under the playlist's folder. */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Same location and title. */
    boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
