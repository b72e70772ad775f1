/*
 * Tests Playlist and DateParser directly, without the manager services. The tests build lists from
 * resource arrays, whose feed entries are fetched from the local FeedServer. They parse RFC 822
 * feed dates, ask whether the arrays contain a feed, and save a list with PlaylistLoader, then
 * read it back header first. The checks cover the items, the modes, the folder, the current index
 * and a malformed file.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FeedServer.start();
    }

    @Test
    public void feedEntryBecomesOneItemPerRssItem() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.name = "Podcast25031/podcast_playlist_636516_459376_25031";
        // addTracks reads the four parallel arrays, and build turns the feed entry into one item
        // per RSS item.
        Playlist list = b.addTracks(app, R.array.Podcast25031_track_files, R.array.Podcast25031_track_titles,
                R.array.Podcast25031_track_descriptions, R.array.Podcast25031_track_types).build();
        // Four items: the asset at index 0, then the feed's episodes.
        assertEquals(4, list.size());
        AudioItem welcome = list.getItem(0);
        assertTrue(welcome.isAsset());
        // An asset's path is the list's folder plus its uri. openFd with a positive length shows
        // the asset exists and is not empty.
        assertTrue(app.getAssets().openFd(list.folder + "/" + welcome.uri).getLength() > 0);
        AudioItem episode = list.getItem(1);
        assertTrue(episode.isRemote() && !episode.isLiveStream());
        // RSS's own title, not the itunes:title beside it; the description's HTML as text.
        assertEquals("Kitchen Table, episode 3", episode.title);
        assertEquals("Episode 3 of Kitchen Table: notes and talk.", episode.description);
        assertEquals(1, episode.duration);
        assertEquals("http://localhost:8765/podcast25031-3.ogg", episode.uri);
        // The item keeps its date as a string, and DateParser must be able to read it back.
        assertEquals(1737484200000L, DateParser.parse(episode.date).getTime());
    }

    @Test
    public void feedDatesParseInTheirRfc822Forms() {
        // The forms in order: with a weekday, without a weekday, without seconds, and with the
        // zone name GMT, a one-digit day and surrounding spaces.
        assertEquals(1736146800000L, DateParser.parse("Mon, 06 Jan 2025 07:00:00 +0000").getTime());
        assertEquals(1736355600000L, DateParser.parse("08 Jan 2025 12:00:00 -0500").getTime());
        assertEquals(1736460900000L, DateParser.parse("Thu, 09 Jan 2025 23:15 +0100").getTime());
        assertEquals(1736274600000L, DateParser.parse(" Tue, 7 Jan 2025 18:30:00 GMT ").getTime());
        // A date in another format, or with trailing text, gives null rather than a partial
        // result.
        assertNull(DateParser.parse("2025-01-06"));
        assertNull(DateParser.parse("Mon, 06 Jan 2025 07:00:00 +0000 extra"));
    }

    @Test
    public void listWithAFeedIsExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Podcast25030_track_types, R.array.Podcast25030_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Podcast25033_track_types, R.array.Podcast25033_track_files));
        // The activity class array is passed as both types and files; it holds no feed entry, so
        // the answer is false.
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void savedListLoadsAsBuilt() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.name = "Podcast25033/podcast_playlist_636516_459376_25033";
        b.activityClassName = "net.mivorio.dev459376.app636516.Podcast25033_Episode";
        // Both modes are set so the round trip can show they are kept.
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist built = b.addTracks(app, R.array.Podcast25033_track_files, R.array.Podcast25033_track_titles,
                R.array.Podcast25033_track_descriptions, R.array.Podcast25033_track_types).build();
        // Index 3 is the last of the four items.
        built.setCurrentIndex(3);
        new Playlist.PlaylistLoader(built).save(app, "t.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // readHeader comes first: the timestamp and the failure flag are known before readPlaylist
        // builds the list.
        loader.readHeader(app, "t.json");
        assertFalse(loader.isFailed());
        assertEquals(built.timestamp, loader.timestamp);
        Playlist loaded = loader.readPlaylist(app);
        assertTrue(loaded.matches(built));
        assertEquals(b.activityClassName, loaded.activityClassName);
        // The folder comes from the part of the name before "/".
        assertEquals("Podcast25033", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(4, loaded.size());
        for (int i = 0; i < 4; i++) {
            assertTrue(built.getItem(i).isSameItem(loaded.getItem(i)));
            assertEquals(built.getItem(i).date, loaded.getItem(i).date);
        }
        assertTrue(loaded.getItem(3).isLocalFile());
        // The current track and the repeat mode come back too: the last track wraps to the first.
        loaded.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, loaded.getCurrentIndex());

        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            // "[1,2]" is valid JSON but not a playlist header, so readHeader must mark the loader
            // failed.
            out.write("[1,2]".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.readHeader(app, "bad.json");
        assertTrue(bad.isFailed());
    }
}
