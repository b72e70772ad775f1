package net.mivorio.dev459376.app636516;

import android.content.Context;

/** Cache entry of one episode. */
public class CacheItem {

    /** Download and playback state of an episode. */
    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        READY(0),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(0),
        STREAMING(R.string.cache_state_streaming);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /** Status-line text; READY and STOPPED have none. */
        public String getLabel(Context context) {
            return label == 0 ? "" : context.getString(label);
        }
    }

    public CacheState state = CacheState.NONE;
    /** The file is complete. */
    public boolean downloaded;
    /** Saved playback position in ms, -1 if none. */
    int progress = -1;
    String path = "";

    /** A new item with no state, as given for an unknown uri. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
