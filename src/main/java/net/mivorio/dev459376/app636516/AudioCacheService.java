/*
 * Runs the app's audio download cache as an Android service. It owns the current cache map,
 * forwards each CacheListState call to it, and starts the downloader, loader and saver services
 * through intents. Those services answer by broadcast, and three inner receivers turn the answers
 * into status changes on the map and into AudioCache broadcasts for the rest of the app. To switch
 * cache files it first saves the loaded file and loads the pending one only after the save reports
 * saved, cancelled or error. The loadingFile, savingFile and pendingFile fields link each request
 * to its reply, and after onDestroy the null cache makes every forwarded call fall back to a
 * default.
 */
package net.mivorio.dev459376.app636516;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import net.mivorio.dev459376.app636516.CacheItem.CacheState;
import net.mivorio.dev459376.app636516.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheListState {
    /**
     * Name of the file the current map was loaded from; it stays empty until a LOADED broadcast
     * arrives, and saveCache ignores empty names, so onDestroy saves nothing if no file was ever
     * loaded.
     */
    private String loadedFile = "";
    /**
     * File a load has been started for and not yet answered; it is cleared when a LOADED,
     * CANCELLED or ERROR reply names it.
     */
    private String loadingFile;
    private boolean loading;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * File a save is running for; while set, saveCache refuses a second save of the same name, and
     * the saver receiver acts only on replies naming it.
     */
    private String savingFile;
    /**
     * Cache file to load once the running save ends, set by switchCache; an empty value means
     * nothing is waiting.
     */
    private String pendingFile = "";
    /**
     * Starts as a new empty map, is replaced by the map carried in a LOADED broadcast and is set
     * to null in onDestroy, which is why every use checks it.
     */
    private CacheListState cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Outside listener held by the service rather than by the map, so it survives the map being
     * replaced; both status listeners given to maps forward to it.
     */
    private CacheListState.StatusListener listener;

    /**
     * Maps FileDownloader broadcasts onto the cache; a broadcast with no URI, an empty URI or a
     * URI the cache does not contain is dropped, so only downloads the cache tracks change state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // DOWNLOADING only changes the item's status and repeats the URI and target path under
            // the AudioCache action.
            if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.contains(file)) {
                    String path = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.TO_PATH");
                    cache.setStatus(file, CacheState.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", file);
                    broadcast.putExtra("net.mivorio.dev459376.app636516.extra.TO_PATH", path);
                    sendBroadcast(broadcast);
                }
            }

            if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.contains(file)) {
                    String path = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.TO_PATH");
                    // The item is flagged finished before its status becomes DOWNLOADED, and the
                    // relayed broadcast passes on the downloader's autoplay flag, which is false
                    // when the extra is absent.
                    cache.setFinished(file, true);
                    cache.setStatus(file, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", file);
                    broadcast.putExtra("net.mivorio.dev459376.app636516.extra.TO_PATH", path);
                    broadcast.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.contains(file)) {
                    // A cancelled download only updates the status; no AudioCache broadcast is
                    // sent from here.
                    cache.setStatus(file, CacheState.CANCELLED);
                }
            } else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (file != null && file.length() > 0 && cache.contains(file)) {
                    cache.setStatus(file, CacheState.ERROR);
                    String message = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                    // With a message the error is relayed together with the URI; without one,
                    // broadcastError sends a generic error that names no item.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", file);
                        sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Ends the save started by saveCache; saved, cancelled and error replies all clear the saving
     * state and then start any pending load, so a failed save still lets a switchCache request
     * complete.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app636516.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                // Only the reply for the running save counts; a reply for another file name, or
                // with no name, leaves the state alone.
                if (file != null && file.equals(savingFile)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ends the load started by loadCache; only replies naming loadingFile are handled, and stale
     * replies for earlier loads are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app636516.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The whole map is swapped for the one carried in the broadcast; it is a
                    // different object from the one that got a listener in onCreate, hence the new
                    // listener below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev459376.app636516.extra.AUDIO_CACHE");
                    // A pending request for the file just loaded is already met, so it is dropped.
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // attach the status listener to the loaded cache
                    cache.setStatusListener(new CacheListState.StatusListener() {
                        @Override
                        public void onStatusChanged(String uri, CacheState newState) {
                            broadcastStatusChange(uri, newState);
                            if (listener != null) {
                                listener.onStatusChanged(uri, newState);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", file);
                    sendBroadcast(broadcast);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    // A cancelled or failed load leaves the previous map and loadedFile in place;
                    // only the loading state is cleared.
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // The field initializer has already made a map, so this only replaces a null one or the
        // shared AudioCacheMap.EMPTY_CACHE instance, keeping the listener below off that shared
        // object.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Each status change on the map is broadcast as STATUS_CHANGE and also passed to the
        // outside listener, if one is set.
        cache.setStatusListener(new CacheListState.StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheState newState) {
                broadcastStatusChange(uri, newState);
                if (listener != null) {
                    listener.onStatusChanged(uri, newState);
                }
            }
        });
        // if it hasn't been created, do it now
        if (downloaderReceiver == null) {
            // Each receiver is created and registered at most once per service life; onDestroy
            // unregisters it and sets it back to null.
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        // if it hasn't been created, do it now
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // The saving state is reset together with registering the receiver that is the
                // only code to clear it later.
                saving = false;
                savingFile = "";
            }
        }
        // if it hasn't been created, do it now
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts sent by other apps do
     * not reach it; older versions use the plain call, since the flag constant does not exist
     * there.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late reply changes the state being torn down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // The save has to start before cache is nulled, because saveCache skips when cache is null
        // and puts the map itself into the saver intent.
        saveCache(loadedFile);
        if (cache != null) {
            cache.setStatusListener(null);
        }
        // From here on, every forwarding getter returns its default and every forwarding setter
        // does nothing.
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which clients call its
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the
        // service, and START_NOT_STICKY keeps the system from restarting the service after it is
        // killed.
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev459376.app636516.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev459376.app636516.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
            if (file == null || file.length() == 0) {
                // A missing or empty FILENAME falls back to the default cache file name, so save
                // and load always get a name.
                file = "net.mivorio.dev459376.app636516_cache.dat";
            }
            saveCache(file);
        } else if (action.equals("net.mivorio.dev459376.app636516.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
            if (file == null || file.length() == 0) {
                file = "net.mivorio.dev459376.app636516_cache.dat";
            }
            loadCache(file);
        } else if (action.equals("net.mivorio.dev459376.app636516.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD")) {
            String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY are false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
            download(file, overwrite, autoplay);
        } else if (action.equals("net.mivorio.dev459376.app636516.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
            delete(file);
        }
        return START_NOT_STICKY;
    }

    // CacheListState interface
    @Override
    public final String getCacheDirPath() {
        // Every CacheListState call below is forwarded to the current map; while cache is null
        // each getter returns a fixed default instead (an empty string, an empty item, false, -1
        // progress or NONE status) and each setter does nothing.
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getCacheDirPath();
        }
        return cacheDir;
    }

    @Override
    public final CacheItem getItem(String uri) {
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(uri);
        }
        return item;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatusAndProgress(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setStatusAndProgress(uri, progress, status);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFinished(String uri, boolean finished) {
        if (cache != null) {
            cache.setFinished(uri, finished);
        }
    }

    @Override
    public final void setStatusListener(CacheListState.StatusListener listener) {
        // Unlike the other members, this is not forwarded; the listener is stored on the service
        // and reached through the listeners attached in onCreate and on LOADED.
        this.listener = listener;
    }

    @Override
    public final boolean contains(String uri) {
        boolean has = false;
        if (cache != null) {
            has = cache.contains(uri);
        }
        return has;
    }

    @Override
    public final boolean isCached(String uri) {
        boolean cached = false;
        if (cache != null) {
            cached = cache.isCached(uri);
        }
        return cached;
    }

    @Override
    public final int getProgress(String uri) {
        int progress = -1;
        if (cache != null) {
            progress = cache.getProgress(uri);
        }
        return progress;
    }

    @Override
    public final CacheState getStatus(String uri) {
        CacheState status = CacheState.NONE;
        if (cache != null) {
            status = cache.getStatus(uri);
        }
        return status;
    }

    @Override
    public final String getPath(String uri) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(uri);
        }
        return path;
    }

    @Override
    public final String getFileName(String uri) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(uri);
        }
        return fileName;
    }

    @Override
    public final String createPath(String uri) {
        String path = "";
        if (cache != null) {
            path = cache.createPath(uri);
        }
        return path;
    }

    /**
     * Returns true when the request was handled, either by finding the file already cached or by
     * starting FileDownloader; it returns false when cache is null, when the URI is null or empty,
     * or when caching is disabled and no usable cached file exists.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay) {
        boolean queued = false;
        if (cache != null) {
            if (from != null && from.length() > 0) {
                // With overwrite false, a cached entry whose file still exists cuts the request
                // short: its status becomes READY and an ALREADY_IN_CACHE broadcast is sent in
                // place of a download.
                if (!overwrite && cache.isCached(from)) {
                    String path = cache.getPath(from);
                    File file = new File(path);
                    // An entry marked cached whose file is gone falls through and is downloaded
                    // again if caching is enabled.
                    if (file.exists()) {
                        cache.setStatus(from, CacheState.READY);
                        Intent cached = new Intent();
                        cached.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cached.addCategory(Intent.CATEGORY_DEFAULT);
                        cached.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", from);
                        cached.putExtra("net.mivorio.dev459376.app636516.extra.TO_PATH", path);
                        cached.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", autoplay);
                        sendBroadcast(cached);
                        queued = true;
                    }
                }
                if (!queued && CacheSettings.isEnabled()) {
                    cache.setStatus(from, CacheState.QUEUED);
                    // The cache directory is created first; mkdirs returns false without error
                    // when it already exists, so its result is not needed.
                    File cacheDir = new File(cache.getCacheDirPath());
                    cacheDir.mkdirs();
                    // A new target path is created and stored on the entry, and the downloader is
                    // sent the stored value read back from the cache.
                    String path = cache.createPath(from);
                    cache.setPath(from, path);
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", from);
                    download.putExtra("net.mivorio.dev459376.app636516.extra.TO_PATH", cache.getPath(from));
                    download.putExtra("net.mivorio.dev459376.app636516.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", autoplay);
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    download.putExtra("net.mivorio.dev459376.app636516.extra.OVERWRITE", false);
                    // Responses typed text/html are listed as unacceptable, while the Accept
                    // header asks for any audio type.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    download.putStringArrayListExtra("net.mivorio.dev459376.app636516.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(download);
                    queued = true;
                }
            }
        }
        return queued;
    }

    /**
     * Returns true whenever cache is set, caching is enabled and the entry is cached, even if its
     * path is empty or its file is already gone; an existing file is removed by DeleteTask, whose
     * callback reports the outcome.
     */
    public final boolean delete(final String uri) {
        boolean queued = false;
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (CacheSettings.isEnabled() && cache.isCached(uri)) {
                    queued = true;
                    final String path = cache.getPath(uri);
                    // An empty path leaves the entry untouched, though true is still returned.
                    if (path != null && path.length() > 0) {
                        File fileToDelete = new File(path);
                        if (fileToDelete.exists()) {
                            DeleteTask task = new DeleteTask(new DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        // Through the delegating setters: the service may be
                                        // destroyed, and its cache nulled, before the task ends.
                                        setFinished(uri, false);
                                        setStatus(uri, CacheState.READY);
                                        Intent deleted = new Intent();
                                        deleted.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
                                        deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                        deleted.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", uri);
                                        deleted.putExtra("net.mivorio.dev459376.app636516.extra.TO_PATH", path);
                                        sendBroadcast(deleted);
                                    } else {
                                        // On failure the entry keeps its state, and an ERROR
                                        // broadcast carries a localized message naming the path.
                                        String message = getString(R.string.unable_to_delete_file, path);
                                        Intent error = new Intent();
                                        error.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
                                        error.addCategory(Intent.CATEGORY_DEFAULT);
                                        error.putExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE", message);
                                        error.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", uri);
                                        sendBroadcast(error);
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // file already deleted
                            cache.setFinished(uri, false);
                            // The entry is reset the same way as after a successful delete, but no
                            // DELETED broadcast is sent.
                            cache.setStatus(uri, CacheState.READY);
                        }
                    }
                }
            }
        }
        return queued;
    }

    /**
     * With nothing loaded, the new file is loaded at once; with a different file loaded, that file
     * is saved first and the new name waits in pendingFile for the saver receiver; asking for the
     * loaded file drops any pending switch.
     */
    public final void switchCache(String newCache) {
        if (newCache.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(newCache);
            } else if (!newCache.equals(loadedFile)) {
                pendingFile = newCache;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Hands the map and the target name to AudioCacheSaver; a name equal to the running save's is
     * ignored, so repeated requests do not start duplicate saves, while a different name starts
     * another save and becomes the one whose reply counts.
     */
    final void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null && !fileName.equals(savingFile)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                // The cast relies on the field holding an AudioCacheMap, which the field
                // initializer, onCreate and the loader receiver each put there.
                service.putExtra("net.mivorio.dev459376.app636516.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                service.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", fileName);
                saving = true;
                savingFile = fileName;
                startService(service);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file; AudioCacheLoaderReceiver matches the reply
     * against loadingFile.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A repeated request for the file already loading or loaded is ignored.
            if (cache != null && !fileName.equals(loadingFile) && !fileName.equals(loadedFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", fileName);
                loading = true;
                loadingFile = fileName;
                startService(service);
                // Starting the load meets a pending switch to this file, so the pending name is
                // cleared.
                if (fileName.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Only a running download is cancelled, by sending a CANCEL action to FileDownloader; any
     * other status is left alone.
     */
    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheState status = cache.getStatus(uri);
                if (status == CacheState.QUEUED) {
                    // a queued download is left as it is
                } else if (status == CacheState.DOWNLOADING) {
                    // The explicit component routes the CANCEL action to the FileDownloader
                    // service, with the URI of the download to stop.
                    Intent cancel = new Intent("net.mivorio.dev459376.app636516.FileDownloader.action.CANCEL", null,getApplicationContext(), FileDownloader.class);
                    cancel.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", uri);
                    startService(cancel);
                }
            }
        }
    }

    /**
     * Sent for each status change the map's listener reports; the state travels as its enum name,
     * so receivers must map the name back to a CacheState.
     */
    final void broadcastStatusChange(String uri, CacheState status) {
        Intent statusChange = new Intent();
        statusChange.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("net.mivorio.dev459376.app636516.extra.STATUS", status.name());
        statusChange.putExtra("net.mivorio.dev459376.app636516.extra.FILE", uri);
        sendBroadcast(statusChange);

    }

    /**
     * A generic error with an empty FILE extra and no message; it serves saver and loader errors
     * and downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("net.mivorio.dev459376.app636516.extra.FILE", "");
        sendBroadcast(error);
    }

    /**
     * Reports a cancelled save or load under the cache file name; downloader cancellations only
     * change the item's status.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelled = new Intent();
        cancelled.setAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", fileName);
        sendBroadcast(cancelled);

    }
}
