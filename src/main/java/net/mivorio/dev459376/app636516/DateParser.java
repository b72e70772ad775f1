package net.mivorio.dev459376.app636516;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of feed entries (RSS pubDate, RFC 822 style). */
final class DateParser {

    /** With and without the day name and the seconds; z takes zone names and offsets alike. */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm z"
    };

    private DateParser() {
    }

    /** The date the text gives, or null if it gives none of the forms above. */
    static Date parse(String text) {
        if (text == null)
            return null;
        text = text.trim();
        for (String pattern : FORMATS) {
            ParsePosition position = new ParsePosition(0);
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text, position);
            if (date != null && position.getIndex() == text.length())
                return date;
        }
        return null;
    }
}
