package net.mivorio.dev459376.app636516;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the FILENAME file written by AudioCacheSaver and broadcasts LOADED with FILENAME and the
 * map as AUDIO_CACHE (an empty map when there is no file yet), or CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running stops at its next entry and is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        String result = "ERROR";
        if (fileName != null) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                for (int count = in.readInt(); count > 0 && !cancelled; count--) {
                    String uri = in.readUTF();
                    cache.setStatus(uri, CacheItem.CacheState.valueOf(in.readUTF()));
                    cache.setFinished(uri, in.readBoolean());
                    cache.setProgress(uri, in.readInt());
                    cache.setPath(uri, in.readUTF());
                }
                result = cancelled ? "CANCELLED" : "LOADED";
            } catch (FileNotFoundException e) {
                // First run: nothing saved yet.
                result = "LOADED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("net.mivorio.dev459376.app636516.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", fileName);
        if (result.equals("LOADED")) {
            broadcast.putExtra("net.mivorio.dev459376.app636516.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
