/*
 * Lists one podcast's episodes and drives their playback and downloads through two bound services:
 * an audio service that plays tracks, and a cache service that holds downloaded files and saved
 * progress. The playlist is either built straight from resource arrays in onCreate or fetched from
 * a playlist manager service. The manager's LOADED, EXPANDED and ERROR broadcasts replace the
 * playlist field, hand it to the audio service through syncServicePlaylist and refresh the list
 * adapter. onStart binds both services and registers four broadcast receivers, and onStop saves
 * the playlist and cache, cancels the background cache sync and undoes those bindings and
 * registrations, so they exist only between those two calls. Row taps open the episode screen, row
 * context menus and toolbar items send start intents to the services, and track info is fetched by
 * background tasks and shown through managed dialogs 2 (info) and 3 (progress).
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
 * Receives player button clicks through onClick, row taps through onItemClicked and row long-press
 * menus through onItemContextMenu; refreshAdapter passes this activity three times to the
 * EpisodeListAdapter constructor.
 */
public class Podcast25030 extends MivorioActivity
    implements
        View.OnClickListener,
        EpisodeListAdapter.ItemClickListener,
        EpisodeListAdapter.ContextMenuListener  {

    /**
     * Static, so every instance of this screen shares one helper; in this class only
     * isParentReachable uses it.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Static switch read by onItemContextMenu; while false, Download and Download and Play are not
     * offered, though Cancel Download and Stream still can be.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * Stays -1 until onCreate looks up this screen's index among the home screen's screens; that
     * screen's title is the fallback for share messages.
     */
    int screenIndex = -1;

    // Request code and track index waiting for a permission result.
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 while nothing waits. handleStoragePermission and requestWriteSettingsPermission
     * set them, an asynchronous result (dialog click, permission result, settings screen) reads
     * them, and they go back to -1 once that result is handled or refused. onActivityResult
     * resumes only when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    /**
     * Created on the first repeat-mode change that has a message and reused afterwards, so quick
     * successive taps update the text of one Toast.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * audioBinding is set when bindService is called and, unlike audioBound, is not cleared when
     * the connection arrives; only onStop resets it. Together they keep startAudioService and
     * playTrack from binding twice. audioBound becomes true in onServiceConnected and false on
     * disconnect or in onStop.
     */
    private boolean audioBinding = false;
    private boolean audioBound = false;
    /**
     * Same pair for the cache service, set in onStart and both cleared in onStop after unbinding;
     * cacheBound alone decides whether onStop writes the cache file.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * The list shown by the adapter. Manager broadcasts replace it, and when the audio service
     * already holds a matching list this field takes that very object, so current index and state
     * changes made by the service show up in the rows.
     */
    private Playlist playlist;
    private int pendingFlags = -536870913;
    private int pendingFlagsMask = -536870913;
    /**
     * These fields describe the track info dialog (id 2): showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation. showingTrackInfo is true from showTrackInfo until the dialog's OK or cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. Context-menu group 6 sets it before showDialog(3); it
     * is cleared when showTrackInfo runs, when the progress dialog is cancelled, when an asset
     * cannot be opened and in onDestroy. It is saved as a parcelable so onCreate can tell a fetch
     * was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can call
     * cancel(true) on it.
     */
    MetadataTask trackInfoTask;
    /**
     * Saved and restored with the instance state. differsFromLastHtml compares a live stream's uri
     * with it, and when they are equal onPrepareDialog skips the shoutcast fetch and shows the
     * info with ShoutcastStatus.empty(). Volatile makes a write on one thread visible to reads on
     * another.
     */
    volatile String lastFailedHtml;
    private CacheSource cacheSource;

    /**
     * Inflated once in onCreateDialog for id 2 and kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * These three stay false here, so context-menu groups 1 to 3 (ringtone, notification and alarm
     * sound) do nothing in onContextItemSelected. shareEnabled gates the Share row entry and its
     * handling; shareMenuEnabled keeps or removes the toolbar share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the first chance to play (audio service connection with a playlist, or
     * refreshAdapter with a service) plays track 0 and clears it; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable; // True when playlist can be expanded.

    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Records a spinner request made while the refresh menu item did not exist yet;
     * onCreateOptionsMenu replays it. It is saved with the instance state, so a running spinner
     * survives recreation.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * The latest cache sync task. Each new start overwrites this reference, and onStop cancels
     * only the task held here.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; set for expandable
     * playlists and saved with the instance state.
     */
    private boolean refreshActionNeeded;

    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; used to deliver track info results and errors to the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Views found lazily with findViewById and dropped in onStop or playTrack, so the next use
     * looks them up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private int toolbarColor;
    /**
     * The last error text put in the title view; saved with the instance state so onCreate can
     * show it again.
     */
    private String statusText;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a share line for one item. With a title the track text is the title, then in
     * parentheses whichever of album, artist and date exist, joined by commas, then a space and
     * the uri; without a title it is the uri alone, or empty when the uri is empty too. For title
     * "Intro", artist "Sam", no album or date and uri "u" the track text is "Intro (Sam) u". That
     * text is then formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Build "listening to" text from track info
        String track;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                track = title;
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasDate) {
                            // The stored date text is parsed by DateParser and shown as an
                            // abbreviated date by DateUtils.
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        track += artist;
                        if (hasDate) {
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        track += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    track += ")";
                }
                // The title has made track non-empty at this point, so a space and the uri are
                // appended.
                track = (track.length() > 0 ? track + " " : track) + item.uri;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // No title, use the url.
                    track = item.uri;
                } else {
                    track = "";
                }
            }
        } else {
            track = "";
        }
        return getString(R.string.listening_to, track);
    }

    @Override
    public void onItemClicked(int index) {
        // Negative indexes are ignored.
        if(index < 0) {
            return;
        }
        Intent intent = new Intent(this,
            Podcast25030_Episode.class);
        // If an episode screen is already in the task, CLEAR_TOP closes the activities above it
        // rather than adding another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The row travels in TRACK_INDEX and the list in the manager singleton, which is set
        // before the launch below.
        intent.putExtra("TRACK_INDEX", index);
        // Store playlist in singleton.
        Podcast25030_PlaylistManager.setCurrentPlaylist(playlist);
        // Show interstitial ad if possible.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are added only for a valid row. Each entry's group id selects the action and its
        // item id is the row index, as onContextItemSelected expects. Without a bound cache
        // service only Share (when enabled) and Track Info are offered.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // These numbers are the group ids that onContextItemSelected switches on; changing one
            // here needs the same change there.
            final int SHARE = 4;
            final int DOWNLOAD_AND_PLAY = 11;
            final int DOWNLOAD = 12;
            final int CANCEL_DOWNLOAD = 13;
            final int STREAM = 14;
            final int PLAY = 15;
            final int PAUSE = 16;
            final int STOP = 17;
            final int REWIND = 18;
            final int DELETE = 19;

            // The first branch handles remote items that are not cached yet, the second handles
            // local files and cached downloads.
            if (cacheService != null) {
                // Only allow download if not local file and not already in local storage.
                if (item != null
                    && item.isRemote()
                    && !item.isLocalFile()
                    && !cacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        // Determine if item available for download.
                        String uri = item.uri;
                        boolean downloadAvailable = false;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getStatus(uri);
                            // For example a STOPPED or STREAMING item can be downloaded, while a
                            // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING one cannot.
                            downloadAvailable = cacheState != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        }

                        // Download and Play is left out while the item streams, so a STREAMING
                        // item offers only Download.
                        if (downloadAvailable) {
                            // Show "Download and Play" unless already streaming this track.
                            if(cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY, itemIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD, itemIndex, 0,
                                R.string.audio_context_menu_download);
                        }
                    }

                    // Show Cancel Download if currently downloading item selected.
                    String uri = item.uri;
                    // Offered only while the cache reports DOWNLOADING for the uri.
                    boolean cancelAvailable = cacheService != null
                        && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (cancelAvailable) {
                        menu.add(CANCEL_DOWNLOAD, itemIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                    }

                    // Only allow stream if not locally cached.
                    String streamUri = item.uri;
                    boolean streamAvailable = false;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(streamUri);
                        // Streaming stays available for states such as QUEUED or STOPPED;
                        // STREAMING, DOWNLOADING, DOWNLOADED and PLAYING exclude it.
                        streamAvailable = cacheState != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (streamAvailable) {
                        menu.add(STREAM, itemIndex, 0,
                            R.string.audio_context_menu_stream);
                    }

                    // Show pause, stop and rewind only for the current track.
                    boolean isServiceTrack = audioService != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(itemIndex);

                    // For remote items the service's own state decides Pause and Stop. A row
                    // counts as the service track only when this playlist matches the service's
                    // list and its current index is this row.
                    if (isServiceTrack && audioService.isPlaying()) {
                        menu.add(PAUSE, itemIndex, 0,
                            R.string.audio_context_menu_pause);
                    }
                    if (isServiceTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP, itemIndex, 0,
                            R.string.audio_context_menu_stop);
                        // Rewind needs a player position above zero; otherwise it appears when the
                        // cache keeps saved progress above zero for the uri.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND, itemIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND, itemIndex, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Show pause, stop and rewind only for the current track.
                    boolean isServiceTrack = audioService != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(itemIndex);

                    // Local and cached rows read the state stored on the playlist instead of
                    // asking the service. Play is offered unless this row is the service track and
                    // that state is Playing.
                    AudioService.PlaybackState playerState = playlist.state;
                    if (!isServiceTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY, itemIndex, 0,
                            R.string.audio_context_menu_play);
                    }

                    if (isServiceTrack) {
                        if (playerState == AudioService.PlaybackState.Playing
                            || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE, itemIndex, 0,
                                R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for every state except Stopped, Paused included.
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP, itemIndex, 0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND, itemIndex, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND, itemIndex, 0,
                            R.string.audio_context_menu_rewind);
                    }

                    // Only display delete option for downloaded files.
                    if (item != null && cacheService.isCached(item.uri)) {
                        // Delete is offered only for items the cache holds.
                        menu.add(DELETE, itemIndex, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share and Track Info are added even when no cache service is bound.
            if(shareEnabled) {
                menu.add(SHARE, itemIndex, 0,
                    R.string.audio_context_menu_share);
            }
            // Group 6 opens track info through dialog 3.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * The group id picks the action and the item id is the row index set in onItemContextMenu.
     * Id -1 and unknown groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent = null;

        // The row index travels in the item id; -1 means the entry did not come from a row menu.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone.
                    if (ringtoneAllowed) {
                        // Each sound type needs two permissions in order: write settings first,
                        // through the system screen, then storage through handleStoragePermission.
                        // The group number doubles as the request code that later maps back to the
                        // sound type.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);

                            if (selectedItem != null) {
                                String listeningTo = buildNowPlayingText(selectedItem);
                                // Falls back to the screen title when the built text is empty.
                                if (listeningTo.length() == 0) {
                                    listeningTo =
                                        getString(R.string.listening_to,
                                            AppUtils.getAppName(this,
                                                screenIndex));
                                }
                                // A plain-text ACTION_SEND lets the user pick any app that accepts
                                // shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Show share
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Get metadata or shoutcast stream info.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // onPrepareDialog for id 3 reads pendingTrackItem to start the fetch,
                            // so it must be set before showDialog.
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only remote items that are not live streams are downloaded.
                        if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                // With the service bound the call is direct; the third argument is
                                // true here and false for plain Download, matching the AUTOPLAY
                                // extra of the fallback intent.
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                // Without a bound cache service the request goes through a start
                                // intent; the cache receiver starts playback when a DOWNLOADED or
                                // ALREADY_IN_CACHE broadcast for a uri in this playlist carries
                                // AUTOPLAY true.
                                intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if(playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Stream
                    playTrack(index);
                    break;
                case 15:
                    // Play
                    playTrack(index);
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            // Pause and Stop act only on the service's current track. Before each
                            // command playerType is set to 2 and the service made active, the same
                            // value this screen uses for playerType and the PLAYER_TYPE extra
                            // everywhere.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean rewind;

                        // For the current track the player seeks to 0 and its stored progress is
                        // cleared; for any other row only the stored progress is reset, so the
                        // next playTrack sends SEEK_TO 0. Without the cache service nothing
                        // changes for other rows.
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            // Current track: rewind the player to zero.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewind = true;
                        } else if (cacheService != null) {
                            // Store seek point on selected track.
                            cacheService.setProgress(playlist.getUri(index), 0);
                            rewind = true;
                        } else {
                            rewind = false;
                        }

                        // Update UI if anything has changed.
                        if (rewind) {
                            // Row controls depend on position and progress, so every row is
                            // redrawn after a rewind.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from cache.
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if(selectedItem != null) {
                            if(cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Moves the seek bar and time label to the player's position, then reposts itself one second
     * later while the service plays, so the loop ends by itself on pause or stop. A position of -1
     * shows "0:00". syncTimeDisplay removes pending posts before calling it, so only one loop
     * runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The runnable swaps the time label between visible and invisible on each call;
     * syncTimeDisplay starts it while the service is paused, and it is stopped there and in
     * onStop.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                // Toggle visible/invisible state of time display.
                if(blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag flips after use; starting from false the calls give INVISIBLE, VISIBLE,
                // INVISIBLE and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * When both a playlist and the service exist, a service with no playlist or an empty one is
     * given this one, and a service whose playlist matches supplies its own object to the field
     * and the adapter. The cache state is then resynced and a pending autoplay starts track 0. The
     * time display and the menu are refreshed in every case.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    // No "service" playlist, use this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.matches(playingPlaylist)) {
                    // Sharing the service's object keeps the current index and playback state seen
                    // by the rows the same as the player's.
                    playlist = playingPlaylist;

                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // Playlist already loaded by audioService, make sure adapter is using it.
                    EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // Update cache status on tracks in this playlist.
                cacheSyncTask = new PlaylistCacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Start playing first item if autoplaying.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Stops any blink, then starts the position loop if this list is the service's.
            syncTimeDisplay();
            // Make sure option to show "Now Playing" is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; onStop decides from audioBound and audioBinding
            // whether to unbind.
            audioBound = false;
        }
    };

    /**
     * On connect it restores the cache from this screen's file, which must be the name onStop
     * saves to. It then re-activates the audio service if that plays this list, gives the adapter
     * the cache for its row controls, and resyncs cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Make sure cache contents restored.
            cacheService.loadCache("Podcast25030_cache.dat");

            if(audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Set cache source for rendering list item cache controls and messages.
                adapter.setCacheSource(cacheService);
            }

            // Re-sync cache contents with playlist.
            cacheSyncTask = new PlaylistCacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's cache reference is cleared too, so rows stop reading from the
            // disconnected service.
            cacheBound = false;
            cacheSource = null;

            // We no longer have cache. Clear the reference to it in the adapter.
            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Reconciles cache flags and states with the playlist on a background thread, reading activity
     * fields once at the start. It is started on service connects and cache loads. onStop cancels it, and
     * each loop pass checks isCancelled, so a cancelled sync stops between items.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Walk through playlist and sync cache state with playlist item state.
            boolean cacheChanged = false;
            // The fields are read once, since the main thread may replace or clear them meanwhile.
            final Playlist playlist = Podcast25030.this.playlist;
            final AudioCacheService cacheService = Podcast25030.this.cacheService;
            final AudioService audioService = Podcast25030.this.audioService;
            // Nothing is synced until both the playlist and the cache service are present.
            if(playlist != null && cacheService != null) {

                // Both settings are read once per run and apply to every row.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if(audioService != null) {
                    // Match current file to current item state if in cache.
                    boolean matchesPlaying = playlist.matches(audioService.getPlaylist());
                    // The service's current item is compared only when this list is the service's;
                    // otherwise AudioItem.empty() is used, and the current-item update below is
                    // skipped because matchesPlaying is false.
                    AudioItem selectedItem =
                        matchesPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int itemIndex = 0; itemIndex < trackCount; itemIndex++) {
                        // Checked at the top of each pass, so cancel(true) from onStop takes
                        // effect before the next row.
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null) {
                            String uri = item.uri;

                            // isSameItem against the service's current item finds the row being
                            // played.
                            boolean currentItem = item.isSameItem(selectedItem);

                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // The downloaded flag is kept only when storage is available and the
                                // cached file still exists on disk; otherwise it is cleared.
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                    // setFinished(uri, false) clears the cache entry's downloaded
                                    // flag; cacheChanged makes onPostExecute redraw.
                                    cacheService.setFinished(uri, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when auto download is enabled in
                                // CacheSettings; live streams are skipped.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued download.
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!matchesPlaying || !currentItem)) {
                                    // Clear playing state from tracks that are no longer current.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // Example: if the service moved from row 2 to row 3, row 2
                                    // still marked PLAYING is set to STOPPED here and row 3 is
                                    // updated below. When this list is not the service's, every
                                    // PLAYING or STREAMING row is set to STOPPED.
                                    cacheChanged = true;
                                }
                            }
                            // Update state of current item.
                            if (matchesPlaying && currentItem) {
                                // Runs even when the cache has no entry for the uri. A playing
                                // stream becomes STREAMING, a playing file PLAYING and a paused
                                // track PAUSED; a stopped service leaves the state as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service nothing is known about playback, so only
                    // downloaded flags are reconciled.
                    int trackCount = playlist.size();
                    // Same per-row cancellation check as in the branch above.
                    for(int itemIndex = 0; itemIndex < trackCount; itemIndex++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(itemIndex);
                        if(item != null) {
                            String uri = item.uri;

                            if(cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                    cacheService.setFinished(uri, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // True when any cache entry was written, which is the only case in which onPostExecute
            // redraws the list.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if(!isCancelled()) {
                if (cacheChanged) {
                    if (recyclerView != null) {
                        // Update displayed state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the cache broadcasts registered in onStart; a receiver registered this way runs
     * onReceive on the main thread, so it can touch the views directly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Refresh list whenever any item state changes.
            if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any status change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Item downloaded to local storage. Play it if autoplay was requested.
                String itemUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                // The uri must be non-empty and found in this playlist; uris from other lists are
                // ignored.
                if (itemUri != null && itemUri.length() > 0) {
                    int itemIndex = -1;
                    if (playlist != null) {
                        itemIndex = playlist.indexOfUri(itemUri);
                    }
                    // Plays only when the broadcast carries AUTOPLAY true, as the Download and
                    // Play path requests.
                    if (itemIndex != -1
                        && intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false)) {
                        if(audioService != null) {
                            // TRACK_INDEX below is this playlist's index of the uri, so a bound
                            // service is given this playlist first.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }

                        // The PLAY intent goes to the service even when it is not bound yet.
                        Intent playAudio = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY",
                            null,
                            Podcast25030.this,
                            AudioService.class);
                        playAudio.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", itemIndex);
                        playAudio.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                        startService(playAudio);

                        // Binds afterwards; this does nothing when a bind is already done or
                        // pending.
                        startAudioService(); // Make sure bound to service.
                    }
                }
            } else if("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(action)) {
                // Item deleted from local cache.
                String itemUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                // Shown only for uris in this playlist.
                if(itemUri != null && itemUri.length() > 0
                    && playlist != null && playlist.indexOfUri(itemUri) != -1) {
                    Toast.makeText(Podcast25030.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache loaded from file.
                String fileName = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                // Only LOADED for this screen's cache file name starts a resync and redraw; other
                // file names are ignored.
                if(fileName != null && fileName.equals("Podcast25030_cache.dat")) {
                    // Start sync cache task.
                    cacheSyncTask = new PlaylistCacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update when a download is cancelled.
            } else if("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are not shown.
                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast25030.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores every audio broadcast unless the service plays a list matching this one.
            if (!isPlaylistActive()) {
                // Only care about broadcasts concerning this playlist.
                return;
            }

            if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncTimeDisplay();
            } else if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position comes from the extra, 0 if absent, without querying the
                    // service.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown here.
            } else if ("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no update here.
            } else if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text replaces the track title text and is kept in statusText for
                    // recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no UI update.
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev459376.app636516.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * while keeping this list's repeat mode; LOADED then saves it, and EXPANDED hides the refresh
     * spinner. NOT_LOADED triggers an expand, and an ERROR naming ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or plays one matching the old list.
                boolean matchesCurrent
                    = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                // The old list's repeat mode carries over, OFF when there was none; shuffle comes
                // from getShuffleMode, which gives SEQUENTIAL.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast25030_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the service to the new list where it can keep its current track, then
                    // the adapter redraws with the new list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Save playlist to local storage.
                    savePlaylist();

                    // When the service was on the old list or had none, it also gets the new list
                    // here, whatever syncServicePlaylist decided.
                    if (matchesCurrent) {
                        // Replace playing list in audio service with adapter playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Re-evaluates the Now Playing menu item, whose visibility depends on this
                    // playlist.
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it now.
                expandPlaylist();
            } else if ("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesCurrent
                    = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast25030_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (matchesCurrent) {
                        // Replace playing list in audio service with adapter playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when the manager has no playlist, so the spinner stops after every
                // EXPANDED broadcast.
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            }
            else if ("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING changes the UI.
                String status = intent.getStringExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus;
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service and tries to keep the service's current track. It runs
        // only when the service and the new list both exist. If the service holds a list that
        // fails isSameObject against the playlist field and does not match newPlaylist, nothing is
        // handed over and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            // A service without a playlist skips the carry-over and simply receives the new list
            // below.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // Both callers assign newPlaylist to the playlist field before calling, so this
                // compares the service list with the incoming list. When isSameObject holds, the index
                // carry-over below is skipped and only the playback state is copied.
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // If the service list has a current index whose item is the one the service
                    // plays, that index carries over. Otherwise the played item is searched in the
                    // new list, first with indexOf and then by uri: if the service plays episode E
                    // and E sits at index 2 of the new list, the new list's current index becomes
                    // 2.
                    if (currentIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) or out of range leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The playback state is copied onto the new list whenever this point is reached.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Called from the sync task's background thread. It reads the activity's cacheService field
     * rather than the task's copy, and is false for a null or empty uri or when that field is
     * null.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null
            && uri != null
            && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True only when the service exists and holds a list matching this one; the audio receiver,
     * the time display and the previous and next buttons depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager to rebuild this screen's list from the four resource arrays. A playlist
     * with the same name and episode class but no added tracks is set as the manager's current
     * list first. The manager answers with PLAYLIST_EXPANDED or ERROR, handled by
     * PlaylistManagerReceiver, and SAVE_AFTER_EXPANDING with the shared file name asks it to write
     * the result to the file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Podcast25030_PlaylistManager.class);

        // Playing playlist will be overwritten by expanded list.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The name and activityClassName must match the ones used when onCreate builds the list from
        // resources.
        playlistBuilder.name = "Podcast25030/podcast_playlist_636516_459376_25030";
        playlistBuilder.sourceType = Playlist.ListMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "net.mivorio.dev459376.app636516.Podcast25030_Episode";

        Playlist newPlaylist = playlistBuilder.build();
        Podcast25030_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25030_track_files);
        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25030_track_titles);
        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25030_track_descriptions);
        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25030_track_types);

        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", "Podcast25030_playlist.json"); // Filename to use when loading and saving.
        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until EXPANDED, an ERROR_EXPANDING error or onStop hides it; if the
        // menu item is not built yet, the request waits in progressPending.
        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved playlist file, with maxAgeMillis passed as
     * MAX_AGE_MILLISECS. Callers pass DateUtils.DAY_IN_MILLIS or 0. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.action.LOAD",
            null,
            Podcast25030.this,
            Podcast25030_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", "Podcast25030_playlist.json"); // Filename to use when loading and saving.
        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called after PLAYLIST_LOADED and from onStop for expandable lists; it writes to the same
     * file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast25030_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", "Podcast25030_playlist.json"); // Filename to use when loading and saving.

        // Set local current playlist in PlaylistManager, which saves it.
        Podcast25030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing this activity and the current cache service field,
     * and afterwards only swaps in the current playlist and, when bound, the cache. It then
     * scrolls to the row index savePosition stored, 0 if none, and handles a pending autoplay.
     */
    void refreshAdapter() {
        // Refresh UI.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                EpisodeListAdapter adapter = new EpisodeListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast25030
                );

                recyclerView.setAdapter(adapter);
            }
            else {
                EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                    if(cacheService != null) {
                        adapter.setCacheSource(cacheService);
                    }
                }
            }

            // The same private store that savePosition writes, so the saved listIndex is read back
            // here.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Autoplay starts track 0 only when the service is stopped or paused on a different
            // list; the flag is then cleared whether or not it played. Example: a service paused
            // on this same list is left alone, while one paused on another list makes track 0 of
            // this list play.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean matchesPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * audioBinding prevents a second bindService call before the first one connects. Both flags
     * are reset in onStop after a requested or bound service is unbound.
     */
    void startAudioService() {
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // BIND_AUTO_CREATE creates the service if needed, and the PLAYER_TYPE extra carries
            // this screen's value 2.
            Intent bindIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.START",
                null,
                this,
                AudioService.class);
            bindIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
            bindService(bindIntent,
                audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The elapsed time of this list's track follows the player while it plays and blinks while it
     * is paused.
     */
    private void syncTimeDisplay() {
        // Blink is stopped and the label made visible first, so a track that resumed does not stay
        // hidden.
        blinkController.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (isPlaylistActive() && seekBar != null) {
            // The bar's range is the track duration, so values from getPosition fit on it.
            seekBar.setMax(audioService.getDuration());
            // Dropping pending posts before running keeps two one-second loops from running at
            // once.
            seekBar.removeCallbacks(progressRunnable);
            progressRunnable.run();
            if (audioService.isPaused()) {
                blinkController.start();
            }
        }
    }

    /**
     * Looks the label up lazily and does nothing if the layout has no time_current view.
     */
    private void setCurrentTimeText(String time) {
        if(timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Gives SEQUENTIAL to its callers here; the playlist builders and the manager broadcast
     * handling copy that onto the playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Get shuffle mode from the playlist or audio service.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index, in
     * this activity's private preferences; refreshAdapter reads listIndex back to scroll. Called
     * from onPause and before a refresh.
     */
    void savePosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; it is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Save the index of the first visible item and the player state.
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before M the permission comes with the install, so only later versions need
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || Settings.System.canWrite(this);
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState, and looks the title view up again if
     * onStop or playTrack dropped it.
     */
    private void setStatusText(String text) {
        statusText = text;

        if(trackTitleView == null ) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Second step for setting a sound. With storage permission already granted setRingtone runs at
     * once and the pending values are cleared; otherwise the request code and row are remembered
     * and either a rationale dialog or the system request follows, and onRequestPermissionsResult
     * finishes the job. Request codes 1, 2 and 3 map to ringtone, notification and alarm sound.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Podcast25030.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {
                // Direct request when no rationale is needed; the result comes back in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Already granted.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Nothing is left pending after a direct run.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step for setting a sound, used when canWriteSettings is false. After the user
     * confirms, the system's write-settings screen for this package opens with request code 50,
     * and onActivityResult goes on to the storage step if canWrite now holds. Declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev459376.app636516"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Only the three RingtoneManager types used here have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for the ringtone type a phone radio. Each failure shows its own toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (currentItem != null) {
                    // Live streams cannot be used as ringtones.
                    if (currentItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE
                        // blocks the ringtone type, while notification and alarm sounds are still
                        // allowed.
                        boolean isPhone = telephonyManager == null
                            || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row as current, then, when the adapter has an item there and the audio service
     * field is set, gives the service this playlist and sends PLAY with the row index and any
     * saved position. With no service nothing is sent, though the current index has already moved.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if(adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if(selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playAudio = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            playAudio.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
            if(cacheService != null) {
                int seekTo = cacheService.getProgress(selectedItem.uri);
                // Saved progress of 0 or more becomes SEEK_TO, so a stored 90000 is sent as 90000
                // and a rewound track as 0; a negative value sends no seek.
                if(seekTo >= 0) {
                    playAudio.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekTo);
                }
            }

            startService(playAudio);

            // Clear text view references in case player changed.
            trackTitleView = null;

            // Binds with the play intent when the connected flag is down, for example after the
            // service disconnected while its reference remained.
            if (!audioBound) {
                audioBinding = true;
                bindService(playAudio, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * onCancelListener covers a cancelled dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.popup_go, onClickListener)
                .setNegativeButton(R.string.popup_cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved UI state and obtains a playlist. When the manager is
        // idle, an expandable list is loaded from its saved file and a fixed list is built
        // straight from resources; when the manager is busy, no new request is started.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25030_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (screenIndex == -1) {
            screenIndex = AppUtils.getScreenIndex(this);
        }

        // Restore state after recreation.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress or an open info dialog counts as pending track info, which later
            // sets the load age to 0.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows any saved error text straight away.
            if(statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        autoPlayPending = false;

        if(!Podcast25030_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast25030_track_types,
                R.array.Podcast25030_track_files);

            // Expandable lists get the refresh action and are loaded from the saved file; with
            // track info pending or shown the age limit is 0 instead of one day.
            if(playlistExpandable) {
                refreshActionNeeded = true;
                // Reload from the server when the saved list is older than one day.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build and set playlist manually.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Podcast25030/podcast_playlist_636516_459376_25030";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder
                    .addTracks(this,
                        R.array.Podcast25030_track_files,
                        R.array.Podcast25030_track_titles,
                        R.array.Podcast25030_track_descriptions,
                        R.array.Podcast25030_track_types);
                resourceBuilder.sourceType = Playlist.ListMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClassName = "net.mivorio.dev459376.app636516.Podcast25030_Episode";

                // Built here without the manager, so no broadcast follows and refreshAdapter is
                // called directly.
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // On a fresh start the refresh flags are computed here; after recreation the saved
            // values are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast25030_track_types,
                    R.array.Podcast25030_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Resumes the spinner for an expand that is already running.
            if(Podcast25030_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume control response.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display is read once, at creation.
        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Writes every key that onCreate reads back; GettingTrackInfo is written only when an item is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the UI state for recreation.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the info dialog is
        // shown; otherwise no offset is written.
        if(showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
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
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart: an EXPANDED manager status starts another
        // expand and SAVED reloads the file with a one-day age limit, while other statuses do
        // nothing. The interstitial is reset first.
        if (playlistExpandable) {
            AdLoader.resetInterstitial();
            PlaylistStatus status = Podcast25030_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 counts as no swatch and keeps the previous color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int viewId = v.getId();
            // Play hands the service this list and resumes the playlist's current row, or row 0
            // without a playlist.
            if (viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if(audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this list the command goes to the service; otherwise only
                // the playlist's current index moves and the rows redraw, without playback.
                boolean matchesPlaying = isPlaylistActive();
                if(matchesPlaying) {
                    intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Same split as Previous, advancing the playlist with AdvanceMode.MANUAL.
                boolean matchesPlaying = isPlaylistActive();

                if(matchesPlaying) {
                    intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The new mode is not applied; shuffle stays sequential.
                Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? getString(R.string.audio_shuffle_is_off)
                    : getString(R.string.audio_shuffle_is_on);
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // current mode reads as OFF, so each tap sets ONE_TRACK on the service, if any,
                // and in preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in a named preferences file. A toast appears only for a non-empty message, so
     * the menu items, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev459376.app636516.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                // With an active service, the share text uses its track name unless it is the
                // no_track placeholder, then appends the current item's uri. Otherwise the
                // playlist's current item is used. Empty text falls back to the screen title.
                boolean activePlaylist = audioService != null && audioService.hasTrack();

                // Example: service text "Ep 3" and current uri "u3" give listening_to("Ep 3")
                // followed by " u3"; an empty service text or one equal to no_track leaves just
                // "u3".
                if(activePlaylist) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }

                String message = listeningTo.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getAppName(this, screenIndex))
                    : listeningTo;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if(audioService == null) {
                    break;
                }
                intent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it once the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
            // Returning false passes the item on to the parent handler below.
            case R.id.shuffle_mode_off:
                // Shuffle is fixed to sequential; let the parent handle the item.
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Open the episode screen for the current track.
                if(playlist != null && audioService != null) {
                    boolean matchesService = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if(matchesService && (currentIndex != -1)) {
                        intent = new Intent(this,
                            Podcast25030_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        // Store playlist in singleton.
                        Podcast25030_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                handled = false;
                break;
        }

        // The parent handler runs only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    // Closes the progress dialog when there is no track to get info for.
    class DismissProgressTask implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
        }
    }

    // ------------------------------------------------------------------------
    // Display dialogs.
    // ------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows track info from the trackInfo fields and id 3 is the
        // progress dialog whose preparation starts the fetch; other ids go to the parent.
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears showingTrackInfo, so the saved state no
                            // longer reports it open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch with interruption, forgets the item and
                        // removes the dialog so it is built afresh next time; with no task running
                        // the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs each time showDialog displays a dialog: for id 2 it fills the view from the trackInfo
     * fields, and for id 3 it starts a fetch for pendingTrackItem, so each showDialog(3) starts
     * one fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its value is non-empty and is set to GONE otherwise,
                // so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll happens after layout, restoring the offset saved in
                        // onSaveInstanceState.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams get shoutcast status from ShoutcastFetchTask; other items get
                // metadata from AssetInfoTask or TrackInfoFetchTask.
                if(trackItem.type.isLiveStream()) {
                    // Live stream: fetch shoutcast status.
                    String contentUri = trackItem.uri;
                    // When the uri is null or equals lastFailedHtml the fetch is skipped and the
                    // info is shown with ShoutcastStatus.empty().
                    if (differsFromLastHtml(contentUri)) {
                        pendingTrackItem = trackItem;
                        ShoutcastFetchTask.TrackInfoListener listener = new PodcastTrackLoadListener(this, trackItem);
                        ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{contentUri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastStatus.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    PlaylistLoadCallback listener = new PodcastTrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        // Read metadata from the asset file descriptor.
                        AssetInfoTask trackInfoTaskLocal = new AssetInfoTask(listener);
                        trackInfoTask = trackInfoTaskLocal;

                        try {
                            // Asset paths are relative to the playlist folder: folder "pod" and
                            // uri "a.mp3" open "pod/a.mp3"; a null or empty folder uses the uri
                            // alone.
                            String path = trackItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                path = folderName + "/" + path;
                            }
                            AssetFileDescriptor assetDescriptor = this.getAssets().openFd(path);
                            trackInfoTaskLocal.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened the pending state is cleared and a
                            // fallback task is posted to the main-thread handler.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new PodcastTrackFallbackTask(this, trackItem));
                            }
                        }
                    } else {
                        // All other sources: load metadata in the background.
                        TrackInfoFetchTask infoTask = new TrackInfoFetchTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // With no pending item a toast task is posted instead.
                if (handler != null) {
                    handler.post(new PodcastToastTask(this));
                }
            }
        }
    }

    /**
     * False for a null value, true for any other value not equal to lastFailedHtml.
     */
    private boolean differsFromLastHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastFailedHtml);
    }

    /**
     * Completion point of a fetch, reachable from other classes in the package. It clears the task
     * and pending item at once, then on the main thread removes the progress dialog, fills the
     * info fields and shows dialog 2.
     */
    void showTrackInfo(AudioItem item, ShoutcastStatus status) {
        final AudioItem audioItem = item;
        final ShoutcastStatus shoutcastStatus = status;

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // A status other than null or ShoutcastStatus.empty() puts the song title
                    // under the item title after a blank line, when there is one, and builds lines
                    // for online state, current and unique listeners, peak, max and bitrate, each
                    // on its own line.
                    if(shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Some streams report no current track.
                        if (shoutcastStatus.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + shoutcastStatus.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                            (shoutcastStatus.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator +
                            getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared each time, so values from an earlier
                    // track do not remain; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The Now Playing item is visible only when the service plays a list matching this one that
     * has a current row; without a service or playlist it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean enabled = false;

        MenuItem playing = menu.findItem(R.id.goto_current_track);
        if(playing != null) {
            if(playlist != null && audioService != null) {
                boolean playlistMatchesPlaying = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                enabled = playlistMatchesPlaying && (currentIndex != -1);
                playing.setVisible(enabled);
            }
            else {
                playing.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Create "options menu" of preferences button.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show share button.
        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; when it is built, a spinner requested
        // earlier is shown on it now.
        if(refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                showRefreshProgress();
            }
        }
        else {
            // Without the item, later spinner requests wait in progressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Request codes 1 to 3 are the storage requests from handleStoragePermission. A grant
     * continues with setRingtone for the remembered row, while an empty result or a denial does
     * nothing; other codes go to the parent. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The permission is re-checked with canWrite rather than read from resultCode.
            if (canWriteSettings()) {
                // Permission has been granted.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Looked up again because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        startAudioService();

        // The flags keep a second bind from starting while one is bound or pending.
        if(!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop unregisters and nulls them, so each is
        // registered once per start.
        if(cacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }
        if(audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev459376.app636516.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter manageFilter = new IntentFilter("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            manageFilter.addAction("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manageFilter.addAction("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manageFilter.addAction("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manageFilter.addAction("net.mivorio.dev459376.app636516.Podcast25030.PlaylistManager.broadcast.ERROR");
            manageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, manageFilter);
            }
        }
    }

    /**
     * With the menu item available the spinner goes on as its action view; otherwise the request
     * waits until onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Put spinner on refresh button.
            MenuItemCompat.setActionView(refreshMenuItem,
                R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also drops any request that was still waiting.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Remove spinner from refresh button.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    /**
     * Tears down in order: saves an expandable list unless the manager is already saving, cancels
     * the sync task, unbinds audio, detaches the cache from the adapter, saves the cache file only
     * if the connection arrived, unbinds the cache and unregisters the four receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast25030_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind service, also when its connection has not arrived yet
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter drops its cache reference before the cache service is unbound.
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheSource(null);
        }
        if(cacheBound || cacheBinding) {
            if(cacheBound) {
                cacheService.saveCache("Podcast25030_cache.dat");
            }
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Unregister service broadcast receivers.
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        blinkController.stop();
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending fetch item and the service reference are dropped on destroy.
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on each pause.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent navigation is decided by the shared helper for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
