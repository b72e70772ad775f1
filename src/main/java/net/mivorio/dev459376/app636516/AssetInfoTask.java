/*
 * Runs as a MetadataTask. doInBackground points a MediaMetadataRetriever at the descriptor's byte
 * range and converts it with readTags. onPostExecute then passes that result to the callback given
 * at construction.
 */
package net.mivorio.dev459376.app636516;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled audio file; the callback gets null when the file can't be read. */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor, PlaylistLoadResult> {

    private final PlaylistLoadCallback callback;

    AssetInfoTask(PlaylistLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistLoadResult doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length are needed because an asset descriptor covers a slice of the
            // packaged file rather than a whole file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The descriptor is closed here whether reading succeeded or threw, so the task owns
            // it once executed.
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(PlaylistLoadResult result) {
        callback.onLoaded(result);
    }
}
