package net.mivorio.dev459376.app636516;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** A background read of an item's track info; a screen keeps the running one so that it can cancel it. */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album and year of the retriever's source, which it then releases. */
    static PlaylistLoadResult readTags(MediaMetadataRetriever retriever) {
        try {
            PlaylistLoadResult result = new PlaylistLoadResult();
            result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return result;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
