package net.mivorio.dev459376.app636516;

/** What a live stream's server says of the stream: listeners, bitrate and the song playing. */
final class ShoutcastStatus {

    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    int currentListeners;
    /** 0 when the stream is offline. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one shared instance that means "no status". */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page's seven comma-separated fields: current listeners, stream status, peak
     * listeners, max listeners, unique listeners, bitrate and song title. Null when it holds none.
     */
    static ShoutcastStatus parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastStatus status = new ShoutcastStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.online = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = fields[6].trim();
        return status;
    }
}
