/*
 * Robolectric tests for AudioCacheService and AudioCacheMap, with downloads served by a local HTTP
 * server. Each test binds the service through the ServiceBinder's weak reference and drives it
 * either with start intents or with direct calls. Results are checked against the broadcasts that
 * Robolectric's shadow application records. Downloads run on other threads, so the tests poll with
 * Harness.await or idle the main looper before asserting. bind() must run first, because
 * downloaded() and most assertions read the cache field it sets.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import net.mivorio.dev459376.app636516.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix used to build action and extra names, e.g. A + "AudioCache.action.DOWNLOAD"
     * or A + "extra.FROM_URI".
     */
    private static final String A = "net.mivorio.dev459376.app636516.";
    /**
     * Body length of every served mp3, sent as 40 chunks of 1000 bytes.
     */
    private static final int SIZE = 40000;

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Keeps the service object itself, taken from the binder's weak reference, so tests
            // call its methods directly.
            cache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Serves SIZE bytes for any *.mp3 (slowly under /slow), 404 for anything else. */
    @Before
    public void setUp() throws IOException {
        // Port 0 has the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith(".mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring SIZE as the length gives the client the total that the TOTAL_BYTES
            // assertion expects.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < SIZE / 1000; i++) {
                    out.write(new byte[1000]);
                    // Each chunk is flushed so the client sees progress before the end. Under
                    // /slow, 50 ms per chunk makes a download take about 2 s, which leaves the
                    // cancel test time to act.
                    out.flush();
                    if (path.startsWith("/slow"))
                        Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A cached pool lets a slow download run alongside other requests instead of blocking
        // them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioCacheService bind() {
        // Cleared first so that a rebind returns the newly created service, not the one from an
        // earlier bind.
        cache = null;
        // BIND_AUTO_CREATE creates the service when none runs; idling afterwards lets the
        // connection callback set cache before it is returned.
        app.bindService(new Intent(A + "AudioCache.action.START", null, app, AudioCacheService.class),
                connection, Context.BIND_AUTO_CREATE);
        Harness.idle();
        return cache;
    }

    private void start(String action, String extra, String value) {
        Intent intent = new Intent(A + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // Each command carries one string extra, e.g. action DOWNLOAD with extra FROM_URI.
        intent.putExtra(A + "extra." + extra, value);
        app.startService(intent);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        // Scans every broadcast the app has sent so far, in send order, keeping those whose action
        // matches exactly.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((A + action).equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        // Throws when no such broadcast was sent, which fails the test.
        return found.get(found.size() - 1);
    }

    private String downloaded(String name) {
        String uri = base + name;
        start("DOWNLOAD", "FROM_URI", uri);
        // Polls for up to 10 s until the service reports the uri cached.
        Harness.await("download of " + name, () -> cache.isCached(uri), 10000);
        return uri;
    }

    @Test
    public void downloadFetchesFileWithProgressAndState() {
        bind();
        String uri = downloaded("ep.mp3");
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertEquals(SIZE, new File(cache.getPath(uri)).length());
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADING").getStringExtra(A + "extra.FROM_URI"));
        // The first progress broadcast must already know the full length and be below it, proving
        // progress is reported before the end.
        Intent progress = sent("FileDownloader.broadcast.PROGRESS").get(0);
        assertEquals(SIZE, progress.getLongExtra(A + "extra.TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(A + "extra.PROGRESS_BYTES", 0) < SIZE);
        assertEquals(cache.getPath(uri), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(A + "extra.TO_PATH"));
        List<String> states = new ArrayList<>();
        for (Intent change : sent("AudioCache.broadcast.STATUS_CHANGE"))
            states.add(change.getStringExtra(A + "extra.STATUS"));
        // The status changes must come in exactly this order, with none repeated.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        bind();
        String uri = downloaded("twice.mp3");
        // The third argument comes back as the AUTOPLAY extra. Only one DOWNLOADING broadcast over
        // both calls shows the file was not fetched again.
        assertTrue(cache.download(uri, false, true));
        Harness.idle();
        Intent already = last("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(cache.getPath(uri), already.getStringExtra(A + "extra.TO_PATH"));
        assertTrue(already.getBooleanExtra(A + "extra.AUTOPLAY", false));
        assertEquals(1, sent("AudioCache.broadcast.DOWNLOADING").size());
    }

    @Test
    public void cancelDownloadStopsItAndLeavesNoFile() throws InterruptedException {
        bind();
        String uri = base + "slow.mp3";
        cache.download(uri, false, false);
        // Polls every 10 ms, running the main looper, for up to 5 s; the slow file keeps the
        // download in DOWNLOADING long enough to cancel it.
        for (long end = System.currentTimeMillis() + 5000; cache.getStatus(uri) != CacheState.DOWNLOADING; Thread.sleep(10)) {
            assertTrue("download starts", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        cache.cancelDownload(uri);
        // The cancel counts as finished only once no FileDownloader service remains.
        Harness.await("downloader gone", () -> Harness.service(FileDownloader.class) == null, 5000);
        assertEquals(CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        // A cancel must not be reported as an error.
        assertTrue(sent("AudioCache.broadcast.ERROR").isEmpty());
    }

    @Test
    public void deleteRemovesTheFile() {
        bind();
        String uri = downloaded("gone.mp3");
        String path = cache.getPath(uri);
        start("DELETE", "FROM_URI", uri);
        Harness.await("deleted", () -> !sent("AudioCache.broadcast.DELETED").isEmpty(), 5000);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        // After a delete, the entry returns to READY rather than NONE.
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void deleteEndsEvenWhenTheServiceIsDestroyedFirst() {
        bind();
        String uri = downloaded("late.mp3");
        String path = cache.getPath(uri);
        assertTrue(cache.delete(uri));
        // The service is unbound and stopped right after accepting the delete, so DELETED must
        // still arrive after it is gone.
        app.unbindService(connection);
        app.stopService(new Intent(app, AudioCacheService.class));
        Harness.await("deleted", () -> !sent("AudioCache.broadcast.DELETED").isEmpty(), 5000);
        assertFalse(new File(path).exists());
    }

    @Test
    public void deleteThatFailsSaysWhyForTheUri() {
        bind();
        File busy = new File(cache.getCacheDirPath(), "busy");
        // A directory with a child in it can't be removed as one file, so pointing the entry's
        // path here makes the delete fail.
        assertTrue(new File(busy, "inside").mkdirs());
        String uri = base + "busy.mp3";
        cache.setPath(uri, busy.getPath());
        cache.setFinished(uri, true);
        assertTrue(cache.delete(uri));
        Harness.await("error", () -> !sent("AudioCache.broadcast.ERROR").isEmpty(), 5000);
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(A + "extra.FROM_URI"));
        assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()),
                error.getStringExtra(A + "extra.ERROR_MESSAGE"));
        // The failed delete leaves the entry marked cached.
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void unreachableUrlEndsInErrorWithMessage() throws IOException {
        bind();
        int port;
        // Takes a free port and closes the socket at once, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String uri = "http://localhost:" + port + "/nobody.mp3";
        cache.download(uri, false, false);
        Harness.await("error", () -> cache.getStatus(uri) == CacheState.ERROR, 10000);
        Intent error = last("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(A + "extra.FROM_URI"));
        String message = error.getStringExtra(A + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("refused"));
    }

    @Test
    public void saveThenLoadInNewServiceBringsBackStatesAndPositions() {
        AudioCacheService first = bind();
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        // a gets progress, state, finished flag and path; b gets only a state, so its progress
        // should still be the default -1 after the reload.
        first.setStatusAndProgress(a, 5000, CacheState.PAUSED);
        first.setFinished(a, true);
        first.setPath(a, "/somewhere/a.mp3");
        first.setStatus(b, CacheState.QUEUED);
        start("SAVE_CACHE", "FILENAME", "test_cache.dat");
        Harness.await("saved", () -> !sent("AudioCache.broadcast.SAVED").isEmpty(), 5000);
        app.unbindService(connection);
        app.stopService(new Intent(app, AudioCacheService.class));
        Harness.idle();
        assertNull(Harness.service(AudioCacheService.class));

        AudioCacheService second = bind();
        // A distinct instance shows the states come back from the saved file, not from memory.
        assertNotEquals(first, second);
        start("LOAD_CACHE", "FILENAME", "test_cache.dat");
        Harness.await("loaded", () -> !sent("AudioCache.broadcast.LOADED").isEmpty(), 5000);
        assertEquals(CacheState.PAUSED, second.getStatus(a));
        assertEquals(5000, second.getProgress(a));
        assertTrue(second.isCached(a));
        assertEquals("/somewhere/a.mp3", second.getPath(a));
        assertEquals(CacheState.QUEUED, second.getStatus(b));
        assertEquals(-1, second.getProgress(b));
    }

    @Test
    public void loadingTheLoadedFileAgainKeepsNewerState() {
        bind();
        String uri = base + "kept.mp3";
        cache.loadCache("kept_cache.dat");
        Harness.await("loaded", () -> !sent("AudioCache.broadcast.LOADED").isEmpty(), 5000);
        // Set after the first load; the second load of the same file must not overwrite this newer
        // value.
        cache.setProgress(uri, 7000);
        // The list screens load their cache file on every bind.
        cache.loadCache("kept_cache.dat");
        Harness.idle();
        assertEquals(7000, cache.getProgress(uri));
    }

    @Test
    public void mapGivesDefaultsTellsStatusAndSurvivesParcel() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> told = new ArrayList<>();
        map.setStatusListener((uri, state) -> told.add(uri + " " + state));
        // An unknown uri yields defaults: state NONE, progress -1, an empty path and no entry.
        assertEquals(CacheState.NONE, map.getItem("u").state);
        assertEquals(-1, map.getProgress("u"));
        assertEquals("", map.getPath("u"));
        assertFalse(map.contains("u"));
        map.setStatusAndProgress("u", 300, CacheState.PLAYING);
        map.setFinished("u", true);
        // Only the status change is reported; setFinished sends no notice.
        assertEquals(Arrays.asList("u PLAYING"), told);
        // The same file name under different paths must map to different cache paths.
        assertNotEquals(map.createPath("http://h/1/ep.mp3"), map.createPath("http://h/2/ep.mp3"));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        assertEquals(CacheState.PLAYING, copy.getStatus("u"));
        assertEquals(300, copy.getProgress("u"));
        assertTrue(copy.isCached("u"));
        // The parcelled copy carries no listener, so its change is not reported and the count
        // stays 1.
        copy.setStatus("u", CacheState.STOPPED);
        assertEquals(1, told.size());
    }
}
