/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling queued
 * intents one at a time and reporting each outcome by broadcast. setStatus records progress both
 * in a volatile field and in private SharedPreferences, so the static helpers can read it from any
 * ContextWrapper. The playlist from the last successful load or expand is kept in a static field.
 * Expand and save both act on that static playlist, and report an error when it is null. Cancel
 * requests are intercepted in onStartCommand on the main thread, which flags the loader or builder
 * held in the fields for the job in progress.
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

public class Podcast25031_PlaylistManager extends IntentService
{

	/**
	 * Mirrors the last value passed to setStatus. broadcastError reads it for the status extra,
	 * and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread; nothing in this class
	 * clears it once it is set.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader of the current load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * The builder of the current expand, kept in a field for the same reason; it is left in place
	 * after the job ends, so later loads still check whether it was cancelled.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// IntentService actions for Intents sent to this IntentService class
	static final String ACTION_LOAD					= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.action.LOAD";
	static final String ACTION_CANCEL				= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND				= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE					= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.action.SAVE";

	// Broadcasts sent by this IntentService
	static final String BROADCAST_ERROR					= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED		= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED	= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED		= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED		= "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent extras
	static final String EXTRA_FILENAME					= "net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS					= "net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID				= "net.mivorio.dev459376.app636516.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long in milliseconds; zero or a negative value turns off the staleness check in
	 * loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS			= "net.mivorio.dev459376.app636516.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID				= "net.mivorio.dev459376.app636516.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID				= "net.mivorio.dev459376.app636516.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID		= "net.mivorio.dev459376.app636516.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID		= "net.mivorio.dev459376.app636516.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING		= "net.mivorio.dev459376.app636516.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared Preferences used to keep track of status
	private static final String PREFERENCES_FILENAME = "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager";
	/**
	 * The stored value is a PlaylistStatus name(), which getStatus turns back into the enum with
	 * valueOf.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	// Most recently loaded or expanded playlist
	private static Playlist sharedPlaylist;

	/**
	 * The playlist is static, so it outlives each service instance. It is written by the load and
	 * expand jobs and read by other components in the same process.
	 */
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	static void setSharedPlaylist(Playlist playlist) { sharedPlaylist = playlist; }

	/**
	 * Reads the persisted status rather than the instance field, so it answers even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) ||
			   (status == PlaylistStatus.EXPANDING);		
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;		
	}

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Podcast25031_PlaylistManager()
	{
		super("Podcast25031_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Stopping the service marks the loader cancelled except while the status is SAVING, which
	 * lets a save run to completion; a pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a load or save still in progress, unless saving
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
		{
			playlistFile.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The cancel intent is still passed on to super and queued, and onHandleIntent ignores it when
	 * its turn comes.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation is handled here, as onHandleIntent() runs queued intents one at a time
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
				{
					playlistFile.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisting LOADING first means isLoadingOrExpanding returns true for the whole
				// job, including the empty-filename path.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
									
				// A missing or empty filename reads no file; broadcastError then leaves out the
				// filename extra when it is null.
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING), and the branches below report that status.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillis);
								
					// Cancellation wins over any result, so a playlist that was read after a
					// cancel is dropped and never shared.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							final Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// sharedPlaylist is replaced only here on a load; the status stays
							// FRESH as set by loadPlaylist.
							sharedPlaylist = loadedPlaylist;
							statusIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(statusIntent);
						}
					}
					else
					{
						// Carries the status that loadPlaylist left behind. For example, STALE
						// when the header is older than the maximum age, or NOT_FOUND when the
						// file is missing.
						final Intent statusIntent = new Intent();
						statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						statusIntent.putExtra(EXTRA_STATUS, status.name());
						statusIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(statusIntent);
					}
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
								
				// Must have an existing playlist to expand
				Playlist currentPlaylist = sharedPlaylist;
				Playlist newPlaylist = null;
				if (currentPlaylist != null)
				{
					// The id is captured up front, so the cancelled and error broadcasts below can
					// name the playlist.
					String playlistId =  currentPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Optional file name to save the expanded playlist
					final boolean savePlaylist = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this intent skips building altogether, and is
					// reported here alone.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{						
						final Resources resources = getResources();
						if (resources != null)
						{
				            // Build the expanded playlist from the string array resources
				            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
				            		currentPlaylist.title);
				            if (playlistExpander != null)
				            {
				            	
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);							
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The id and title go through the constructor; the remaining
								// header fields are copied so the expanded playlist keeps the
								// original's metadata.
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.link = currentPlaylist.link;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
				            	
								newPlaylist = playlistExpander.addTracks(files, titles,
					              descriptions, trackTypes).build();
				            }
						}
					}

					// Builder cancellation is checked before the result, so a playlist built
					// before the cancel took effect is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{							
						// When a save follows, the status moves on to SAVING and then SAVED or
						// ERROR_SAVING. A receiver that reads the status after the expanded
						// broadcast may therefore already see a save state.
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null)
						{
							final Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Only the latest playlist is kept so it can be shared
							sharedPlaylist = newPlaylist;
							statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(statusIntent);
						}
						
						if (savePlaylist)
						{
							// Nulls are handled
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is nothing to expand, so the error broadcast carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}


			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever the static field holds at this moment: the last loaded or
				// expanded playlist, or one passed to setSharedPlaylist.
				final Playlist currentPlaylist = sharedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
			
		}
	}

	/**
	 * The status extra comes from the instance field, so callers set the status first; null
	 * arguments leave out their extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{

		final Intent statusIntent = new Intent();
		statusIntent.setAction(BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(statusIntent);
	}

	/**
	 * Success means only that save returned without an IOException. A null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;

		if (playlist != null && filename != null && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Held in playlistFile so onStartCommand can cancel it; onDestroy leaves it alone
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					final Intent statusIntent = new Intent();
					statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					statusIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(statusIntent);					
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null unless the header reads without cancel or failure and is fresh enough. Example:
	 * with a max age of 86,400,000 ms and a header timestamp 90,000,000 ms old, elapsed exceeds
	 * the limit, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis)
	{		
		Playlist loadedPlaylist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The clock is read before the header, so reading time is not counted in the
				// file's age.
				long now = System.currentTimeMillis();

				playlistFile.readHeader(this, filename);

				// Check the age of the playlist only if loading was neither cancelled nor failed
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					final long elapsed = now - playlistFile.timestamp;

					// A negative elapsed value, meaning a timestamp later than now, also counts as
					// stale.
					if (maxPlaylistAgeMillis > 0
							&& (elapsed < 0 || elapsed > maxPlaylistAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException nfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// UNKNOWN is returned when no status has ever been persisted.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status)
	{
		// Status is also persisted in preferences so other components can read it
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				// commit writes synchronously, so the status is already stored before the
				// broadcast that follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}

	}
	
}
