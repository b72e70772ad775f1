/*
 * Shows one podcast's episodes in a RecyclerView and lets the user play, stream, download, delete,
 * share or inspect each one. The list comes either straight from resource arrays or, for an
 * expandable list, from Podcast25032_PlaylistManager. That manager is asked through startService
 * to load, expand or save a JSON file, and it answers with broadcasts that PlaylistManagerReceiver
 * turns into the playlist field. onStart binds AudioService and AudioCacheService and registers
 * four receivers; onStop undoes all of that after saving the list and the cache, so handlers
 * null-check both service fields. The playlist is shared with the service, the adapter and
 * CacheSyncTask, which reconciles cache states with the player off the main thread. Context-menu
 * entries are added by group id in onItemContextMenu and dispatched on the same ids in
 * onContextItemSelected.
 */
package net.mivorio.dev459376.app636516;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays a podcast-style playlist
 */
public class Podcast25032
    extends MivorioActivity
    implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener
{
    /**
     * Static and initialised to true; onItemContextMenu adds the download entries (groups 11 and
     * 12) for remote, uncached items only while this is set.
     */
    private static boolean downloadsEnabledFlag = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be navigated to.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Request code for the system write-settings screen, opened by requestWriteSettings and matched
     * in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Set in onServiceConnected and set back to null only in onDestroy. onServiceDisconnected
     * clears serviceBound but leaves this reference in place, so every use here checks it for null
     * rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Its own onServiceDisconnected clears cacheBound and the
     * adapter's source but leaves this field set. onStop calls saveCache on it before unbinding,
     * and only when cacheBound is true.
     */
    private AudioCacheService audioCacheService;
    /**
     * Remembers a progress request made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can replay it once the menu exists. It is also saved and restored across
     * recreation under StartProgressWhenActionReady.
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable in onCreate and is saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * trackTitle through trackDescription hold the text of the track-info dialog. fillTrackInfo
     * sets them, onPrepareDialog shows each non-empty one, and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The dialog body inflated in onCreateDialog. onPrepareDialog and onSaveInstanceState look
     * their child views up inside it.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel clears it. While it is
     * true, onSaveInstanceState also records the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch, if any. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and it is cleared by showTrackInfo once results arrive.
     */
    MetadataTask metadataTask;
    /**
     * The item whose details are being fetched. It is saved as a parcelable under
     * GettingTrackInfo, so a fetch interrupted by recreation makes onCreate treat the dialog as
     * still active.
     */
    AudioItem pendingTrackItem;
    /**
     * A URI compared by differsFromLastBadHtml. A live stream whose URI equals it skips the
     * Shoutcast fetch in onPrepareDialog. It is volatile because it is read and written across
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The list on screen. It is replaced by PlaylistManagerReceiver after a load or expansion.
     * When onServiceConnected finds a matching non-empty list in the service, it swaps this field
     * for the service's own object.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * pendingType and pendingTrackIndex together hold a set-as-sound request waiting on a dialog
     * or permission answer. A value of -1 in either means no request is pending, and
     * onActivityResult needs both to be set before it retries.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the track arrays describe a list that the playlist manager must expand. It is
     * restored from instance state and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point where both the playlist and the service exist starts track 0 and
     * then clears it. That point is onServiceConnected or refreshList. onCreate sets it to false
     * on every creation.
     */
    private boolean pendingInitialLoad;

    /**
     * A single Toast is reused by setRepeatMode, so quick repeated taps replace the message text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * The refresh item found by onCreateOptionsMenu. It is null when the menu is not built yet or
     * when the refresh item was removed; showRefreshProgress and hideRefreshProgress check for
     * that.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily or in onStart and reset to null in onStop. setStatusText
     * and setTimeCurrentText fetch them again when they are null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * cacheBound turns true on connection. cacheBinding marks a bindService call already made, so
     * onStart does not bind twice; onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private CacheSource cacheSource;
    /**
     * The most recent sync task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is null while unregistered. onStart registers only the null ones, and onStop
     * unregisters each and nulls it again.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last message from AudioService's ERROR broadcast. It is saved under StatusText and
     * written back to the title view in onCreate.
     */
    private String statusText;

    /**
     * Vertical scroll of the track-info ScrollView. It is reset to 0 for each new dialog, captured
     * in onSaveInstanceState, and reapplied by the post in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Status-bar colour delivered through onToolbarSwatchReady, except when that colour is -1.
     */
    private int toolbarSwatch;

    /**
     * Computed once by AppUtils.getScreenIndex in onCreate while still -1. It is passed to
     * AppUtils.getAppName when share text needs a fallback.
     */
    int screenIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private int windowFlags = -536870913;
    private int previousWindowFlags = -536870913;

