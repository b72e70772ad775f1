package net.mivorio.dev459376.app636516;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * Fetches the status page (/7.html) of a live stream's server. A failure is reported with the
 * stream uri and an error code (-1 unreachable, -2 an HTTP error, -3 not a status page), followed by
 * the empty status, so that the item is still shown.
 */
final class ShoutcastFetchTask extends MetadataTask<String, ShoutcastStatus> {

    interface TrackInfoListener {
        void onSuccess(ShoutcastStatus status);

        void onError(String uri, int errorCode);
    }

    private final TrackInfoListener listener;
    private String uri;
    private int errorCode;

    ShoutcastFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL page = new URL(new URL(uri), "/7.html");
            // Servers answer the status page, not the stream, to a browser.
            HttpURLConnection connection = HttpHelper.openConnection(page.toString(), null,
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 10000, 10000);
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    errorCode = -2;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                    ShoutcastStatus status = ShoutcastStatus.parse(scanner.hasNext() ? scanner.next() : "");
                    errorCode = status == null ? -3 : 0;
                    return status;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (status == null) {
            listener.onError(uri, errorCode);
            status = ShoutcastStatus.empty();
        }
        listener.onSuccess(status);
    }
}
