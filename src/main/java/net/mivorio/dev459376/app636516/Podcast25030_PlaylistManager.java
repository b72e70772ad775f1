/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast with the default category. Each request writes its
 * PlaylistStatus both to a volatile field and to private shared preferences, so the static
 * getStatus, isLoading, isExpanding and isSaving need only a ContextWrapper. A successful load or
 * expand stores its result as the static current playlist, and a later expand or save reads that
 * as its input, so a load must come first. Cancel intents are acted on in onStartCommand on the
 * main thread, which marks the active loader and builder cancelled; onHandleIntent checks those
 * marks once its long steps return.
 */
package net.mivorio.dev459376.app636516;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast25030_PlaylistManager extends IntentService {

    // ---------------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------------
	static final String PACKAGE_NAME = "net.mivorio.dev459376.app636516";
	static final String APPLICATION_NAME = "Podcast25030";

	/**
	 * This segment is shared by every action name and by the preference file name; the extras use
	 * a shorter prefix without the application name.
	 */
	private static final String PLAYLIST_MANAGER_KEY = "PlaylistManager";
	// Intent actions
	static final String ACTION_PLAYLIST_LOAD = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".action.LOAD";
	static final String ACTION_PLAYLIST_EXPAND = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".action.EXPAND";
	static final String ACTION_PLAYLIST_SAVE = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".action.SAVE";
	static final String ACTION_PLAYLIST_CANCEL = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".action.CANCEL";
	// Broadcast actions
	static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".broadcast.PLAYLIST_LOADED";
	/**
	 * NOT_LOADED is sent only by a load that ended without a playlist and without cancellation,
	 * for example STALE or NOT_FOUND. ERROR covers bad input, cancellation and expand or save
	 * failures.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_ERROR = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY + ".broadcast.ERROR";
	// Intent or broadcast extras
	static final String EXTRA_PLAYLIST_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/**
	 * These four extras carry string-array resource ids read by an expand request.
	 */
	static final String EXTRA_PLAYLIST_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Ignored when the filename extra is empty. A null filename still passes, and savePlaylist
	 * then reports ERROR_SAVING after the expansion.
	 */
	static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the constant.
	 */
	static final String EXTRA_PLAYLIST_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	/**
	 * The maximum header age for a load. It defaults to one day, and zero or a negative value
	 * turns the age check off.
	 */
	static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	// ---------------------------------------------------------------------------------
	// Shared preferences holding the current status of the manager.
	// ---------------------------------------------------------------------------------

	private static final String SERVICE_SHARED_PREF_NAME = PACKAGE_NAME + "." + APPLICATION_NAME + "." + PLAYLIST_MANAGER_KEY;
	/**
	 * The key of the status name within the SERVICE_SHARED_PREF_NAME preferences.
	 */
	private static final String SERVICE_SHARED_PREF_STATUS = "STATUS";

    //region Static fields

    private static Playlist currentPlaylist = null;
    /**
     * Static, so the playlist outlives this service instance and is visible to any code in the
     * same process; expand and save take it as their input.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    //endregion

    //region Fields

    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader and builder are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy; volatile makes each newly assigned object visible there.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * The in-memory copy of the last status: broadcastError reads it, while the static queries
     * read the preference copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request. A load checks it after loadPlaylist returns, and an expand checks
     * it before building.
     */
    private volatile boolean cancelled;

    //endregion

    //region Static methods

    static PlaylistStatus getStatus(ContextWrapper c) {
        // Stays UNKNOWN when no status was ever stored. Only setStatus writes this key, using
        // name(), so valueOf maps the value back to the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences(SERVICE_SHARED_PREF_NAME, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(SERVICE_SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(p.getString(SERVICE_SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        // EXPANDING counts as loading here and as saving in isSaving, so while an expand runs, all
        // three queries report true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //endregion

    //region Status

	private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError sees the new status. commit writes
        // synchronously, so a getStatus call made after this returns reads the new value.
        this.status = status;
        SharedPreferences p = getSharedPreferences(SERVICE_SHARED_PREF_NAME, MODE_PRIVATE);
        if (p != null) {
        	SharedPreferences.Editor e = p.edit();
        	if (e != null) {
        		e.putString(SERVICE_SHARED_PREF_STATUS, status.name());
        		e.commit();
            }
        }
    }

    //endregion

    public Podcast25030_PlaylistManager() {
        // This name labels the IntentService worker thread.
        super("Podcast25030_PlaylistManager");
    }

    //region Overrides

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests stop the running load or expand right away instead of
        // waiting in the intent queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // The flag covers an expand that has not built anything yet, while the loader mode
                // and builder.cancel reach work already running inside them.
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf leads to onDestroy, where IntentService quits its looper, so requests
                // queued behind the cancel are dropped.
                stopSelf();
            }
        }
        // The cancel intent itself is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched, so a save keeps running;
        // otherwise an active load or save in the loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A missing extra means one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                boolean ok = true;
                Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation takes precedence over the result: even a loaded playlist is dropped
                // and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl == null) {
                    ok = false;
                } else {
                    if (pl != null) {
                        // broadcast success
                        final Intent res = new Intent();
                        res.setAction(ACTION_PLAYLIST_LOADED);
                        res.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast is sent, so receivers
                        // can read it through getCurrentPlaylist.
                        Podcast25030_PlaylistManager.setCurrentPlaylist(pl);
                        res.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        sendBroadcast(res);
                    }
                }
                if (!ok) {
                    // broadcast failure
                    final Intent res = new Intent();
                    res.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    res.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    res.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                    res.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                    sendBroadcast(res);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expansion = null;
                // The expansion starts from whatever the last load or expand stored.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String basePlaylistId = basePlaylist.id;
                final int filesArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                } else if (basePlaylist != null) {
                    Resources r = this.getResources();
                    if (r != null) {
                        // The builder gets the base's id, title, author, image, description and
                        // link, and its tracks come from the four resource arrays.
                        builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                        if (builder != null) {
                            // Each of the four ids must name a string-array resource;
                            // getStringArray throws Resources.NotFoundException otherwise, and
                            // that includes the default 0.
                            String[] files = r.getStringArray(filesArrayResId);
                            String[] titles = r.getStringArray(titlesArrayResId);
                            String[] descriptions = r.getStringArray(descriptionsArrayResId);
                            String[] types = r.getStringArray(typesArrayResId);
                            builder.author = basePlaylist.author;
                            builder.imageUrl = basePlaylist.imageUrl;
                            builder.description = basePlaylist.description;
                            builder.link = basePlaylist.link;
                            expansion = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // This is checked before the result, so a builder cancelled mid-build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expansion != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expansion != null) {
                        // broadcast success
                        final Intent res = new Intent();
                        res.setAction(ACTION_PLAYLIST_EXPANDED);
                        res.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expansion replaces the current playlist and keeps the base's id.
                        Podcast25030_PlaylistManager.setCurrentPlaylist(expansion);
                        res.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
                        sendBroadcast(res);
                    }
                    // Runs in the same worker call after the EXPANDED broadcast, moving the status
                    // on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expansion, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist is
                // current or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    //endregion

    //region Private methods

    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        // Reads the header first and reads the body only when the header's timestamp is within
        // maxAgeMilliSecs of now. It returns null for stale, missing, failed or cancelled files
        // and leaves the reason in status. A cancelled read that did not fail leaves the status at
        // LOADING.
        Playlist newPl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before readHeader, so the time spent reading the header is not
                // counted in the age.
                long now = System.currentTimeMillis();
                loader.readHeader(Podcast25030_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With the default day, a timestamp 25 hours old gives an age of 90,000,000
                    // ms, which exceeds 86,400,000, so the result is STALE and no body is read. A
                    // timestamp ahead of now gives a negative age and is also STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPl = loader.readPlaylist(Podcast25030_PlaylistManager.this);
                        // if this throws Exception then goes to one of the following catches
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return newPl;
    }

    /**
     * Sends the ERROR broadcast carrying the current status field. The filename and playlist id
     * are added only when not null, so receivers must expect either one to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // broadcast failure
        final Intent res = new Intent();
        res.setAction(ACTION_PLAYLIST_ERROR);
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            res.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            res.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(res);
    }

    private void savePlaylist(final Playlist playlist,final String filename){
        // Reached both from a SAVE request and after an expand with saveAfterExpanding set.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel or onDestroy during the save reaches this loader;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // broadcast success
            final Intent res = new Intent();
            res.setAction(ACTION_PLAYLIST_SAVED);
            res.addCategory(Intent.CATEGORY_DEFAULT);
            res.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
            sendBroadcast(res);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //endregion

}
