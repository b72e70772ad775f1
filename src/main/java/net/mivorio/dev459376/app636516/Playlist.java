package net.mivorio.dev459376.app636516;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a podcast screen with the position in them. Lists are made by a PlaylistBuilder
 * (from the podcast's four string arrays, fetching its feeds) or read back by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL }

    public enum ListMode { MANUAL }

    /** The list's key, e.g. "Podcast25030/podcast_playlist_636516_459376_25030". */
    final String id;
    /** Display name, may be null. */
    final String title;
    /** The key's first part: the assets sub-folder of the list's bundled tracks. */
    final String folder;
    /** The key's first part too, which the episode screen's class name contains. */
    final String classNamePart;
    /** The episode screen's class. */
    final String activityClassName;
    final ListMode sourceType;
    final String author;
    final String imageUrl;
    final String description;
    final String link;
    final String sourceUrl;
    final String mediaType;
    final String version;
    /** When the list was built, in ms; saving and loading keep it. */
    final long timestamp;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(PlaylistBuilder b, List<AudioItem> items, long timestamp, int currentIndex) {
        id = b.name;
        title = b.title;
        int slash = id == null ? -1 : id.indexOf('/');
        folder = slash > 0 ? id.substring(0, slash) : "";
        classNamePart = folder;
        activityClassName = b.activityClassName;
        sourceType = b.sourceType;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        author = b.author;
        imageUrl = b.imageUrl;
        description = b.description;
        link = b.link;
        sourceUrl = b.sourceUrl;
        mediaType = b.mediaType;
        version = b.version;
        this.items = Collections.unmodifiableList(items);
        this.timestamp = timestamp;
        this.currentIndex = currentIndex;
    }

    /** Whether the track arrays hold a feed entry, so that the list must be built by the manager. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        String[] files = r.getStringArray(filesRes);
        for (int i = 0; i < types.length; i++)
            if ("feed".equalsIgnoreCase(types[i].trim()) && i < files.length && files[i].length() > 0)
                return true;
        return false;
    }

    /** Called before comparing lists; there is nothing to reset. */
    static void reset() {
    }

    /** Same list: the same key. */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameObject(Object other) {
        return this == other;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The current index, -1 if there is none. */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrent(int index) {
        return index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameItem(item))
                return i;
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Moves to the next track; past the last one only when all tracks repeat. */
    void next(AdvanceMode mode) {
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = 0;
    }

    /** Moves to the previous track; before the first one only when all tracks repeat. */
    void previous() {
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = items.size() - 1;
    }

    /**
     * Makes a playlist from track entries (file, title, description, type). A feed entry's file is
     * the feed's URL; build() fetches it and adds one item per RSS item that has an enclosure, so a
     * list with feeds must be built off the main thread. build() returns null when a feed can't be
     * read or the build is cancelled.
     */
    public static class PlaylistBuilder {

        private static final String FEED_ACCEPT = "application/rss+xml, application/xml, text/xml";
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /** The list's key (Playlist.id). */
        String name;
        private String title;
        String activityClassName;
        ListMode sourceType = ListMode.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String author;
        String imageUrl;
        String description;
        String link;
        String sourceUrl;
        String mediaType;
        String version;
        private final List<String[]> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            name = id;
            this.title = title;
        }

        /** Adds the entries of four parallel string arrays. */
        PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(files), r.getStringArray(titles), r.getStringArray(descriptions),
                    r.getStringArray(types));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++)
                tracks.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            return this;
        }

        Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] track : tracks) {
                    if (cancelled)
                        return null;
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(track[3]);
                    if (type == AudioItem.TrackType.FEED) {
                        if (!readFeed(track[0], items))
                            return null;
                    } else {
                        items.add(new AudioItem(track[0], track[1], track[2], null, type));
                    }
                }
                if (cancelled)
                    return null;
                return new Playlist(this, items, System.currentTimeMillis(), items.isEmpty() ? -1 : 0);
            } finally {
                running = false;
            }
        }

        /** Fetches an RSS 2.0 feed and adds its episodes; false if it can't be read or is cancelled. */
        private boolean readFeed(String url, List<AudioItem> items) {
            HttpURLConnection c = null;
            try {
                c = HttpHelper.openConnection(url, FEED_ACCEPT, null, 30000, 60000);
                if (cancelled || c.getResponseCode() / 100 != 2)
                    return false;
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(c.getInputStream(), null);
                boolean inItem = false;
                String title = null, description = null, date = null, enclosure = null;
                int duration = 0;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (cancelled)
                        return false;
                    if (inItem && event == XmlPullParser.START_TAG && ITUNES.equals(parser.getNamespace())
                            && "duration".equals(parser.getName()))
                        duration = parseDuration(parser.nextText());
                    // Only RSS's own elements count, not those of extensions such as itunes:title.
                    if (!"".equals(parser.getNamespace()))
                        continue;
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = date = enclosure = null;
                            duration = 0;
                        } else if (inItem && "title".equals(tag)) {
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(tag)) {
                            // The HTML that feeds carry here is shown as its text.
                            description = Html.fromHtml(parser.nextText()).toString().trim();
                        } else if (inItem && "pubDate".equals(tag)) {
                            date = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (enclosure != null && enclosure.length() > 0) {
                            AudioItem item = new AudioItem(enclosure, title, description, date, AudioItem.TrackType.REMOTE);
                            item.duration = duration;
                            items.add(item);
                        }
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                if (c != null)
                    c.disconnect();
            }
        }

        /** An itunes:duration (whole seconds, M:SS or H:MM:SS) in seconds; 0 if it can't be read. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** Makes a running build stop at its next step and return null. */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /** build() is running. */
        boolean isRunning() {
            return running;
        }

        /** build() has not started yet. */
        boolean isPending() {
            return !started;
        }
    }

    /**
     * Saves a playlist to an app-private file and reads it back. The file is one JSON object,
     * {"timestamp": build time, "playlist": {...}}, read in two steps: readHeader gives the
     * timestamp, so the age can be judged before readPlaylist turns the rest into a Playlist.
     */
    public static class PlaylistLoader {

        enum PlaylistFileMode { IDLE, LOADING, SAVING, CANCELLED }

        /** Set to CANCELLED to stop a read or write. */
        volatile PlaylistFileMode mode = PlaylistFileMode.IDLE;
        /** The build time of the list read by readHeader. */
        long timestamp;
        private final Playlist playlist;
        private JSONTokener reader;
        private volatile boolean failed;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp; a file that isn't a playlist file sets isFailed(). */
        void readHeader(Context context, String file) throws IOException {
            start(PlaylistFileMode.LOADING);
            try {
                String text;
                try (InputStream in = context.openFileInput(file)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                        bytes.write(buffer, 0, n);
                    text = bytes.toString("UTF-8");
                }
                reader = new JSONTokener(text);
                if (reader.nextClean() != '{' || !"timestamp".equals(reader.nextValue()) || reader.nextClean() != ':')
                    failed = true;
                else
                    timestamp = ((Number) reader.nextValue()).longValue();
            } catch (JSONException | ClassCastException e) {
                failed = true;
            } finally {
                end();
            }
        }

        /** Turns the rest of the file read by readHeader into a playlist; null if cancelled. */
        Playlist readPlaylist(Context context) throws IOException {
            start(PlaylistFileMode.LOADING);
            try {
                if (reader.nextClean() != ',' || !"playlist".equals(reader.nextValue()) || reader.nextClean() != ':')
                    throw new IOException("Not a playlist file");
                JSONObject list = (JSONObject) reader.nextValue();
                PlaylistBuilder b = new PlaylistBuilder(list.getString("id"), list.optString("title", null));
                b.activityClassName = list.optString("activityClassName", null);
                b.sourceType = ListMode.valueOf(list.getString("sourceType"));
                b.shuffleMode = ShuffleMode.valueOf(list.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(list.getString("repeatMode"));
                b.author = list.optString("author", null);
                b.imageUrl = list.optString("imageUrl", null);
                b.description = list.optString("description", null);
                b.link = list.optString("link", null);
                b.sourceUrl = list.optString("sourceUrl", null);
                b.mediaType = list.optString("mediaType", null);
                b.version = list.optString("version", null);
                JSONArray array = list.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled())
                        return null;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), o.optString("date", null),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.duration = o.optInt("duration");
                    items.add(item);
                }
                return new Playlist(b, items, timestamp, list.getInt("currentIndex"));
            } catch (JSONException | ClassCastException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            } finally {
                end();
            }
        }

        /** Writes the playlist given to the constructor to the file. */
        void save(Context context, String file) throws IOException {
            start(PlaylistFileMode.SAVING);
            try {
                Playlist p = playlist;
                JSONObject list = new JSONObject()
                        .put("id", p.id).put("title", p.title).put("activityClassName", p.activityClassName)
                        .put("sourceType", p.sourceType.name()).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                        .put("author", p.author).put("imageUrl", p.imageUrl).put("description", p.description)
                        .put("link", p.link).put("sourceUrl", p.sourceUrl).put("mediaType", p.mediaType)
                        .put("version", p.version);
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items)
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("date", item.date)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album)
                            .put("duration", item.duration));
                list.put("items", array);
                String text = "{\"timestamp\":" + p.timestamp + ",\n\"playlist\":" + list + "}\n";
                if (isCancelled())
                    throw new IOException("Cancelled");
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                end();
            }
        }

        private void start(PlaylistFileMode m) {
            if (mode != PlaylistFileMode.CANCELLED)
                mode = m;
        }

        private void end() {
            if (mode != PlaylistFileMode.CANCELLED)
                mode = PlaylistFileMode.IDLE;
        }

        boolean isFailed() {
            return failed;
        }

        boolean isCancelled() {
            return mode == PlaylistFileMode.CANCELLED;
        }

        boolean isLoading() {
            return mode == PlaylistFileMode.LOADING;
        }

        boolean isSaving() {
            return mode == PlaylistFileMode.SAVING;
        }
    }
}
