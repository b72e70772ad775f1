package net.mivorio.dev459376.app636516;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file by its uri or path; the callback gets null when it can't be read. */
final class TrackInfoFetchTask extends MetadataTask<String, PlaylistLoadResult> {

    private final PlaylistLoadCallback callback;

    TrackInfoFetchTask(PlaylistLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistLoadResult doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:"))
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uris[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(PlaylistLoadResult result) {
        callback.onLoaded(result);
    }
}
