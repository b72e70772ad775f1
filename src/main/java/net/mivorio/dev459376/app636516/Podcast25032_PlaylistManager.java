/*
 * Handles playlist load, save and expand requests on the IntentService worker thread, one intent
 * at a time, and reports each outcome as a broadcast whose action starts with
 * PLAYLIST_MANAGER_BROADCAST_ACTION. setStatus writes each state to private shared preferences
 * under "STATUS", so other components can poll it through readStatus and its helpers without
 * binding. The loaded or expanded playlist sits in a static field reached through
 * getCurrentPlaylist and setCurrentPlaylist; SAVE and EXPAND both work on whatever that field
 * holds, so a LOAD, EXPAND or setCurrentPlaylist must come first. Cancellation arrives through
 * onStartCommand on the main thread and sets flags and task modes that the worker checks after
 * each step.
 */
package net.mivorio.dev459376.app636516;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast25032_PlaylistManager extends IntentService {
	/** Used both as the shared preferences name and as the broadcast action prefix. */
	static final String PLAYLIST_MANAGER_BROADCAST_ACTION
			= "net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager";
	static final String ACTION_LOAD
			= "net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND
			= "net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE
			= "net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL
			= "net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.action.CANCEL";
	static final String EXTRA_FILENAME
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING
			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker writes these fields while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Podcast25032_PlaylistManager() {
		super("Podcast25032_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist from {@code filename}; returns null if it could not be
	 * loaded or is older than {@code maxAgeMilliSecs}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before the header read, so age is measured from when loading
				// began.
				final long now = System.currentTimeMillis();
				loadTask.readHeader(this, filename);
				// A failed read ends in ERROR_LOADING; a cancelled one sets no status, so it stays
				// LOADING. The caller gets null either way.
				if (loadTask.isCancelled() || loadTask.isFailed()) {
					if (loadTask.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				final long ageMillis = now - loadTask.timestamp;
				// Example: with the default one day (86,400,000 ms) and a file stamped 90,000,000
				// ms ago, the age exceeds the limit, so the status becomes STALE and null is
				// returned. A negative age (a timestamp in the future) also counts as expired, and
				// a limit of 0 or less turns the check off.
				final boolean fileExpired
						= maxAgeMilliSecs > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMilliSecs);
				if (fileExpired) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only an unexpired file is read in full; if readPlaylist throws an
					// IOException, FRESH is never set and the catch below records ERROR_LOADING.
					playlist = loadTask.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION + ".broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is sent so receivers can tell which failure occurred; the
		// filename and id are added only when they are non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_BROADCAST_ACTION, Context.MODE_PRIVATE);
		// With no stored key the result is UNKNOWN; a stored string that matches no constant makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				 || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips writing and falls through to
	 * ERROR_SAVING and an error broadcast, as does an IOException from save. On success,
	 * PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver is kept in loadTask so that onDestroy and a CANCEL request can reach a
			// save in progress.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			final Intent result = new Intent();
			result.setAction(
					PLAYLIST_MANAGER_BROADCAST_ACTION + ".broadcast.PLAYLIST_SAVED");
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(result);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_BROADCAST_ACTION, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit writes before it returns, so a readStatus call elsewhere sees the new
				// value as soon as setStatus ends.
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save that is running is left to finish; any other load or save is marked cancelled,
		// and the builder is cancelled if it is running or pending.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isLoading() || loadTask.isSaving())) {
				loadTask.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				long maxAgeMilliSecs
						= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported at once and no file is touched.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked first, so even a playlist that finished loading is
					// dropped and CANCELLED_LOADING is reported.
					if (cancelled
							|| (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status extra lets receivers tell a missing file from a stale or
						// unreadable one.
						Intent broadcast = new Intent();
						broadcast.setAction(
								PLAYLIST_MANAGER_BROADCAST_ACTION + ".broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION + ".broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast is sent, so a receiver
							// that calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the extras are read; savePlaylist sets it again only when
				// its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding rebuilds the current playlist from four string-array resources whose
				// ids come from extras, copying the id, title, source URL, media type, source type
				// and version from the old playlist.
				Playlist playlist = null;
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				boolean saveFile = false;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = oldPlaylist.id;
					final int filesResId
							= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId
							= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId
							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId
							= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveFile = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						// Reported here alone; nothing is built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expandTask != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandTask.sourceUrl = oldPlaylist.sourceUrl;
								expandTask.mediaType = oldPlaylist.mediaType;
								expandTask.sourceType = oldPlaylist.sourceType;
								expandTask.version = oldPlaylist.version;
								playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled from onStartCommand or onDestroy while it was building
					// ends as CANCELLED_EXPANDING, and its result is discarded.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						final boolean expanded = (playlist != null);
						if (expanded) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ACTION
										+ ".broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveFile) {
								savePlaylist(playlist, filename);
							}
						} else {
							// Reached when resources were null or build returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf asks the service to stop, which leads to onDestroy and its own
				// cancellation pass.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
