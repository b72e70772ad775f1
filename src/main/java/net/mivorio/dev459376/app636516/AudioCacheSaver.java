/*
 * Runs on the IntentService's worker thread, one intent at a time. It takes the parcelled map and
 * the file name, and writes a count followed by one record per entry through a buffered
 * DataOutputStream. The outcome goes out as a broadcast whose action ends in the result word.
 * onDestroy sets a flag that the write loop checks between entries.
 */
package net.mivorio.dev459376.app636516;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the FILENAME file in app-private storage (the format
 * AudioCacheLoader reads), then broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // A save still running stops at its next entry and is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The map arrives rebuilt by AudioCacheMap's CREATOR, so it carries no status listener.
        AudioCacheMap cache = intent.getParcelableExtra("net.mivorio.dev459376.app636516.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
        String result = "ERROR";
        if (cache != null && fileName != null) {
            // MODE_PRIVATE replaces any earlier file of that name, and try-with-resources flushes
            // the buffer and closes the file even when a write throws.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                // AudioCacheLoader reads this count first and uses it as its loop bound.
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    // Checked before each record, so a cancel stops between whole records and the
                    // file is still closed normally.
                    if (cancelled) {
                        break;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.downloaded);
                    out.writeInt(item.progress);
                    out.writeUTF(item.path);
                }
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result stays ERROR when either extra is missing or a write failed, and FILENAME may
        // then be null in the broadcast.
        Intent broadcast = new Intent("net.mivorio.dev459376.app636516.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
