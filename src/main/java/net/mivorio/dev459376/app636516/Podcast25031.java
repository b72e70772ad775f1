/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, download, deletion,
 * sharing and ringtone use through a bound audio service, a bound audio cache service and a
 * separate playlist manager service. The episode list is either built at once from resource arrays
 * or, when those arrays are expandable, loaded, expanded and saved by the playlist manager, which
 * hands lists back through a static shared slot and announces results by broadcast. onStart binds
 * both services and registers four broadcast receivers; onStop saves, cancels background cache
 * syncing, unbinds and unregisters, so the service links and receivers are live only between the
 * two. The playlist field is shared by the service connections, receivers, menus and a background
 * CacheSyncTask, and Playlist.matches decides whether the service's playback belongs to this
 * screen. Track details are fetched asynchronously behind a managed progress dialog and then shown
 * in a second managed dialog.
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

public class Podcast25031 extends MivorioActivity implements View.OnClickListener,
        EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them, together with the dialog's
     * scroll offset, across activity recreation so a rotated screen shows the same details.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /*package*/ AudioItem pendingTrackItem;

    /*package*/ MetadataTask trackInfoTask;
    /*package*/ volatile String lastBadHtml;

    /**
     * Bundle keys for the three menu and playlist flags; onSaveInstanceState writes them and
     * onCreate reads them back, so both sides must use these same constants.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * PLAYLIST_FILE_NAME goes to the playlist manager on load, expand and save requests.
     * CACHE_FILE_NAME is passed to the cache service's loadCache and saveCache, and a LOADED
     * broadcast triggers a resync only when its filename extra equals it, so cache loads made for
     * other screens are ignored here.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast25031_playlist.json";
    private static final String CACHE_FILE_NAME = "Podcast25031_cache.dat";
    /**
     * Stamped onto every playlist this screen builds, whether directly from the arrays or as the
     * template sent for expansion, together with the class name of the episode screen.
     */
    private static final String PLAYLIST_NAME = "Podcast25031/podcast_playlist_636516_459376_25031";
    private static final String PLAYLIST_ACTIVITY = "net.mivorio.dev459376.app636516.Podcast25031_Episode";

    /**
     * SharedPreferences keys written by savePlaylistState; bindAdapter reads LIST_INDEX_KEY back
     * to restore the list's scroll position, defaulting to the top row.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Set as the service's playerType whenever this screen hands the service a playlist, and sent
     * as the PLAYER_TYPE extra on play and start intents.
     */
    static final int PLAYER_TYPE_PODCAST = 2;

    private boolean playlistExpandable;
    private boolean needsReload;
    private boolean retainedInstance;

    /**
     * The refresh item shows an indeterminate spinner while the manager expands the list. When the
     * spinner is asked for before the options menu exists, progressIndicatorPending remembers the
     * request and onCreateOptionsMenu applies it. needsRefreshAction decides whether the refresh
     * item stays in the menu at all, and is only set from playlistExpandable or the saved bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean progressIndicatorPending;
    private boolean needsRefreshAction;

    /**
     * Shared by all instances; when false the context menu offers no download entries for remote
     * episodes.
     */
    private static boolean cacheDownloadEnabled = true;

    /**
     * One helper for all instances, consulted by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list on screen. After the audio service connects it may be the very object the service
     * holds, so index and state changes the service makes show here with no message; the manager's
     * LOADED and EXPANDED broadcasts replace it with the shared playlist.
     */
    private Playlist playlist;
    private CacheSource playlistSnapshot;

    /**
     * -1 means not yet resolved. onCreate fills it with the screen's index among the home
     * screen's screens.
     */
    int screenIndex = -1;
    private int toolbarColor;

    /**
     * Views looked up lazily. onStop sets progressBar and trackTitleView to null, onStart finds
     * the seek bar again, and the text setters re-find their views on next use.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last error text shown in the title view; kept across recreation and reapplied in onCreate.
     */
    private String statusText;

    /**
     * The sound type code (one of PERMISSIONS_REQUEST_FOR_*) and list position of a sound request
     * waiting on a rationale dialog, the system permission prompt or the write-settings screen; -1
     * in both means nothing is pending. The grant, refusal and cancel paths reset them.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    // context menu groups
    private static final int RINGTONE_SET = 1;
    /**
     * Group ids 1 to 3 select which system sound an episode should become; the menu item id
     * carries the list position, which onContextItemSelected reads back.
     */
    private static final int NOTIFICATION_SOUND_SET = 2;
    private static final int ALARM_SOUND_SET = 3;
    /**
     * Group ids for the other context menu entries. onItemContextMenu adds each with the row
     * position as item id, and onContextItemSelected switches on the group id to pick the action.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * The permission request codes share values with the sound group ids. setSoundWithPermission
     * passes its type argument straight through as the request code, so onRequestPermissionsResult
     * can tell from the code alone which sound to set. REQUEST_CODE_ALLOW_MODIFY_SOUND tags the
     * write-settings screen launched for result.
     */
    private static final int PERMISSIONS_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_FOR_ALARM = 3;
    private static final int REQUEST_CODE_ALLOW_MODIFY_SOUND = 50;

    /**
     * Managed dialog ids for showDialog. Showing the progress dialog is what starts a metadata
     * fetch, inside onPrepareDialog; the fetch result then leads to the info dialog.
     */
    static final int TRACK_INFO_ID = 2;
    static final int TRACK_GET_INFO_PROGRESS_ID = 3;

    // Whether/how to load streams
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Service objects are taken from their binders on connect. Receivers are created and
     * registered in onStart and unregistered and set back to null in onStop; the null checks in
     * onStart keep each one from being registered twice.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Reused by setRepeatMode so quick repeated taps replace the shown text instead of queuing a
     * new toast for every tap.
     */
    private Toast toast = null;

    private int unusedFlagsMask = -536870913;
    private int unusedFlagsMaskAlt = -536870913;

    /**
     * audioServiceBound turns true when the connection arrives; audioServiceStartRequested turns
     * true as soon as bindService is called. startAudioService checks both, so no second bind is
     * made while the first is in flight, and onStop can unbind even before the connection has
     * arrived.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStartRequested = false;
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;

    /**
     * Same pair for the cache service: cacheServiceRequested turns true at bindService in onStart,
     * cacheServiceBound when the connection arrives, and onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceRequested;

    /**
     * shareEnabled gates the Share entry of the context menu and its handler; shareMenuEnabled
     * decides whether the options menu keeps its share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * blinkVisible is the visibility the next blink tick applies. uiHandler is created with the
     * activity on the main thread, so Runnables posted to it from task callbacks run on the UI
     * thread.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * On connect, if the service already holds a non-empty playlist that matches ours, this activity
     * adopts the service's instance so that the list reflects the live current index and state. If
     * the service holds a non-empty list from elsewhere, neither side is changed. Only an empty or
     * missing service playlist is replaced with ours.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder; the activity keeps the service object itself
            // and calls it directly for state queries, while play, pause and stop commands still
            // go out as intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // Without a playlist yet, as while the manager is still loading, nothing is handed
            // over here; the manager's LOADED or EXPANDED broadcast does the handover later.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        // Adopting the service's own object keeps one list for both sides.
                        // Example: the service advances from track 2 to 3, and this screen's
                        // getCurrentIndex then returns 3 with no broadcast needed.
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                }

                // Run after the service state is known, so the sync can mark the service's current
                // item as playing, streaming or paused.
                startCacheSync();

                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
                // Starts the seek bar polling only when the service is playing this screen's list.
                if (isPlayingThisPlaylist()) {
                    syncProgressBar();
                }
            }

            // Rebuilds the options menu because the visibility of go-to-current-track depends on
            // the service and this list.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field still holds the last object until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Loading is reported later by a LOADED broadcast with this file name, which triggers
            // another cache sync and a redraw of the rows.
            audioCacheService.loadCache(CACHE_FILE_NAME);

            // Marks the service active again when it is already playing this list.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Gives the rows the cache service so they can show each episode's download state.
                adapter.setCacheSource(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The adapter loses its cache source so rows stop asking a service that is gone.
            playlistSnapshot = null;

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each call applies blinkVisible and then flips it, so successive calls alternate the
            // time text between shown and hidden; INVISIBLE rather than GONE keeps the view's
            // space reserved so the layout does not jump.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The bar takes the track's length, and the updater follows the player while it plays. */
    private void syncProgressBar() {
        // progressBar is null after onStop. Removing the updater first stops an earlier
        // once-per-second loop so this call does not start a second one. The callers check that
        // audioService is non-null before getting here, which getDuration needs.
        if (progressBar != null) {
            progressBar.setMax(audioService.getDuration());
            progressBar.removeCallbacks(progressUpdater);
        }
        progressUpdater.run();
    }

    // Updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A -1 position means the player has none, and the text then reads 0:00. The runnable
            // reposts itself on the bar every 1000 ms only while the service reports playing; once
            // paused or stopped the loop ends, and the next STATE_CHANGED broadcast restarts it
            // through syncProgressBar.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(Podcast25031.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Listener for audio cache events
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;

            if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE carry the source URI. Its position in this
                // playlist is looked up, and a URI from some other list gives -1, so the event is
                // ignored here.
                fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fromUri);
                    }
                    if (trackIndex != -1) {
                        final boolean autoplay = intent.getBooleanExtra(
                                "net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                        // An AUTOPLAY extra of true starts playback of the finished episode. The
                        // playlist goes to the service before the PLAY intent so the TRACK_INDEX
                        // extra refers to this list, and startAudioService binds if the connection
                        // is not up yet.
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = PLAYER_TYPE_PODCAST;
                                audioService.setActive(true);
                            }

                            Intent i = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null,
                                    Podcast25031.this, AudioService.class);
                            i.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                            startService(i);
                            startAudioService();
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // was the deleted item from this playlist?
                    // Deletions of files outside this playlist produce no message.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast25031.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                // Only the cache file this screen loads counts. Example: a LOADED broadcast naming
                // some other cache file is ignored, so no resync or redraw happens.
                if (filename != null && filename.equals(CACHE_FILE_NAME)) {
                    // Reload list items so that they know the correct cache state
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are dropped rather than shown as a blank toast.
                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25031.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Audio service (stream or playlist) broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service's playlist matches this one,
            // so playback started from another screen does not move this seek bar or redraw this
            // list.
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 0);
                    // The elapsed time blinks while paused and stays shown otherwise.
                    if (AudioService.PlaybackState.Paused.name().equals(state)) {
                        blinkTimer.start();
                    } else {
                        blinkTimer.stop();
                        setCurrentTimeText(TimeFormatter.formatMillis(audioService.getPosition()));
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Resets the bar's maximum for a possibly new track and restarts polling,
                    // which stopped when the player last paused or stopped.
                    syncProgressBar();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra reads as 0, putting the bar and time at the
                    // start.
                    final int seekPosition = intent.getIntExtra(
                            "net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);
                    if (progressBar != null) {
                        progressBar.setProgress(seekPosition);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                } else if ("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                    // Errors are shown in the title view through setStatusText and kept in
                    // statusText for recreation.
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // "Set ringtone" service broadcast receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev459376.app636516.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Playlist manager broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean handOver = true;
                // Operator precedence matters here: && binds tighter than ||, so this reads
                // "service is null, or the service holds a non-null playlist that is a different
                // one". If the service holds no playlist yet, handOver stays true and the loaded
                // list is handed over below. When handOver is true, audioService is never null.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    handOver = false;
                }

                // Repeat and shuffle modes are read from the old list before it is replaced, so
                // the loaded list keeps what the user had. Example: repeat set to ALL_TRACKS on
                // the current list carries over even if the loaded list says OFF. Without a list,
                // repeat falls back to OFF.
                final Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();

                // The shared playlist is used as a temp location for the loaded playlist
                final Playlist sharedPlaylist = Podcast25031_PlaylistManager.getSharedPlaylist();
                // A null shared slot means no usable result; the screen keeps its current list and
                // the menu is not rebuilt.
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // playlist already points to the new list when syncServicePlaylist runs, so
                    // inside it playlist and newPlaylist are the same object.
                    syncServicePlaylist(playlist);

                    bindAdapter();
                    // Saving right after a load writes the list back with the repeat and shuffle
                    // modes carried over above.
                    savePlaylist();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager could not load a stored list, the list is rebuilt from the
                // resource arrays by expansion, which shows the spinner until it ends.
                expandPlaylist();
            } else if ("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean handOver = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    handOver = false;
                }

                final Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();

                // The shared playlist is used as a temp location for the expanded playlist
                final Playlist sharedPlaylist = Podcast25031_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    bindAdapter();
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whether or not a list arrived.
                hideProgressIndicator();
            } else if ("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing needs to be done here
            } else if ("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent.getStringExtra(
                        "net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Enum.valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by
                    // stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the track that is playing now
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no list at all, the
        // new one is handed over directly with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service already holds the object this screen now uses, its index is
                // already right. Otherwise a service list that does not match means another
                // screen's playback, and the service is left untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept only if the item there is still the one
                    // the service is playing. Otherwise the playing item is searched in the new
                    // list, first with indexOf and then with indexOfUri. Example: the service
                    // plays the episode at index 3, the new list gains one episode at the top, the
                    // search finds it at 4, and 4 becomes the new list's current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        // Try to find the playing track in the new playlist
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // try by ID
                            trackIndex = newPlaylist.indexOf(nowPlaying);

                            if (trackIndex == -1) {
                                // match by URI
                                trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copying the service's playback state lets the rows and the context menu, which
                // read playlist.state, show what the service is doing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * Label for a RingtoneManager type, used in the toasts of setAsSound; setAsSound is reached
     * only with the three handled types, and any other value throws.
     */
    private String soundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void setStatusText(String text) {
        statusText = text;
        // The view is looked up again after onStop or playTrack set the field to null; if the
        // layout has no such view the text is only stored.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setStatusText, for the elapsed-time view that the progress updater and
     * the service receiver write to.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Stores the request, then takes one of three paths. With storage permission already granted
     * it sets the sound at once. Otherwise it shows a rationale dialog whose Go button asks the
     * system, or asks the system directly; both use the type as request code, and
     * onRequestPermissionsResult finishes the job. type must be a PERMISSIONS_REQUEST_FOR_* value;
     * on the granted path any other value only clears the pending fields.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingGroup = type;
        pendingItemId = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingGroup still holds the type stored above, so the request
                                // code lands on the matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast25031.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;

                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelCallback =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        callback,
                        cancelCallback);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission granted; we can proceed
            switch (type) {
                case PERMISSIONS_REQUEST_FOR_RINGTONE:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_FOR_NOTIFICATION:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_FOR_ALARM:
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that position is
     * a valid index, that the item is not a live stream, and that a ringtone is not being set on a
     * device without a phone radio. Each failed check ends in its own toast; when all pass,
     * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type and
     * does the work.
     */
    private void setAsSound(int position, int type) {
        boolean externalMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast25031.this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean noPhoneRadio = false;
                        TelephonyManager manager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);

                        if (manager != null) {
                            int phoneType = manager.getPhoneType();
                            // PHONE_TYPE_NONE marks a device without a phone radio. Only the
                            // ringtone type is refused there; notification and alarm sounds can
                            // still be set. A missing TelephonyManager counts as having a radio.
                            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                                noPhoneRadio = true;
                            }
                        }

                        boolean cannotSetRingtoneOnCurrentWifiDevice = false;
                        if (noPhoneRadio && type == RingtoneManager.TYPE_RINGTONE) {
                            // devices without phone radio can't use a ringtone
                            cannotSetRingtoneOnCurrentWifiDevice = true;
                        }

                        if (cannotSetRingtoneOnCurrentWifiDevice) {
                            Toast.makeText(Podcast25031.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Call the intent service to do this work
                            Intent i = new Intent(Podcast25031.this, SetRingtoneService.class);
                            i.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(Podcast25031.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast25031.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast25031.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API level 23 (M) the write-settings permission is granted at install, so true is
     * returned; from M on, Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Stores the request and asks the user to open the system write-settings screen for this
     * package. That screen is launched for result with REQUEST_CODE_ALLOW_MODIFY_SOUND, and
     * onActivityResult rechecks the permission and continues into setSoundWithPermission with the
     * stored group and item. Refusing or cancelling the dialog clears the stored request.
     */
    private void requestWriteSettingsPermission(int group, int item) {
        pendingGroup = group;
        pendingItemId = item;

        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev459376.app636516"));
                        startActivityForResult(intent, REQUEST_CODE_ALLOW_MODIFY_SOUND);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;

                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                callback,
                cancelCallback);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; Back or
     * a tap outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener callback,
                                      DialogInterface.OnCancelListener cancelCallback) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.popup_go, callback);
        builder.setNegativeButton(R.string.popup_cancel, callback);
        builder.setOnCancelListener(cancelCallback);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type chosen in setSoundWithPermission, so each case maps
        // it back to a RingtoneManager type and uses the stored position. A denial, or the empty
        // result arrays of a cancelled prompt, sets nothing.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, so a later result cannot pick up a stale
        // position.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * matches is the test used throughout for whether the service's playback belongs to this
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to expand the episode list: a template playlist with name, list
     * mode, modes and episode-screen class goes into the static shared slot, and the intent
     * carries the ids of the four resource arrays and the file name. SAVE_AFTER_EXPANDING asks for
     * the result to be stored; onStop skips its own save while the manager is saving or expanding.
     * The answer comes as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until one
     * hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast25031_PlaylistManager.class);

        // Set up the boilerplate shared playlist fields
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast25031.this);
        builder.name = PLAYLIST_NAME;
        builder.sourceType = Playlist.ListMode.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = PLAYLIST_ACTIVITY;
        Podcast25031_PlaylistManager.setSharedPlaylist(builder.build());

        // Set up the other fields
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast25031_track_files);
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast25031_track_titles);
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast25031_track_descriptions);
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast25031_track_types);
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        showProgressIndicator();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Marks position current on the list, takes the item from the adapter, hands the list to the
     * service and sends the service's play action with that index. Without an adapter item or a
     * service nothing is sent, yet the list's current index has still moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setActive(true);

            Intent i = new Intent(audioService.getPlayAction(), null,
                    Podcast25031.this, audioService.getClass());
            i.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // getProgress gives the episode's stored listening offset; only values of 0 or
                // more go out as SEEK_TO. Example: after a rewind stored 0, the intent carries
                // SEEK_TO 0 and playback starts at the beginning; a negative result leaves SEEK_TO
                // off.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    i.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekTo);
                }
            }
            startService(i);

            // Forces setStatusText to look the title view up again on its next call.
            trackTitleView = null;
            // Binding with the same play intent makes the connection arrive if it is not up; the
            // play command itself already went out through startService above.
            if (!audioServiceBound) {
                audioServiceStartRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Binds the audio service once, with BIND_AUTO_CREATE so the bind itself creates it; the START
     * action and player type travel on the bind intent. onStop clears both flags, which lets the
     * next onStart bind again.
     */
    void startAudioService() {
        if (!audioServiceBound && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
            Intent i = new Intent("net.mivorio.dev459376.app636516.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Each call starts a fresh sync task; cacheSyncTask keeps only the newest, which is the one
     * onStop cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * The first call creates the adapter with this activity as context and as both item-click and
     * context-menu listener; later calls only swap in the current playlist and, when bound, the
     * cache service. The list then scrolls to the first fully visible row stored by
     * savePlaylistState.
     */
    void bindAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                EpisodeListAdapter adapter = new EpisodeListAdapter(this,
                        this, this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast25031);
                recyclerView.setAdapter(adapter);
            } else {
                EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheSource(audioCacheService);
                    }
                }
            }

            // getPreferences uses a preferences file private to this activity; with nothing
            // stored, index 0 keeps the list at the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsReload && playlist != null && audioService != null) {
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                    playTrack(0);
                }
                needsReload = false;
            }
        }
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            // preserve the existing shuffle order
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this list to the service first so TRACK_INDEX, the list's current
                // index or 0 without a list, refers to it. Pause and stop below act on whatever
                // the service is playing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);

                    Intent i = new Intent(audioService.getPlayAction(), null,
                            Podcast25031.this, audioService.getClass());
                    i.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            Podcast25031.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            Podcast25031.this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the list's current index moves and the rows redraw; nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null,
                            Podcast25031.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast25031.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as for previous, with a MANUAL advance for the local move.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null,
                            Podcast25031.this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast25031.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffleMode;
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode. Without a playlist the mode counts as OFF, so a tap selects
                // ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row from its download and playback state. Every entry
     * carries a group id naming the action and the row position as item id, which
     * onContextItemSelected reads back. Download and playback entries appear only while the cache
     * service is bound; Track info and, when enabled, Share are added for any valid position, and
     * an invalid position leaves the menu empty.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The episode title becomes the menu header; a null item gets the generic header
                // instead.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote episodes that are not local files and not yet cached get the download and
                // stream entries; all other rows get the plain playback entries of the else
                // branch.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isCached(item.uri)) {
                    if (cacheDownloadEnabled) {
                        String uri = item.uri;
                        boolean cacheItemOkForDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState currentCacheState = audioCacheService.getStatus(uri);
                            // Download is offered unless the episode is queued, downloading,
                            // downloaded or playing, and download-and-play is further hidden while
                            // it streams. Example: a STREAMING episode gets Download only.
                            cacheItemOkForDownload = currentCacheState != CacheItem.CacheState.QUEUED &&
                                    currentCacheState != CacheItem.CacheState.DOWNLOADING &&
                                    currentCacheState != CacheItem.CacheState.DOWNLOADED &&
                                    currentCacheState != CacheItem.CacheState.PLAYING;
                        }

                        if (cacheItemOkForDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel appears only while the cache service reports DOWNLOADING.
                    boolean cacheItemInProgress = audioCacheService != null &&
                            audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (cacheItemInProgress) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    boolean cacheItemOkForStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState currentCacheState = audioCacheService.getStatus(uri);
                        // Stream is offered unless the episode is streaming, downloading,
                        // downloaded or playing, so a queued or stopped episode can still be
                        // streamed.
                        cacheItemOkForStream = currentCacheState != CacheItem.CacheState.STREAMING &&
                                currentCacheState != CacheItem.CacheState.DOWNLOADING &&
                                currentCacheState != CacheItem.CacheState.DOWNLOADED &&
                                currentCacheState != CacheItem.CacheState.PLAYING;
                    }

                    if (cacheItemOkForStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // For the service's current item, Pause needs playing, Stop needs playing or
                    // paused, and Rewind needs a position above 0. Any other row gets Rewind when
                    // the cache service has stored progress above 0 for it.
                    boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrent(position);

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads the list's own state field instead of asking the service.
                    // Play is offered unless this row is current and Playing; Pause for Playing or
                    // Preparing; Stop unless Stopped; Rewind by service position or stored
                    // progress as in the other branch.
                    boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrent(position);
                    AudioService.PlaybackState playbackState = playlist.state;

                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for episodes the cache service holds.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is added for every valid row, whatever its cache state.
            menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position set in onItemContextMenu; -1 marks an item not built there,
     * which goes to the superclass. For real positions, result stays true even when the chosen
     * action finds nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        final int position = item.getItemId();
        if (position != -1) {
            result = true;

            Intent i = null;
            switch (item.getGroupId()) {
                case RINGTONE_SET:
                    if (ringtonePermissionPending) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_SET:
                    if (notificationPermissionPending) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                case ALARM_SOUND_SET:
                    if (alarmPermissionPending) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSIONS_REQUEST_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_FOR_ALARM, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // The selected episode's text is sent with ACTION_SEND as plain
                                // text; a message naming the app is the fallback when that text is
                                // empty.
                                String messageText = buildNowPlayingText(selectedItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, screenIndex));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(Podcast25031.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast25031.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // The item is parked in pendingTrackItem before the progress dialog
                            // opens, because onPrepareDialog for that dialog reads it to start the
                            // fetch.
                            pendingTrackItem = selectedItem;
                            showDialog(TRACK_GET_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Only remote non-live episodes are downloaded. Bound, the cache
                            // service is called directly; unbound, a DOWNLOAD intent with AUTOPLAY
                            // true starts it, and the cache receiver starts playback when a
                            // DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                            if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Same as download-and-play, with autoplay off on both the direct and the intent
                // path.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                    // Stream and Play take the same path through playTrack.
                    playTrack(position);
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when this list is the service's and the row is its
                    // current track; otherwise nothing is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setActive(true);
                            i = new Intent(audioService.getPauseAction(), null,
                                    Podcast25031.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setActive(true);
                            i = new Intent(audioService.getStopAction(), null,
                                    Podcast25031.this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;

                        // Rewind seeks the playing track to 0 and also resets its stored progress.
                        // For any other row only the stored progress is reset, so its next
                        // playTrack sends SEEK_TO 0. The rows redraw after either.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(position)) {
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Bound, the cache service deletes directly; unbound, a DELETE intent
                            // starts it. The DELETED broadcast then shows a toast if the URI
                            // belongs to this list.
                            if (audioCacheService != null) {
                                audioCacheService.delete(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Called when a list item has been clicked.
     *
     * @param position The position of the item in the list
     */
    @Override
    public final void onItemClicked(int position) {
        if (position >= 0) {
            Intent i = new Intent(this, Podcast25031_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", position);

            // The episode screen receives this list object through the static shared slot and the
            // row index through TRACK_INDEX; CLEAR_TOP reuses an episode screen already in the
            // task by closing what sits above it. The launch goes through the interstitial helper,
            // handed the intent wrapped in an ActivityLauncher.
            Podcast25031_PlaylistManager.setSharedPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, i));
        }
    }

    /**
     * Sets up the list view, restores dialog and flag state from the bundle, and then picks one of
     * three playlist paths: if the manager is already loading or expanding, it waits for that
     * broadcast and shows the spinner while expanding; if the arrays are expandable, it asks the
     * manager to load the stored file; otherwise it builds the list from the resource arrays and
     * binds it at once. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25031_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size, so it
        // need not relayout itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (screenIndex == -1) {
            // Resolved once; the share text uses it to find the app name.
            screenIndex = AppUtils.getScreenIndex(this);
        }

        boolean needsProgressStart = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            needsProgressStart = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Restored error text is shown again in the title view.
                setStatusText(statusText);
            }
            progressIndicatorPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        needsReload = false;
        if (!Podcast25031_PlaylistManager.isLoadingOrExpanding(Podcast25031.this)) {
            playlistExpandable = Playlist.isExpandable(Podcast25031.this,
                    R.array.Podcast25031_track_types,
                    R.array.Podcast25031_track_files);
            // Expandable lists go through the manager, and the refresh item is kept for them.
            if (playlistExpandable) {
                needsRefreshAction = true;
                // A stored list up to a day old is accepted normally, and the age is 0 when track
                // info was pending or showing.
                long maxAgeMillis = !showingTrackInfo && !needsProgressStart ?
                        DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFromStore(maxAgeMillis);
            } else {
                // Set up the boilerplate shared playlist fields
                final Playlist.PlaylistBuilder builder = new
                        Playlist.PlaylistBuilder(Podcast25031.this);
                builder.name = PLAYLIST_NAME;
                // Direct path: the list is built from the four resource arrays, given the same
                // name, modes and episode-screen class as an expansion template, and bound with no
                // manager round trip.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(Podcast25031.this,
                        R.array.Podcast25031_track_files,
                        R.array.Podcast25031_track_titles,
                        R.array.Podcast25031_track_descriptions,
                        R.array.Podcast25031_track_types);

                trackBuilder.sourceType = Playlist.ListMode.MANUAL;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.activityClassName = PLAYLIST_ACTIVITY;
                playlist = trackBuilder.build();

                bindAdapter();
            }
        } else {
            // On recreation the flags already came from the bundle; on a fresh start while the
            // manager is busy they are computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Podcast25031.this,
                        R.array.Podcast25031_track_types, R.array.Podcast25031_track_files);
                needsRefreshAction = playlistExpandable;
            }

            if (Podcast25031_PlaylistManager.isExpanding(Podcast25031.this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainerLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainerLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private View trackInfoView;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    boolean showingTrackInfo;

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
     * runs before every show. The info dialog's OK and cancel both clear showingTrackInfo so it is
     * not reopened after recreation. Cancelling the progress dialog cancels the running fetch and
     * removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case TRACK_GET_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling only closes the dialog;
                        // pendingTrackItem and the managed dialog instance stay.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_GET_INFO_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_ID:
                // Fills the info dialog only while showingTrackInfo holds; the title falls back to
                // a placeholder when empty, and each other section appears only when its text is
                // non-empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            } else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Heading, divider line and text of a section are toggled together; GONE
                        // removes their space, so empty sections leave no gap.
                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistTextView = (TextView)
                                trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumTextView = (TextView)
                                trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearTextView = (TextView)
                                trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastTextView = (TextView)
                                trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = (TextView)
                                trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restoring the saved offset is posted so it runs after the
                                    // dialog's views are laid out, when the scroll view has
                                    // content to scroll.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Showing the progress dialog starts the fetch for pendingTrackItem. Live streams
            // fetch stream metadata unless their URI equals lastBadHtml, in which case the info
            // shows with empty metadata. Other items read an asset's file descriptor or fetch by
            // URI. The task is kept in trackInfoTask so cancel and onDestroy can stop it.
            case TRACK_GET_INFO_PROGRESS_ID:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Podcast25031TrackLoadListener target = new Podcast25031TrackLoadListener(Podcast25031.this,
                                    trackItem);
                            ShoutcastFetchTask task = new ShoutcastFetchTask(target);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastStatus.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Podcast25031TrackInfoCallback target = new Podcast25031TrackInfoCallback(Podcast25031.this,
                                trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(target);
                            trackInfoTask = task;
                            try {
                                final String filepath = trackItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String fullPath;
                                // An asset path is the playlist folder plus the URI. Example:
                                // folder audio and URI ep1.mp3 give audio/ep1.mp3; a null or empty
                                // folder leaves ep1.mp3 as it is.
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + filepath;
                                } else {
                                    fullPath = filepath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A missing asset ends the fetch; the fallback task is posted so
                                // it runs after this prepare call returns.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Podcast25031TrackFallbackTask(this, trackItem));
                                }
                            }
                        } else {
                            TrackInfoFetchTask task = new TrackInfoFetchTask(target);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, a toast task is posted to the UI thread instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Podcast25031ToastTask(Podcast25031.this));
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null URI other than lastBadHtml. A null URI gives false, so a live stream
     * without one skips the fetch and shows empty metadata.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once and posts the dialog work to uiHandler, so it runs on the UI
     * thread whichever thread calls in. The progress dialog is removed first, then the info fields
     * are filled and the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastStatus metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_GET_INFO_PROGRESS_ID);
                    // The empty() sentinel is compared by identity. Example: item title Episode 5
                    // and song title Intro give Episode 5, a blank line, then Intro; an empty song
                    // title leaves just Episode 5. The status lines follow, one per line: online
                    // or offline, current and unique listeners, peak, maximum and bitrate.
                    if (metadata != null && metadata != ShoutcastStatus.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // An online value of 0 shows as offline. Any other value shows as online.
                        sb.append(metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections stay hidden; the
                    // description comes from the item, and the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Share becomes an always-shown action when enabled. The refresh item stays only for
     * expandable lists, and a spinner requested before the menu existed is applied now that the
     * item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressIndicatorPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Removing the action view brings back the refresh icon.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressIndicatorPending = false;
    }

    /**
     * Replaces the refresh icon with the spinner layout; before the menu exists the request is
     * kept in progressIndicatorPending.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressIndicatorPending = false;
        } else {
            progressIndicatorPending = true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service plays this list and the list has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean allowGoto = playlistActive && currentTrackIndex != -1;
                item.setVisible(allowGoto);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;

            case R.id.share:
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the current item's URI after a space. Without a loaded track, the
                // list's current item is used; when all of that is empty, the message names the
                // app.
                String stringToShare = "";

                // Try to use the current playing text
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        stringToShare = getString(R.string.listening_to, trackText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (stringToShare.length() > 0) {
                            stringToShare += " ";
                        }
                        stringToShare += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    stringToShare = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (stringToShare.length() == 0) {
                    stringToShare = getString(R.string.listening_to,
                            AppUtils.getAppName(this, screenIndex));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, stringToShare);
                startActivity(i);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Podcast25031.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // Refresh stores the scroll position and state, then expands the list again from
                // the resource arrays.
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            // Repeat items need a playlist; without one result stays false and the superclass
            // handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Checked again on selection since the menu may be stale. The episode screen opens at
            // the current index with this list in the shared slot.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    int currentlyPlayingTrackIndex = playlist.getCurrentIndex();
                    boolean needsHandling = playlistActive && currentlyPlayingTrackIndex != -1;
                    if (needsHandling) {
                        Intent intent = new Intent(this,
                                Podcast25031_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentlyPlayingTrackIndex);
                        Podcast25031_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Applies the mode to the service and to the list, then stores its name under REPEAT_MODE in a
     * named preferences file; commit writes synchronously. A null or empty report, as the options
     * menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String report) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev459376.app636516.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (report != null && report.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(report);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: after an expansion the list is expanded
        // again, and after a save the stored file is loaded with a one-day age limit.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistStatus playlistStatus = Podcast25031_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromStore(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the playlist manager to read PLAYLIST_FILE_NAME with the given age limit.
     */
    private void loadPlaylistFromStore(long maxAgeMillis) {
        Intent i = new Intent("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.action.LOAD", null,
                this, Podcast25031_PlaylistManager.class);
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // DAY_IN_MILLIS is 86,400,000 ms. The receiver takes the list from a PLAYLIST_LOADED
        // answer and expands instead on PLAYLIST_NOT_LOADED.
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored on every pause so the scroll position survives leaving the screen.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Brings the cache state of every playlist item up to date in the background.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        public CacheSyncTask() {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The result is a boxed Boolean; onPostExecute unboxes it to decide on a redraw.
            boolean needsUpdate = false;
            // The fields are read once, since the main thread may replace or clear them meanwhile.
            final Playlist playlist = Podcast25031.this.playlist;
            final AudioCacheService audioCacheService = Podcast25031.this.audioCacheService;
            final AudioService audioService = Podcast25031.this.audioService;

            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per run.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean startDownloading = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list the empty item stands in, and
                    // playlistActive being false alone sends every PLAYING or STREAMING row to
                    // STOPPED below.
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on every pass so the cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is gone is reset to not
                                // finished.
                                if (cacheItem.downloaded) {
                                    boolean downloadExists = false;
                                    // When CacheSettings.isStorageAvailable() is false, no file
                                    // check is made, downloadExists stays false, and every
                                    // downloaded flag in the playlist is cleared.
                                    if (storageAvailable && audioCacheService != null && uri != null && uri.length() > 0) {
                                        File cachedFile = new File(audioCacheService.getPath(uri));
                                        if (cachedFile.exists()) {
                                            downloadExists = true;
                                        }
                                    }

                                    if (!downloadExists) {
                                        audioCacheService.setFinished(uri, false);
                                        needsUpdate = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued remote non-live episodes are
                                // downloaded as the loop reaches them.
                                if (startDownloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !isCurrentItem) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The service's current item takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the cache state as it is.
                            if (playlistActive && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.contains(uri) &&
                                    audioCacheService.getItem(uri).downloaded) {
                                boolean downloadExists = false;
                                if (storageAvailable && audioCacheService != null && uri != null && uri.length() > 0) {
                                    File cachedFile = new File(audioCacheService.getPath(uri));
                                    if (cachedFile.exists()) {
                                        downloadExists = true;
                                    }
                                }

                                if (!downloadExists) {
                                    audioCacheService.setFinished(uri, false);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needsUpdate = ((Boolean) result).booleanValue();
            // No redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && needsUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Reads the default play mode, finds the seek bar, binds both services and registers the four
     * receivers; onStop undoes the bindings and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(Podcast25031.this);
        progressBar = findViewById(R.id.seekbar);
        startAudioService();

        // The cache service is bound once per start; its connection loads the cache file and
        // starts a sync.
        if (!cacheServiceBound && !cacheServiceRequested) {
            cacheServiceRequested = true;
            Intent i = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev459376.app636516.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Stores the first fully visible row, the list's playback state name and its current index.
     * Example: an empty list or no fully visible row gives -1, stored as 0.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list, stops the cache sync, unbinds both services,
     * unregisters all four receivers and drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding.
            if (!Podcast25031_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the services unbind so the background loop stops working on them.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a bind whose connection has not arrived yet.
        if (audioServiceBound || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
        }

        // The adapter loses its cache source before the cache service is unbound.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        if (cacheServiceBound || cacheServiceRequested) {
            // saveCache needs a live connection; a bind still in flight is only undone.
            if (cacheServiceBound) {
                audioCacheService.saveCache(CACHE_FILE_NAME);
            }
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceRequested = false;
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

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again on the next start or text update.
        trackTitleView = null;
        progressBar = null;

        hideProgressIndicator();
    }

    /**
     * The current list goes to the manager through the static shared slot to be written to
     * PLAYLIST_FILE_NAME; the PLAYLIST_SAVED answer needs no handling here.
     */
    private void savePlaylist() {
        Intent i = new Intent("net.mivorio.dev459376.app636516.Podcast25031.PlaylistManager.action.SAVE", null,
                this, Podcast25031_PlaylistManager.class);
        i.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast25031_PlaylistManager.setSharedPlaylist(playlist);
        startService(i);
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled, and its item and the service reference are
        // dropped.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Keys mirror those read in onCreate. The pending item is stored only when present, and
        // getParcelable returns null for it otherwise.
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is taken from the live view only while it shows; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressIndicatorPending);
        bundle.putBoolean(NEED_REFRESH_ACTION, needsRefreshAction);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the permission itself is checked again rather than
        // the result code. Granted with a request pending, it continues into the storage
        // permission step; refused, the request is dropped.
        if (requestCode == REQUEST_CODE_ALLOW_MODIFY_SOUND) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the sharing line: title, then album, artist and date in parentheses as far as
     * present, then the URI, all inside the listening_to string. Example: title Ep 1, no album,
     * artist Host and a date give Ep 1 (Host, date), a space and the URI. A missing title gives
     * the URI alone, and a null item or no URI gives empty text.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String text;

        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.date;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            // The date text goes through DateParser and is shown as an abbreviated
                            // date.
                            title += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " +
                                    DateUtils.formatDateTime(this,
                                            DateParser.parse(year).getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        title += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // title is non-empty at this point, so a single space separates it from the URI.
                text = (title.length() > 0 ? title + " " : title) + selectedItem.uri;
            } else {
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = selectedItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // Even empty text is wrapped in listening_to.
        return getString(R.string.listening_to, text);
    }
}
