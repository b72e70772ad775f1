/*
 * Handles LOAD, EXPAND, SAVE and CANCEL intents for one playlist kept in a static field, so it
 * outlives each service instance. Progress goes into a status that is stored in private
 * SharedPreferences, and results go out as broadcasts. onHandleIntent runs one request at a time
 * on the worker thread. LOAD reads a file and checks its age. EXPAND builds a new playlist from
 * string-array resources plus the current playlist's metadata, and can then save it. SAVE writes
 * the current playlist. CANCEL is acted on in onStartCommand, which runs on the main thread, so it
 * can flag and stop the loader or builder that a running request holds in the volatile fields.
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

public class Podcast25033_PlaylistManager extends IntentService {

    /**
     * In-memory copy of the last status; setStatus also stores it so readStatus can see it without
     * this instance.
     */
    private volatile PlaylistStatus		status		= PlaylistStatus.UNKNOWN;
    /**
     * Loader used by the latest load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled while it runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader 	storage;
    /**
     * Builder used by the latest EXPAND, kept so CANCEL and onDestroy can cancel it; a later LOAD
     * on the same instance also checks it for cancellation.
     */
    private volatile Playlist.PlaylistBuilder 	expander;
    /**
     * Set by a CANCEL intent on the main thread; LOAD checks it after reading and EXPAND checks it
     * before building.
     */
    private volatile boolean 			cancelled;
    /**
     * Replaced by a successful LOAD or EXPAND and read by SAVE and EXPAND; getPlaylist and
     * setCurrentPlaylist share it with other components.
     */
    private static		 Playlist		currentPlaylist;


    public Podcast25033_PlaylistManager()
    {
        // The name given to IntentService labels its worker thread.
        super("Podcast25033_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist read from filename, or null. Status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. A read that is cancelled leaves the status as the caller set it.
     */
    private Playlist loadPlaylist( String filename, long maxage )
    {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if( storage != null )
        {
            try
            {
                // The clock is read before the header so the age covers the time spent reading it.
                long currdate = System.currentTimeMillis();
                storage.readHeader( this, filename );

                if( !storage.isCancelled() && !storage.isFailed() )
                {
                    long pldate = storage.timestamp;
                    long dateDiff = currdate - pldate;

                    // Age check example: with maxage one day (86,400,000 ms), a header written
                    // 90,000,000 ms ago gives dateDiff above maxage, so the playlist is STALE and
                    // its tracks are not read. A timestamp in the future gives a negative
                    // dateDiff, which is also STALE. A maxage of 0 or less turns the check off.
                    if( maxage > 0 && (dateDiff < 0 || dateDiff > maxage) )
                    {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // we got one and it's not too old
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if( storage.isFailed() )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch( FileNotFoundException fnfe )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Reads the stored status so callers can poll it without a service instance; gives UNKNOWN
     * when nothing has been stored yet. valueOf throws IllegalArgumentException if the stored name
     * matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager", Context.MODE_PRIVATE );
        if( prefs != null && prefs.contains("STATUS") )
        {
            String statusEnum = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf(statusEnum);
        }

        return( status );
    }

    /**
     * Sends the ERROR broadcast with the current status name. Filename and playlist id are added
     * only when non-null: load and save errors pass a filename, expand errors pass an id.
     */
    private void broadcastError( String err_filename, String err_playlistId )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS", status.name() );
        if( err_filename != null )
            errorIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", err_filename );
        if( err_playlistId != null )
            errorIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.PLAYLIST_ID", err_playlistId );

        // broadcast the error
        this.sendBroadcast(errorIntent);
    }

    /**
     * Lets other code set the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast; nothing is written.
        if( playlist == null || filename == null || "".equals(filename) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null );
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new loader goes into storage before the write so a CANCEL that arrives during the
        // save can reach it.
        storage = new Playlist.PlaylistLoader( playlist );
        if( storage != null)
        {
            try
            {
                // save playlist
                storage.save( this, filename );

                // SAVED is set only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();

                savedIntent.setAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", filename );

                // broadcast playlist saved
                this.sendBroadcast(savedIntent);
            }
            catch(IOException ioe)
            {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError( filename, null );
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call right after this returns sees the new
     * value.
     */
    private void setStatus( PlaylistStatus newStatus )
    {
        status = newStatus;

        // save status in the shared preferences
        SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager", Context.MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("STATUS", newStatus.name());
                prefsEdit.commit();
            }
        }
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return( readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A running load is marked cancelled, but a save in progress is left to finish so the file
        // is not cut off part way.
        if( status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isLoading() || storage.isSaving()) {
                storage.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
            }
        }

        if( expander != null ) {
            if( expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.LOAD".equals(action))
            {
                // mark our status
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME");
                // When the intent gives no max age, the default is one day.
                long maxage = intent.getLongExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if( filename != null && !"".equals(filename) )
                {
                    Playlist playlist = loadPlaylist( filename, maxage );

                    // see if we were cancelled at some point
                    if( (cancelled == false) &&
                        (storage == null || !storage.isCancelled()) &&
                        (expander==null || !expander.isCancelled()) )
                    {
	                    // A null result means STALE, NOT_FOUND, ERROR_LOADING or an unchanged
	                    // status; the NOT_LOADED broadcast below carries that status so receivers
	                    // can tell which.
	                    if( playlist != null )
	                    {
	                        if( playlist != null )
	                        {
	                            Intent loadedIntent = new Intent();
	
	                            loadedIntent.setAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_LOADED" );
	                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // remember the newly loaded playlist
                                currentPlaylist = playlist;

	                            loadedIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", filename );

	                            // and broadcast the load has finished
	                            this.sendBroadcast(loadedIntent);
	                        }
	                    }
                        else
	                    {
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS", status.name() );
                            loadedIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", filename );

                            // and broadcast the load has finished
                            this.sendBroadcast(loadedIntent);
	                    }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                }
            }
            else
            if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.EXPAND".equals(action))
            {
                // mark our status
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // A local copy, so the rest of the request works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if( sourcePlaylist != null )
                {
                    String playlistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for the default of 0 or any other missing
                    // id.
                    int filesResId = intent.getIntExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILES_RES_ID",0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING for it.
                    if( "".equals(filename) == false )
                    {
                        saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // see if we were cancelled at some point
                    if( cancelled )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, sourcePlaylist.id );
                        return;
                    }
                    else if( sourcePlaylist != null )
                    {
                        Resources resources = this.getResources();
                        if( resources != null)
                        {
                            // Stored in the field before building so a CANCEL during addTracks or
                            // build can reach it.
                            expander = new Playlist.PlaylistBuilder( sourcePlaylist.id, sourcePlaylist.title );
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // set up additional playlist data
                                expander.author = sourcePlaylist.author;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;

                                playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }

                    // Checked after building so a cancel during the build wins over its result.
                    if( expander != null && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId );
                    }
                    else
                    {
                        if( playlist != null )
                        {
                            // EXPANDED is set first; when saving follows, savePlaylist moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if( playlist != null )
                            {
                                Intent loadedIntent = new Intent();

                                loadedIntent.setAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // remember the newly loaded playlist as the old has been expanded (and replaced)
                                currentPlaylist = playlist;

                                // Receivers get the playlist id only; they read the playlist
                                // itself through getPlaylist, which already returns it.
                                loadedIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.PLAYLIST_ID", playlist.id );

                                // and broadcast the load has finished
                                this.sendBroadcast(loadedIntent);
                            }

                            if( saveAfterExpanding )
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError( null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                }
            }
            else
            if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current; when none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else
            if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId ) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling has three steps: set the flag, mark the loader, and cancel the
                // builder. Each request checks one or more of these.
                cancelled = true;

                // cancel the operation
                if( storage != null )
                {
                    storage.mode = Playlist.PlaylistLoader.PlaylistFileMode.CANCELLED;
                }

                if( expander != null )
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels a running loader or
                // builder again.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
