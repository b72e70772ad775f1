package net.mivorio.dev459376.app636516;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** HTTP requests for the downloader and the feed reader. */
final class HttpHelper {

    /** Told of a running write; onProgress returning true stops it. */
    interface ProgressListener {
        boolean onProgress(long totalBytes);

        void onBytesWritten(long bytes);
    }

    private HttpHelper() {
    }

    /**
     * Opens a GET request with the given Accept header and extra headers (either may be null), and
     * follows redirects, also between http and https.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        for (int redirects = 0; redirects < 5; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code / 100 != 3 || location == null)
                return connection;
            connection.disconnect();
            url = new URL(new URL(url), location).toString();
        }
        throw new IOException("Too many redirects: " + url);
    }

    /** Whether the response's content type, without its parameters, is one of the given types. */
    static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null)
            return false;
        return mimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to the file, telling the listener of each chunk. A failed response
     * throws an IOException that says why; a failed or stopped write leaves no file behind.
     */
    static void writeToFile(HttpURLConnection connection, File target, ProgressListener listener) throws IOException {
        boolean complete = false;
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + connection.getURL());
            long total = connection.getContentLengthLong();
            File parent = target.getParentFile();
            if (parent != null)
                parent.mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    listener.onBytesWritten(n);
                    if (listener.onProgress(total))
                        return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete)
                target.delete();
        }
    }
}
