package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Texts for playing times ("m:ss", from an hour "h:mm:ss") and download sizes. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String formatMillis(int ms) {
        return formatSeconds(ms / 1000);
    }

    static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** Fills a two-argument format with the downloaded and the total size. */
    static String formatProgress(Context context, long doneBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** Fills a one-argument format with the downloaded size. */
    static String formatBytes(Context context, long doneBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes));
    }

    /** Bytes in KiB, the unit of the download progress bars. */
    static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }
}
