/*
 * Checks two app-wide modules. The first reads back the decode format of the Glide instance built
 * for the application. The second binds AudioService through Harness, gives it a one-track remote
 * playlist served by FeedServer, and plays and then pauses it. This confirms that the receiver
 * registered by InterstitialHelperBase records the paused item and clears its waiting flag.
 */
package net.mivorio.dev459376.app636516;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideLoadsTheAppsModule() throws Exception {
        // The getter is not public, so it is looked up with getDeclaredMethod and made accessible
        // before it is invoked on Glide.get(app).
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }

    @Test
    public void interstitialReceiverRecordsTheItemThatWasPaused() throws Exception {
        FeedServer.start();
        InterstitialHelperBase.register(app);
        try {
            // Binding first creates the service, so Harness.service can return the running
            // instance for the playlist and action names used below.
            app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            Harness.idle();
            AudioService service = Harness.service(AudioService.class);
            // The four arrays give one track each: file, title, description and type, and the file
            // is fetched from the local FeedServer.
            service.setPlaylist(new Playlist.PlaylistBuilder("Podcast25030/test", "Test").addTracks(
                    new String[]{"http://localhost:8765/podcast25030-1.ogg"}, new String[]{"One"},
                    new String[]{""}, new String[]{"remote"}).build());
            // Raised before play, so the test can see the receiver clear it once it records the
            // paused item.
            InterstitialHelperBase.awaitingItem = true;
            app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class));
            Harness.idle();
            // The pause is what the receiver records: after it, currentItem must be the track
            // titled "One".
            app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
            Harness.idle();
            assertEquals("One", InterstitialHelperBase.currentItem.title);
            assertFalse(InterstitialHelperBase.awaitingItem);
        } finally {
            // In finally, so the receiver is removed even when an assertion fails.
            InterstitialHelperBase.unregister(app);
        }
    }
}