    /**
     * serviceBinding is set before each bindService on audioConnection, so startAudioService
     * cannot bind a second time before the first connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * shareEnabled gates the Share context entry (group 4) and its handler. shareAsAction decides
     * whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * These gate context groups 1, 2 and 3 respectively. While a flag is false, choosing that
     * group returns true without doing anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The visibility the next blink tick will apply to the elapsed-time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread's looper. That lets background
     * callbacks reach dialog and view code through it.
     */
    private final Handler uiHandler = new Handler();
    private BlinkController blinkTask;
    /**
     * Screen rotation read from the default display at the end of onCreate; it stays -1 when no
     * display is returned.
     */
    private int displayRotation = -1;

    /**
     * Receives the AudioService binder. On connection it reconciles the activity's playlist with
     * whatever the service already holds, then starts cache syncing.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service instance; the null check below covers
            // a reference that yields nothing.
            audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already plays a non-empty list matching ours, the activity
                // adopts the service's object, so both sides share one current index and state. If
                // the service's non-empty list does not match, nothing is handed over and the
                // service keeps its own list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it takes this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Runs after the lists are reconciled, so the sync compares cache states against
                // the service's current item.
                startCacheSync();
                if (pendingInitialLoad) {
                    playTrack(0);
                    pendingInitialLoad = false;
                }
                // When the service is on this list, the seek bar and elapsed-time loop start right
                // away instead of waiting for a STATE_CHANGED broadcast.
                if (isPlayingThisPlaylist()) {
                    showElapsedTime();
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate goto_current_track
            // now that audioService exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder. It loads this screen's cache file, gives the service
     * to the adapter, and resyncs cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
            cacheBound = true;
            // Loading is asynchronous. The LOADED broadcast for this same file name triggers
            // another sync and a list redraw in AudioCacheServiceReceiver.
            audioCacheService.loadCache("Podcast25032_cache.dat");
            // Reactivates the player only when it is already on this list; a player on another
            // list is left alone.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The adapter stops reading cache state, but audioCacheService itself keeps its
            // reference.
            cacheSource = null;
            EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {
                int position = audioService.getPosition();
                // -1 means there is no position. A bar, where the layout has one, is then set to
                // -1 and the label shows 0:00.
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeCurrentText(position != -1 ? TimeFormatter.formatMillis(position) : "0:00");
                // It reschedules itself only while playing, so a pause or stop ends the loop.
                // showElapsedTime posts it again to resume updates.
                if (audioService.isPlaying()) {
                    uiHandler.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Creates the blink controller with a tick that flips the elapsed-time label's visibility.
     * Starting from blinkVisible false, the first tick hides the label and sets the flag, and the
     * next tick shows it again. showElapsedTime starts the controller while paused, and onStop
     * stops it.
     */
    public Podcast25032() {
        blinkTask = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for one item as "title (artist, album, date) uri" wrapped in the
     * listening_to string. For example, title "Ep 1", artist "Ann" and album "Live" give "Ep 1
     * (Ann, Live) " followed by the URI. With no title the URI alone is used, and a null item or
     * URI gives an empty text inside the wrapper.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum  = (album != null) && (album.length() > 0);
                boolean hasYear   = (year != null) && (year.length() > 0);

                // The parenthesised part is added only when at least one of artist, album or date
                // is non-empty. Its parts are joined with ", " in that fixed order.
                if ((hasArtist || hasAlbum) || hasYear)
                {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and rendered as an
                            // abbreviated locale date, for example a short month name, day and
                            // year.
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        text += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = text + ")";
                }

                // The title is known to be non-empty here, so a single space always separates it
                // from the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String source = item.uri;
                text = "";
                if (source != null) {
                    text = "";
                    if (source.length() > 0) {
                        text = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out a set-as-sound request once storage permission is held, or asks for the
     * permission. requestType 1, 2 and 3 map to sound types 1, 2 and 4. The pending pair is stored
     * first because the dialog callbacks and onRequestPermissionsResult read it back.
     */
    private void saveWithPermission(int requestType, int trackIndex)
    {
        pendingType = requestType;
        pendingTrackIndex = trackIndex;
        // When the permission is missing, no sound is set now. The request is finished later by
        // the dialog callbacks or by onRequestPermissionsResult, using the pending fields stored
        // above.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog is shown first only when the platform says the user has already
            // refused once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The positive button requests the permission with pendingType as the
                        // request code. The negative button and any other id clear the pending
                        // request.
                        switch (which)
                        {
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType becomes the request code, which is 1, 2 or 3. This
                                // matches the cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast25032.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                        }
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation is needed, so the system prompt is requested directly, with the
                // same 1 to 3 request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                default:
                    break;
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Permission was already granted, so the request is complete and the pending pair is
            // cleared whether or not a case matched.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * maximum age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, handled by PlaylistManagerReceiver.
     */
    private void loadSavedPlaylist(long maxAgeMillis)
    {
        // Explicit component intent: the action string is delivered to the manager service class
        // named here, together with the JSON file name shared with save and expand.
        Intent loadIntent = new Intent("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.action.LOAD", null, this, Podcast25032_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", "Podcast25032_playlist.json");
        loadIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The same click listener is attached to both buttons and tells them apart by the which
     * argument. The cancel listener covers back-press and outside taps, which produce no button
     * click.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.popup_go, onClickListener).setNegativeButton(R.string.popup_cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Entry point for finished metadata fetches. The task references are cleared at once, and the
     * dialog work is posted to the main thread, where the progress dialog is swapped for the
     * filled-in track-info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(final AudioItem item, final ShoutcastStatus status)
    {
        // Shoutcast details are used only when a status exists and is not the shared empty
        // instance, which is compared by identity.
        if ((status != null) && (status != ShoutcastStatus.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                // The stream's current song title is appended below the item title, separated by
                // two line separators, only when it is non-empty.
                trackTitle = (item.title + lineSeparator + lineSeparator + status.getSongTitle());
            } else {
                trackTitle = item.title;
            }

            // Builds five lines: online or offline, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate. They are joined with the platform line separator.
            trackShoutcast = (status.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, status.bitrate);
        }
        else
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for every item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml, and true otherwise.
     */
    private boolean differsFromLastBadHtml(String uri) {
        boolean differs = false;
        if (uri != null) {
            differs = !uri.equals(lastBadHtml);
        }
        return differs;
    }

    /**
     * True only when the cache service is connected, the URI is non-empty, and the file at the
     * cache's path for that URI exists on disk.
     */
    private boolean hasLocalFile(String uri) {
        boolean exists = false;
        if ((audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
            exists = new File(audioCacheService.getPath(uri)).exists();
        }
        return exists;
    }

    /**
     * Looks up the label lazily, because onStop nulls it and the layout may lack it; when it is
     * absent the text is dropped.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Follows the service's track on this list: the elapsed time is refreshed (and kept refreshing
     * while playing), and it blinks while paused.
     */
    private void showElapsedTime() {
        // Requires audioService to be non-null, since it is used without a check. Every caller
        // first checks isPlayingThisPlaylist, which guarantees that. The bar's maximum is set from
        // the track duration so progress values fit.
        if (seekBar != null) {
            seekBar.setMax(audioService.getDuration());
        }
        // Removing before posting keeps at most one updater chain alive, even when several state
        // broadcasts arrive close together.
        uiHandler.removeCallbacks(seekBarUpdater);
        uiHandler.post(seekBarUpdater);
        if (audioService.isPaused()) {
            blinkTask.start();
        } else {
            blinkTask.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used on API 23 and later when the app cannot write system settings. On Go it opens the
     * system screen for this package, and onActivityResult retries saveWithPermission with the
     * stored pending pair once permission is granted.
     */
    private void requestWriteSettings(int requestType, int trackIndex)
    {
        pendingType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI scopes the settings screen to this application's own
                        // entry.
                        settingsIntent.setData(Uri.parse("package:net.mivorio.dev459376.app636516"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                }
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the text so it survives recreation, then shows it in the track title view if the
     * layout has one.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Applies the repeat mode to the service and the list, persists it as REPEAT_MODE in a private
     * preferences file, and shows message as a short toast when it is non-empty. commit writes
     * synchronously before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev459376.app636516.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the playback service while keeping the service's place in it when
     * possible.
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
        AudioItem currentItem;
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds this activity's own list object, there is no
                // position to carry over; only the state is copied before the hand-over.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // A service list that does not match the new one is left untouched, and the
                    // new list is not given to the service at all.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Used when the service's index is -1 or points at an item other than the one
                    // playing. The playing item is then looked up in the new list, first as an
                    // object and then by URI. For example, if the playing item moved from position
                    // 3 to 5 in the new list, 5 is used.
                    if ((index == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem == null) {
                            index = -1;
                        }
                        else {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so the adapter shows the right
                // status.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes index current and, when both the adapter item and the service exist, sends a play
     * command to the service. Saved download progress is passed along so playback resumes there.
     * Without a service, only the list's current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                // Progress of 0 or more is passed as the seek target. A negative value means
                // nothing is stored, and the track then plays from its start.
                if (position >= 0) {
                    playIntent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", position);
                }
            }
            startService(playIntent);
            // Cleared so the next setStatusText looks the view up again.
            trackTitleView = null;
            // startService only delivers the command. Binding here is what makes
            // onServiceConnected fill audioService if it was not bound yet.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands the item to SetRingtoneService after three checks: external storage must be mounted,
     * the item must exist, and it must not be a live stream. Each failed check shows a long toast
     * naming the problem instead.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // 0 means a TelephonyManager was returned and reports no phone radio. A
                        // null manager counts as a phone, so the ringtone check below does not
                        // block it.
                        int isPhone = (telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? 0 : 1;
                        if ((isPhone == 0) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The item, the playlist's folder and the RingtoneManager type travel
                            // as extras. The service's answer arrives as RINGTONE_SET or ERROR at
                            // SetRingtoneReceiver.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException; every caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        String sound = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                sound = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sound = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sound = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return sound;
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save the result to
     * the JSON file. The new list arrives through PLAYLIST_EXPANDED, and a failure through ERROR
     * with ERROR_EXPANDING. Both end the refresh progress that this method starts.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25032_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Podcast25032/podcast_playlist_636516_459376_25032";
        playlistBuilder.sourceType = Playlist.ListMode.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "net.mivorio.dev459376.app636516.Podcast25032_Episode";
        // The manager reads its template list from this static slot, so the slot must be set
        // before startService runs.
        Podcast25032_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25032_track_files);
        expandIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25032_track_titles);
        expandIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25032_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25032_track_types);
        expandIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", "Podcast25032_playlist.json");
        expandIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list and cache source. It
     * then scrolls to the row saved by savePosition, with 0 when none is stored. The recycler view
     * must exist, or nothing happens.
     */
    void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25032));
            }
            else {
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSource(audioCacheService);
                    }
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            int index;
            if (preferences != null) {
                index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingInitialLoad) {
                // The pending first play is consumed only once both the list and the service
                // exist. It starts track 0 when the player is stopped, or paused on a different
                // list. A player already busy with this list is left alone.
                if ((playlist != null) && (audioService != null)) {
                    boolean playerMatches = playlist.matches(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playerMatches))) {
                        playTrack(0);
                    }
                    pendingInitialLoad = false;
                }
            }
        }
    }

    /**
     * Yields SEQUENTIAL: listOrder is initialised to it, so the branch that would ask the playlist
     * or the service is not entered.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode listOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (listOrder == null) {
            if (playlist != null) {
                listOrder = playlist.shuffleMode;
            }
            else if (audioService != null) {
                listOrder = audioService.getShuffleMode();
            }
            else {
                listOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return listOrder;
    }

    /**
     * Stores the first fully visible row, with -1 mapped to 0, so refreshList can restore the
     * scroll. When a playlist exists, it also stores the state name and current index. The state
     * must be non-null, because name() is called on it.
     */
    void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and its list matches the one on screen. Most playback
     * controls use it to decide between sending service commands and changing the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23. Before that, writing settings is granted with
     * the manifest permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Replaces the refresh button with an indeterminate progress view. When the menu is not built
     * yet, it only records the request in showProgress for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            showProgress = false;
        }
        else {
            showProgress = true;
        }
    }

    /**
     * Restores the plain refresh button and always clears showProgress, so a stale request is not
     * replayed later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        showProgress = false;
    }

    /**
     * The list goes through the manager's static slot rather than the intent, so it must be set
     * before the service starts. The answer is PLAYLIST_SAVED, which the receiver ignores, or
     * ERROR.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.action.SAVE", null, this, Podcast25032_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", "Podcast25032_playlist.json");
        Podcast25032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds rather than starts, so the service lives while this screen is bound. It also works as
     * the guard used by onStart and by the autoplay path in AudioCacheServiceReceiver.
     */
    void startAudioService() {
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Each call starts a new task without cancelling the previous one, so several syncs can
     * overlap. Only the latest is kept in cacheSyncTask, so it is the one onStop cancels.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Turns cache-service broadcasts into UI updates. STATUS_CHANGE redraws the rows, DOWNLOADED
     * or ALREADY_IN_CACHE can start autoplay, DELETED toasts for items on this list, and LOADED
     * resyncs this screen's cache. ERROR shows the message, and CANCELLED does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int index = -1;
            String intentAction = intent.getAction();
            if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (!"net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    && !"net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(intentAction)) {
                    String source = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                    if ((source != null) && (source.length() > 0) && (playlist != null) &&
                        (playlist.indexOfUri(source) != -1)) {
                        Toast.makeText(Podcast25032.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(intentAction)) {
                    String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                    // Other screens share the cache service, so only the load of this screen's own
                    // cache file starts a resync.
                    if ((filename != null) && (filename.equals("Podcast25032_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else if (!"net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                    if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(intentAction)) {
                        String message = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Toast.makeText(Podcast25032.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                // Autoplay needs the downloaded URI to be on this list and the AUTOPLAY extra to
                // be true. The play command goes out through an explicit intent, because
                // audioService may still be unbound at this point.
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        index = playlist.indexOfUri(fromUri);
                    }
                    if ((index != -1) &&
                        (intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false))) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }
                        Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, Podcast25032.this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        // Binds the playback service if it is not bound yet, so the activity can
                        // follow the track that was just started.
                        startAudioService();
                    }
                }
            }
        }
    }

    /**
     * Reacts only while the service plays this screen's list; broadcasts about other lists are
     * ignored. STATE_CHANGED redraws rows and resyncs the time display, POSITION_CHANGED moves the
     * bar, and ERROR shows its message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    showElapsedTime();
                }
                else if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position update is skipped entirely when the layout has no seek bar,
                    // including the text label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.formatMillis(position));
                    }
                }
                else if ("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to update
                }
                else if (!"net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                        if (message != null) {
                            setStatusText(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each item's cache entry with the player. A stale
     * entry is evicted when storageAvailable is false or no local file exists. QUEUED entries are
     * requested again when the queue is enabled and the item is downloadable and not live. PLAYING
     * or STREAMING entries that are not the player's current item are reset to STOPPED. The
     * current item gets STREAMING, PLAYING or PAUSED from the service. Without the service, only
     * eviction runs. The result is true when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            boolean changed = false;
            // The fields are read once, since the main thread may replace or clear them meanwhile.
            final Playlist playlist = Podcast25032.this.playlist;
            final AudioCacheService audioCacheService = Podcast25032.this.audioCacheService;
            final AudioService audioService = Podcast25032.this.audioService;
            if ((playlist != null) && (audioCacheService != null)) {
                // Both settings are read once per run, so toggling them mid-run affects only the
                // next sync.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playerMatches = playlist.matches(audioService.getPlaylist());
                    // When the player is on another list, the shared empty item stands in for the
                    // current item, so no row here counts as current.
                    AudioItem current = playerMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrent = item.isSameItem(current);
                            if (audioCacheService.contains(source)) {
                                CacheItem cached = audioCacheService.getItem(source);
                                // Example: an entry marked downloaded whose file was removed, or
                                // any downloaded entry while storage is unavailable, is marked not
                                // finished so the row stops showing it as saved.
                                if ((cached.downloaded) && ((!storageAvailable) || (!hasLocalFile(source)))) {
                                    audioCacheService.setFinished(source, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cached.state;
                                if (queueEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Re-requests the download with the same false, false
                                        // arguments used by the context menu's plain Download
                                        // entry.
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((!playerMatches) || (!isCurrent))) {
                                    audioCacheService.setStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs even for items that have no cache entry yet, so the
                            // current item always gets a live status: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped current item keeps whatever
                            // status it had.
                            if ((playerMatches) && (isCurrent)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(source, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(source, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(source, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, the only check is whether downloaded files are still
                    // present.
                    int size = playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (audioCacheService.contains(source) && audioCacheService.getItem(source).downloaded
                                    && ((!storageAvailable) || (!hasLocalFile(source)))) {
                                audioCacheService.setFinished(source, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Runs on the main thread. A cancelled run or one that changed nothing skips the full
            // redraw.
            if ((!isCancelled()) && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs playlists produced by the manager service. LOADED and EXPANDED both replace the
     * list, reapply modes, hand it to the service and refresh the adapter, and LOADED also saves
     * it. NOT_LOADED starts an expansion, SAVED is ignored, and ERROR ends the refresh progress
     * when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed against the playlist about to be replaced. The service gets the
                // new list when it has none or was on the old one, which also means audioService
                // is non-null whenever serviceFollows is true.
                boolean serviceFollows = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            serviceFollows = true;
                        }
                    }
                    else {
                        serviceFollows = true;
                    }
                }
                // Read before the field is replaced, so the user's current repeat mode carries
                // over to the loaded list.
                Playlist.RepeatMode repeatType = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist loaded = Podcast25032_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The repeat mode of the list on screen and the play order are reapplied on
                    // every load, replacing what was saved.
                    playlist.repeatMode = repeatType;
                    playlist.shuffleMode = order;
                    // attachPlaylist may return early without handing the list over. The
                    // serviceFollows step below then sets it explicitly when the service was on
                    // the old list or had none.
                    attachPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as in the LOADED branch: it is computed against the list being
                // replaced.
                boolean serviceFollows = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().matches(playlist)) {
                            serviceFollows = true;
                        }
                    }
                    else {
                        serviceFollows = true;
                    }
                }
                Playlist.RepeatMode repeatType = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist loaded = Podcast25032_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatType;
                    playlist.shuffleMode = order;
                    attachPlaylist(playlist);
                    refreshList();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Hides the progress even when the manager returned no list, so the spinner cannot
                // stay up.
                hideRefreshProgress();
            }
            else if (!"net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                if ("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev459376.app636516.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row, with FLAG_ACTIVITY_CLEAR_TOP and the index as
     * TRACK_INDEX. The list travels through the manager's static slot, and the launch goes through
     * AdLoader, which may show an interstitial first. Negative indexes are ignored.
     */
    @Override
    public final void onItemClicked(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast25032_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast25032_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the row's context menu. The group id names the action and the item id carries the row
     * index, which is how onContextItemSelected decodes a choice. Entries depend on whether the
     * item can play without downloading and on the cache and player states.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean isPlayingThisPlaylist = false;
            if (audioCacheService != null) {
                String source = null;
                // This branch covers items that play without a download: a null item, a non-remote
                // item, a local file or a cached URI. Every other item gets the download and
                // stream options further down.
                if ((item == null) || (!item.isRemote()) || (item.isLocalFile())
                        || (audioCacheService.isCached(item.uri))) {
                    isPlayingThisPlaylist = (audioService != null)
                            && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemIndex));
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the service's current item and the list
                    // state is Playing.
                    if ((!isPlayingThisPlaylist) || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisPlaylist) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind is offered when the player is past 0 on this item. For other
                        // items it is offered when the cache holds saved progress above 0.
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    if ((item != null) && (audioCacheService.isCached(item.uri))) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    boolean showDownloadAndPlay = false;
                    if (downloadsEnabledFlag) {
                        source = item.uri;
                        CacheItem.CacheState statusForDownload = null;
                        if (audioCacheService != null) {
                            statusForDownload = audioCacheService.getStatus(source);
                        }
                        // Download entries are hidden while the entry is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Download-and-play is also hidden while STREAMING,
                        // but plain Download still shows then.
                        if ((statusForDownload != CacheItem.CacheState.QUEUED) && (statusForDownload != CacheItem.CacheState.DOWNLOADING)
                                && (statusForDownload != CacheItem.CacheState.DOWNLOADED)
                                && (statusForDownload != CacheItem.CacheState.PLAYING)) {
                            showDownloadAndPlay = true;
                        }
                        if (showDownloadAndPlay) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    source = item.uri;
                    CacheItem.CacheState statusForCancel = null;
                    if (audioCacheService != null) {
                        statusForCancel = audioCacheService.getStatus(source);
                    }
                    if (statusForCancel == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    source = item.uri;
                    CacheItem.CacheState statusForStream = null;
                    if (audioCacheService != null) {
                        statusForStream = audioCacheService.getStatus(source);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if ((statusForStream != CacheItem.CacheState.STREAMING) && (statusForStream != CacheItem.CacheState.DOWNLOADING) &&
                            (statusForStream != CacheItem.CacheState.DOWNLOADED) && (statusForStream != CacheItem.CacheState.PLAYING)) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    isPlayingThisPlaylist = (audioService != null)
                            && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemIndex));
                    if ((isPlayingThisPlaylist) && (audioService.isPlaying())) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if ((isPlayingThisPlaylist) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Track info and, when enabled, Share are added for every valid row regardless of
            // cache state.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns from the write-settings screen. When permission was granted and a request is
        // pending, the flow continues in saveWithPermission with the storage check; otherwise the
        // request is dropped. super always gets the result too.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                    saveWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service only
     * when it is connected. Previous and next go to the service when it plays this list, and
     * otherwise move the local current index and redraw.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the list's current index, or at 0 when there is no list.
                    playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", playlist != null ? playlist
                            .getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                RecyclerView.Adapter adapter;
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                RecyclerView.Adapter adapter;
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For
                // example, a tap while ONE_TRACK is active switches to ALL_TRACKS and toasts
                // repeating_all_songs.
                Playlist.RepeatMode repeatState = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatState) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: break;
                }
            }
        }
    }

    /**
     * The item id is the row index stored by onItemContextMenu, and the group id selects the
     * action. Ids of -1 and unknown groups go to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result;
        final int index = menuItem.getItemId();
        if (index != -1) {
            result = true;
            switch (menuItem.getGroupId()) {
            default:
                return super.onContextItemSelected(menuItem);
            case 1: {
                if (ringtoneAllowed) {
                    // Write-settings permission is checked before storage permission. When it is
                    // missing, requestWriteSettings stores the request and onActivityResult
                    // resumes it later.
                    if (canWriteSettings()) {
                        saveWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            Intent intent;
                            String whatsPlaying = buildNowPlayingText(item);
                            // Falls back to naming the app when the built text is empty.
                            if (whatsPlaying.length() == 0) {
                                whatsPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, screenIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, whatsPlaying);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Only records the item. Showing the progress dialog makes onPrepareDialog
                        // start the fetch for it.
                        pendingTrackItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            // Groups 11 and 12 differ only in the third argument, true here and
                            // false in group 12. The fallback intents likewise carry AUTOPLAY true
                            // and false; with AUTOPLAY true, the DOWNLOADED broadcast makes
                            // AudioCacheServiceReceiver start playback.
                            audioCacheService.download(item.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case 14: {
                // Stream (14) and Play (15) both go through playTrack, which makes the service
                // choose between cache and network.
                playTrack(index);
                break;
            }
            case 15: {
                playTrack(index);
                break;
            }
            case 16:
                if (audioService != null) {
                    boolean playerMatches = false;
                    // Pause and Stop act only when the row is the current item of the list the
                    // service is playing. Otherwise the choice is consumed without effect.
                    if ((playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                        (playlist.isCurrent(index))) {
                        playerMatches = true;
                    }
                    if (playerMatches) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: {
                if (audioService != null) {
                    boolean playerMatches = false;
                    if ((playlist != null) && (playlist.matches(audioService.getPlaylist())) &&
                        (playlist.isCurrent(index))) {
                        playerMatches = true;
                    }
                    if (playerMatches) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    RecyclerView.Adapter adapter;
                    boolean changed = false;
                    boolean playerMatches = false;
                    // For the current item the player also seeks to 0. The cached resume point is
                    // reset to 0 in both cases, so the next playTrack does not pass a seek target.
                    if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(index))) {
                        playerMatches = true;
                    }
                    if (playerMatches) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Without a bound cache service, the deletion is sent as an explicit
                            // DELETE intent instead; the DELETED broadcast then shows the toast.
                            audioCacheService.delete(item.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: super runs first and installs the layout through setContentView, so
        // findViewById below can find the recycler and ad views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25032_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (screenIndex == -1) {
            screenIndex = AppUtils.getScreenIndex(this);
        }
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as an active track-info view, just like an
            // open dialog.
            trackInfoActive = pendingTrackItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        pendingInitialLoad = false;
        // When the manager is idle, an expandable list is requested from the saved JSON with a
        // one-day maximum age. The age is 0 when a track-info view was active. A fixed list is
        // built at once from the four resource arrays and shown.
        if (!Podcast25032_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25032_track_types, R.array.Podcast25032_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadSavedPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast25032/podcast_playlist_636516_459376_25032";
                Playlist.PlaylistBuilder sourcesBuilder = playlistBuilder.addTracks(this, R.array.Podcast25032_track_files,
                        R.array.Podcast25032_track_titles, R.array.Podcast25032_track_descriptions,
                        R.array.Podcast25032_track_types);
                sourcesBuilder.sourceType = Playlist.ListMode.MANUAL;
                sourcesBuilder.shuffleMode = getPlayOrder();
                sourcesBuilder.repeatMode = Playlist.RepeatMode.OFF;
                sourcesBuilder.activityClassName = "net.mivorio.dev459376.app636516.Podcast25032_Episode";
                playlist = sourcesBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, its broadcast will deliver the list. Only a fresh
            // start needs the expandable flag computed, since a restore already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25032_track_types, R.array.Podcast25032_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast25032_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The framework builds each managed dialog once and reuses it until removeDialog. The contents
     * are therefore filled in onPrepareDialog, which runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the wait dialog interrupts the fetch and forgets the item.
                        // removeDialog makes the next request build a fresh dialog.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and a true flag to the base class's three-argument overload.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    protected void onDestroy() {
        // The metadata fetch is cancelled so its callback cannot post dialog work for a destroyed
        // activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // needsParent marks items handled here. Those return true; the shuffle items and anything
        // unknown fall through to super.
        int itemIndex = menuItem.getItemId();
        boolean needsParent = false;
        switch (itemIndex) {
            case R.id.goto_current_track: {
                // Opens the episode screen only when the service plays this list and a current
                // index exists; otherwise the no_current_track toast is shown.
                if ((playlist != null) && (audioService != null)) {
                    boolean playerMatches = playlist.matches(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if ((playerMatches) && (trackIndex != -1)) {
                        Intent episodeIntent = new Intent(this, Podcast25032_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast25032_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                needsParent = true;
                break;
            }

            case R.id.share: {
                String playedText = "";
                // The service's now-playing text is used when it is non-empty and not the no_track
                // placeholder, followed by the current URI. Without a track, the list's current
                // item is formatted by buildNowPlayingText, and the app name is the last fallback.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && (!name.equals(getString(R.string.no_track)))) {
                        playedText = getString(R.string.listening_to, name);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (playedText.length() > 0) {
                            playedText += " ";
                        }
                        playedText += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    playedText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (playedText.length() == 0) {
                    playedText = getString(R.string.listening_to, AppUtils.getAppName(this, screenIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playedText);
                startActivity(shareIntent);
                needsParent = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved first, so refreshList can restore it once the expanded
                // list arrives.
                savePosition();
                expandPlaylist();
                needsParent = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                needsParent = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    needsParent = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    needsParent = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    needsParent = true;
                }
                break;
            }
            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                needsParent = true;
                break;
            }
        }
        return needsParent || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section appears with its heading and divider only when its text is non-empty;
        // otherwise all three views are set to GONE. The title alone is always shown, with
        // track_has_no_title as the fallback text.
        if (id == TRACK_INFO_DIALOG_ID) {
            View heading;
            TextView textView;
            if ((showingTrackInfo) && (trackInfoView != null)) {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Starts the fetch for the pending item. Live streams get a Shoutcast status fetch,
            // unless their URI equals lastBadHtml, in which case the info shows right away. Assets
            // are read through a file descriptor, and everything else is fetched by URI.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoFetchListener listener = new TrackInfoFetchListener(this, item);
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastStatus.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackLoadCallback callback = new TrackLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                // Assets are looked up under the list's folder; for example,
                                // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor aafd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] { aafd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoDefaultsTask(this, item));
                            }
                        }
                    } else {
                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                }
            } else if (uiHandler != null) {
                // With no pending item, an error task is posted instead of a fetch.
                uiHandler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean playerMatches = false;
        int trackIndex = -1;
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            // The item is visible only when the service plays this list and it has a current
            // index, the same rule goto_current_track enforces when chosen.
            if ((playlist != null) && (audioService != null)) {
                playerMatches = playlist.matches(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible((playerMatches) && (trackIndex != -1));
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the pendingType values from saveWithPermission, so each case
        // sets the matching sound type when the first result is a grant.
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by super.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable lists: an EXPANDED status runs expansion again, and SAVED loads
        // the saved file again unless it is older than one day. Other statuses do nothing.
        if (playlistExpandable) {
            // The interstitial state is reset only for expandable lists, on each return to this
            // screen.
            AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast25032_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Each key written here is read back in onCreate. The pending item is stored only when it
        // is non-null, and the scroll offset only while the dialog is showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding order: the playback service is bound first, then the cache service. Both
        // connections call startCacheSync, so whichever arrives later runs the sync with both
        // services set.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        seekBar = findViewById(R.id.seekbar);
        startAudioService();
        // cacheBinding blocks a second bind while a connection is still pending.
        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            bindService(new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. Every filter adds
        // CATEGORY_DEFAULT alongside its actions.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheIntentFilter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");

            audioCacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
            audioCacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
            audioCacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
            audioCacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
            audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                registerReceiver(this.audioCacheReceiver, audioCacheIntentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");

            audioIntentFilter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("net.mivorio.dev459376.app636516.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev459376.app636516.Podcast25032.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when it is expandable and the manager is neither saving nor
        // expanding. That keeps this save from racing a write already under way.
        if ((playlistExpandable) && (!Podcast25032_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        // Cancelling stops the loop at its next isCancelled check and skips onPostExecute's
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio service is unbound before the adapter's cache source is cleared and the cache
        // service is unbound. A bind still pending is unbound too, so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        if (cacheBound || cacheBinding) {
            // The cache is written only when connected, since audioCacheService is valid only
            // then. An unbind still happens for a pending bind.
            if (cacheBound) {
                audioCacheService.saveCache("Podcast25032_cache.dat");
            }
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped and both time loops stop, so nothing updates views while the
        // screen is stopped.
        trackTitleView = null;
        seekBar = null;
        uiHandler.removeCallbacks(seekBarUpdater);
        blinkTask.stop();

        // Clears the spinner and any stored progress request; onCreate or onRestart starts it
        // again when needed.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int background) {
        // A colour of -1 is ignored and the previous swatch is kept.
        if (statusBarColor != -1) {
            toolbarSwatch = statusBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called from the base class's onCreate to install the shared audio_main layout.
        setContentView(R.layout.audio_main);
    }
}
