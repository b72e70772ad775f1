/*
 * Shows one podcast episode taken from a shared playlist and controls its playback and offline
 * copy through two bound services: an audio player service and an audio cache service. onStart
 * loads the playlist, shows the track, binds both services and registers three broadcast
 * receivers. onStop saves the cache, unbinds, unregisters and drops the service references, so the
 * code checks those references for null before it uses them. Receivers and connection callbacks
 * decide whether an event concerns this screen by comparing URLs with getCurrentFileUrl(), or the
 * playlist and track index with the service's. They then refresh the status text, seek bar,
 * play/pause buttons and menu items. trackIndex is the shared key: showTrack and the saved-state
 * restore in onCreate set it, and most helpers read the displayed item through it.
 */
package net.mivorio.dev459376.app636516;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast25031_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate looks up the podcast id; showTrack passes it to
     * AppUtils.getPodcastTitle.
     */
    int resourceId = -1;

    /**
     * Handles broadcasts from the audio player service while registered, between onStart and
     * onStop. State changes change the controls only when they concern the podcast player and the
     * track this screen shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.mivorio.dev459376.app636516.extra.CURRENT_ITEM");

                // The event counts as ours only if all of these hold: it comes from the podcast
                // player type, the playlist's current index equals the displayed trackIndex, and
                // the broadcast item is the same item as the playlist's current one. For example,
                // with the service on track 3 and this screen on track 5, getCurrentIndex() is 3,
                // which is not 5, so the else branch resets the controls to idle.
                if (playerType == Podcast25031.PLAYER_TYPE_PODCAST && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum valueOf throws for a missing or unknown state name, so the STATE extra
                    // must carry an exact PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        // Reloads the seek bar's max and position from the service, and starts the
                        // one-second progressUpdater loop while it plays.
                        syncPlaybackUi();
                        stopTimeBlink();
                        // The cache's own state, such as STREAMING or DOWNLOADED, wins over
                        // PLAYING. PLAYING is shown only when the cache reports NONE or is
                        // unbound.
                        setStatusText(resolveState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // A pause keeps the last position on the seek bar and blinks the time text
                        // instead of clearing it.
                        startTimeBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the seek bar to 0 and the time text to 0:00 before the
                        // status is resolved.
                        resetProgress();
                        stopTimeBlink();
                        setStatusText(resolveState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            // "Buffering" appears only for a remote item with no cached copy, or
                            // when the cache is unbound. Local, asset and cached items keep the
                            // status text they already had.
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    AudioService.PlaybackState updatedState = AudioService.PlaybackState.valueOf(stateName);
                    if (updatedState == AudioService.PlaybackState.Playing) {
                        // When playback starts, the playlist's current index may now equal
                        // trackIndex, so the go-to-current-track item is checked again.
                        updateGotoTrackVisibility();
                    }
                } else {
                    // Another player type or another track is active, so this screen shows zero
                    // progress, the play button and a steady time text.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                }
            } else if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action)) {
                String filterUrl = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
                // Positions are matched by file URL, not by index. isCurrentFile rejects null and
                // empty URLs, so a broadcast without FILE changes nothing.
                if (isCurrentFile(filterUrl)) {
                    int newPos = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // getSeekBar() has just filled the seekBar field, so the field can be used
                        // directly. Positions are in milliseconds, the same unit as the seek bar
                        // max.
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.formatMillis(newPos));
                    }
                    if (cacheService != null) {
                        // Each position tick is also stored as the cache's progress for this URL.
                        // restoreSavedPosition and syncPlaybackUi read it back when the track is
                        // shown again without the player on it.
                        cacheService.setProgress(filterUrl, newPos);
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the now-playing text is not shown on this screen
            } else if ("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing TRACK_INDEX reads as -1. showTrack ignores any index with no playlist
                // item. Another playlist's track changes are not followed.
                int newTrack = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", -1);
                if (newTrack != trackIndex && isPlaylistActive()) {
                    showTrack(newTrack);
                }
            } else if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
                // Player errors are not filtered by file or track. The error status is shown
                // whenever the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts. Apart from LOADED and STATUS_CHANGE, each action is
     * matched through its FROM_URI extra against the displayed item's URL, and only a match
     * updates the status text and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                // LOADED is matched on the cache file name that this screen passes to loadCache
                // and saveCache, so loads of any other cache file are ignored.
                if (filename != null && filename.equals(AUDIO_CACHE_FILENAME)) {
                    updateMenuItemVisibility();
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String origUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                // The length check matters because getCurrentFileUrl() returns "" when no item is
                // shown; without it an empty FROM_URI would match.
                if (origUri != null && origUri.length() > 0 && origUri.equals(getCurrentFileUrl())) {
                    updateMenuItemVisibility();
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String origUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (origUri != null && origUri.length() > 0 && origUri.equals(getCurrentFileUrl())) {
                    // The download bar is looked up lazily, then hidden, because the file is now
                    // complete or was already cached.
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItemVisibility();

                    // AUTOPLAY defaults to false. When it is set, playback of the now-cached file
                    // starts at once, through startAndBind, instead of only marking the item
                    // DOWNLOADED.
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                    if (autoplay) {
                        Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        // -1 marks "no position read", and the setStatus overload without a
                        // position is used then.
                        int pos = -1;
                        setStatusText(CacheItem.CacheState.PLAYING);
                        if (origUri != null && cacheService != null && playlist != null) {
                            // isCurrentTrack() is false with no bound service, so getPosition is
                            // called only while audioService is set and playing this screen's
                            // playlist and track.
                            if (isCurrentTrack()) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                cacheService.setStatusAndProgress(origUri, pos, CacheItem.CacheState.PLAYING);
                            } else {
                                cacheService.setStatus(origUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        // Unlike startPlayback, this PLAY intent carries no SEEK_TO extra, only
                        // the track index and the podcast player type.
                        playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", Podcast25031.PLAYER_TYPE_PODCAST);
                        // Starts the service and binds it if not yet bound, or resyncs the UI at
                        // once when it is already bound.
                        startAndBind(playIntent);
                    } else {
                        // Without autoplay, the item is marked DOWNLOADED, keeping the player's
                        // position when it is on this track.
                        setStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (origUri != null && cacheService != null && playlist != null) {
                            int pos = -1;
                            if (isCurrentTrack()) {
                                pos = audioService.getPosition();
                            }
                            if (pos != -1) {
                                cacheService.setStatusAndProgress(origUri, pos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(origUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(action)) {
                String origUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (origUri != null && origUri.length() > 0 && origUri.equals(getCurrentFileUrl())) {
                    // A deletion first shows a temporary "deleted" message. The posted task
                    // replaces it with the real state after 4500 ms, and the toast appears at
                    // once.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    final Handler h = handler;
                    if (h != null) {
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The task can run after onStop has cleared both services, so each
                                // reference is checked when it runs. The order is: player playing,
                                // then player paused, then the cache's stored state.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentFileUrl()));
                                }
                                // Refreshing the menu here hides Delete and can bring Download
                                // back, now that the cached copy is gone.
                                updateMenuItemVisibility();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast25031_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(action)) {
                String origUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (origUri != null && origUri.length() > 0 && origUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItemVisibility();
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(action)) {
                String origUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (origUri != null && origUri.length() > 0 && origUri.equals(getCurrentFileUrl())) {
                    // A non-empty ERROR_MESSAGE is shown inside the error_message template.
                    // Otherwise the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItemVisibility();
                }
            } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
                // STATUS_CHANGE is keyed by the FILE extra rather than FROM_URI, with the same
                // non-empty and current-URL checks.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATUS");
                    if (status != null) {
                        // valueOf throws if STATUS is not an exact CacheState name. A null STATUS
                        // is skipped one line above.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        setStatusText(state);
                        updateMenuItemVisibility();
                    }
                }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the displayed URL, drawing the
     * download bar and byte text. onStart also registers this receiver for the downloader's
     * DOWNLOADED action, which matches none of the branches below. Completion reaches this screen
     * through the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    long iCurrent = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.PROGRESS_BYTES", 0);
                    long iTotal = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.TOTAL_BYTES", 0);

                    // A TOTAL_BYTES of 0, or a missing one, means the size is unknown. Only the
                    // byte count so far is shown, and the download bar is left as it was.
                    if (iTotal > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, iCurrent, iTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so max and progress
                        // stay on one int scale for the ProgressBar.
                        int current = TimeFormatter.toProgressUnits(iCurrent);
                        int total = TimeFormatter.toProgressUnits(iTotal);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(current);
                            // The bar stays visible while current is below total and hides once
                            // they are equal. With 5 of 10 units it shows; with 10 of 10 it
                            // becomes GONE.
                            downloadProgress.setVisibility(current < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, iCurrent, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItemVisibility();
                }
            } else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    // Cancelling shows the CANCELLED label, hides the bar, and lets Download
                    // reappear through the menu update.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItemVisibility();
                }
            } else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItemVisibility();
                }
            }
        }
    }

    /**
     * A constant true flag that gates the download entries in the context menu and in
     * onPrepareOptionsMenu.
     */
    private static final boolean downloadEnabled = true;

    /**
     * Each receiver is non-null exactly while it is registered. onStop sets them back to null so
     * the next onStart registers fresh ones.
     */
    private AudioServiceReceiver audioStateReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * -1 means no track is shown. The value is saved under "Track" in onSaveInstanceState and
     * compared with the service's trackIndex to decide whether events concern this screen.
     */
    private int trackIndex = -1;

    /**
     * Comes from Podcast25031_PlaylistManager's shared playlist, or is replaced by the service's
     * matching instance in onServiceConnected so that getCurrentIndex() follows playback.
     */
    private Playlist playlist;

    /**
     * Name used for loadCache and saveCache, and to match the cache LOADED broadcast.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast25031_cache.dat";

    private boolean showShareAction = true;
    /**
     * These are filled in onCreateOptionsMenu and stay null until the menu exists, which is why
     * every visibility helper checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string-array resource, not hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Starts as STREAM and is replaced from preferences in each onStart. The play button and
     * context item 15 use it, while item 14 forces STREAM.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * serviceBindRequested is set before bindService so onStart does not bind twice while the
     * connection is pending, and so onStop unbinds even if onServiceConnected never ran.
     * serviceBound turns true only once a non-null service arrives.
     */
    private boolean serviceBound, serviceBindRequested;
    /**
     * Same pair for the cache service. cacheBound turns true in onServiceConnected even when the
     * binder's reference yields null.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Created with the activity and used only for the delayed status restore after a deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint until applyToolbarColor assigns one. It stays in place when -1 is passed and
     * no toolbar theme attribute resolves.
     */
    private int toolbarTint = -536870913;
    private int toolbarColor;

    /**
     * Finds the seek bar lazily. onStop clears the field, so the first call after a restart looks
     * the view up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * For example, a cache state of DOWNLOADED returns DOWNLOADED, while NONE or an unbound cache
     * returns defaultState, such as PLAYING or STOPPED.
     */
    private CacheItem.CacheState resolveState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
        return state == CacheItem.CacheState.NONE ? defaultState : state;
    }

    /**
     * Applies the tint to the play and pause icons and to the five header and control text views.
     * Each view is skipped if the layout lacks it.
     */
    private void applyToolbarColor(int toolbarTextColor) {
        // -1 means the tint is taken from the toolbar theme
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // A 0 theme id leaves toolbarTint at its previous value instead of reading a text
            // color.
            if (toolbarTheme != 0) {
                toolbarTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            toolbarTint = toolbarTextColor;
        }

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha but replaces its colors with the tint.
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int titleTextColor) {
        // -1 means no swatch color: both backgrounds keep their layout color, but the text tint is
        // still applied below.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    /**
     * STOPPED and READY show an empty status, and every other state shows its label.
     * setStatusMessage is the path for free text such as progress or errors.
     */
    private void setStatusText(final CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * These two listeners are created once and kept in fields, so updatePlayPauseButtons can swap
     * the buttons container's click target between them.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);
        }
    }
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Picks how to play the displayed track. Local files and assets play at once. Remote non-live
     * items play from the cached copy if there is one, stream when playMode is STREAM, or else are
     * downloaded with autoplay. Nothing happens for an invalid index or a live stream.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this screen's playlist and player type before PLAY is sent, so the
            // TRACK_INDEX extra indexes into this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = Podcast25031.PLAYER_TYPE_PODCAST;
                audioService.setActive(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", Podcast25031.PLAYER_TYPE_PODCAST);
                    // Resumes from the seek bar, which is in milliseconds. The same value is
                    // stored as the cache progress so a later visit restores it.
                    int pos = getSeekPosition();
                    playIntent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", pos);
                    if (cacheService != null) {
                        cacheService.setProgress(currentItem.uri, pos);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAndBind(playIntent);
                } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(currentItem.uri)) {
                            Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", Podcast25031.PLAYER_TYPE_PODCAST);
                            int pos = getSeekPosition();
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", pos);
                            cacheService.setProgress(currentItem.uri, pos);
                            // The label depends on how the service is already handling this file.
                            // If it is streaming it now, the status says STREAMING even though a
                            // cached copy exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            }
                            startAndBind(playIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", Podcast25031.PLAYER_TYPE_PODCAST);
                            int pos = getSeekPosition();
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", pos);
                            cacheService.setProgress(currentItem.uri, pos);
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                setStatusText(CacheItem.CacheState.PLAYING);
                            } else {
                                setStatusText(CacheItem.CacheState.STREAMING);
                            }
                            startAndBind(playIntent);
                        } else {
                            // isDownloadable is false while the item is queued, downloading,
                            // downloaded or playing, so a repeated tap starts no second download.
                            if (isDownloadable(currentItem.uri)) {
                                String fileUrl = currentItem.uri;
                                if (fileUrl != null && fileUrl.length() > 0) {
                                    if (CacheSettings.isStorageAvailable()) {
                                        cacheService.setProgress(currentItem.uri, getSeekPosition());
                                        // Uses the same arguments as the download-and-play context
                                        // item 11. The cache receiver's DOWNLOADED branch starts
                                        // playback when the broadcast carries AUTOPLAY.
                                        boolean downloading = cacheService.download(fileUrl, false, true);
                                        if (!downloading) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // With the cache unbound, a remote item cannot be checked or fetched, so
                        // the user only sees a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void pausePlayback() {
        // Pauses only when the service holds a matching playlist on this screen's track. The cache
        // is marked PAUSED before the PAUSE intent is sent.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent i = new Intent("net.mivorio.dev459376.app636516.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Exactly one of play and pause is visible. The whole buttons container also takes the
     * matching click listener, so a tap anywhere on it toggles.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing for an index with no playlist item. Otherwise it sets trackIndex and fills the
     * header, date, description, cache status, saved position and duration. It then updates the
     * menu items and copies the service's current playback state onto the controls.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(newTrackIndex);
            if (currentItem != null) {
                trackIndex = newTrackIndex;

                String itemTitle = currentItem.title;
                String itemSubtitle = currentItem.description;
                String itemDate = currentItem.date;
                String itemDateText = "";
                if (itemDate != null && itemDate.length() > 0) {
                    // A parseable date becomes a span relative to now, at minute resolution with
                    // abbreviated units and month. A date DateParser cannot read is shown as the
                    // raw string.
                    Date pubDate = DateParser.parse(itemDate);
                    Date now = new Date();
                    if (pubDate != null) {
                        itemDateText = (DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString());
                    } else {
                        itemDateText = itemDate;
                    }
                }

                TextView textView;

                textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(itemTitle);
                }

                textView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: trackIndex 0 in a 12-item playlist passes 1
                    // and 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = findViewById(R.id.date_text);
                if (itemDateText != null && itemDateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(itemDateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                TextView descrText = findViewById(R.id.description_text);
                if (descrText != null) {
                    if (itemSubtitle != null) {
                        descrText.setText(itemSubtitle);
                    } else {
                        // Only a null description gets the placeholder text. An empty description
                        // is shown as empty.
                        descrText.setText(getString(R.string.no_description));
                    }
                }

                // artistText is always empty here, so the artist heading, line and text are always
                // hidden.
                String artistText = "";
                TextView artistHeadingView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                if (artistText.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // With the cache unbound this changes nothing; cacheConnection calls
                // updateStatusFor again once it connects.
                updateStatusFor(currentItem.uri);

                restoreSavedPosition(currentItem.uri);

                // The item duration is in seconds and the seek bar works in milliseconds, so 1800
                // s gives a max of 1,800,000. A zero duration leaves the previous max and total
                // text.
                if (currentItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(currentItem.duration*1000);
                    }
                }

                updateGotoTrackVisibility();
                updateMenuItemVisibility();

                if (audioService != null) {
                    // The buttons follow isPlaying() whatever track the service is on. In the
                    // Playing case, syncPlaybackUi then resets them with its own track check.
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncPlaybackUi();
                        stopTimeBlink();
                        setStatusText(resolveState(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopTimeBlink();
                        setStatusText(resolveState(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopTimeBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                new StringBuilder("Podcast (").append(AppUtils.getPodcastTitle(this, resourceId)).append(")");
            }
        }
    }

    /**
     * False whenever the cache is unbound. For example, DOWNLOADING or PLAYING gives false, while
     * NONE, ERROR or CANCELLED gives true.
     */
    private boolean isDownloadable(String fileUrl) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheState currentState = cacheService.getStatus(fileUrl);
            result = (currentState != CacheItem.CacheState.QUEUED && currentState != CacheItem.CacheState.DOWNLOADING && currentState != CacheItem.CacheState.DOWNLOADED && currentState != CacheItem.CacheState.PLAYING);
        }
        return result;

    }

    /**
     * True when the service holds a playlist matching this one, on any track. isCurrentTrack below
     * also requires the same index.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    @Override
    public void onBackPressed() {
        // finish() runs before super.onBackPressed(), so the activity closes even if the base
        // class would handle back another way.
        finish();
        super.onBackPressed();
    }

    private int getSeekPosition() {
        // Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows free text that bypasses the state labels. The next setStatusText call overwrites it.
     */
    private void setStatusMessage(final String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void updateStatusFor(final String targetFile) {
        if (cacheService != null) {
            CacheItem.CacheState currentState = cacheService.getStatus(targetFile);
            setStatusText(currentState);
        }
    }

    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
    }

    private String getCurrentFileUrl() {
        // Returns "" when there is no playlist or the index has no item. Every URL comparison in
        // this class checks for non-empty first, so "" matches nothing.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    private void restoreSavedPosition(final String url) {
        if (cacheService != null) {
            int currentPosition = cacheService.getProgress(url);
            // A saved position of 0 or less leaves the seek bar and time text as they are.
            if (currentPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
            }
        }
    }

    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean newVisible = true;
            // The item is hidden without a service, without a shown track, when another playlist
            // is active, or when the displayed track is already the current one. It is shown only
            // when the user is looking at a different track of the active playlist.
            if (audioService == null || trackIndex == -1 || !isPlaylistActive() || (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                newVisible = false;
            }
            // The menu is invalidated only when visibility really changes, which avoids rebuilding
            // the action bar on every broadcast.
            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(final String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private boolean isQueuedOrDownloading(String url) {
        boolean result = false;
        if (cacheService != null) {
            CacheItem.CacheState state = cacheService.getStatus(url);
            result = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }
        return result;
    }

    /**
     * remoteNotCached is true only for a remote item not yet in the cache.
     */
    private void updateMenuItemVisibility() {
        // Each item changes only when its visibility would change, and the menu is invalidated at
        // most once. For example, a remote uncached item in state NONE shows Download; the same
        // item while DOWNLOADING shows Cancel instead; and once cached, only Delete shows.
        if (cacheService != null && playlist != null) {
            String currentFileUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = currentItem != null && currentItem.isRemote() && !cacheService.isCached(currentFileUrl);
            boolean refreshActionBar = false;

            if (downloadItem != null) {
                boolean downloadVisibility = downloadItem.isVisible();
                boolean newVisibility = remoteNotCached && isDownloadable(currentFileUrl);
                if (downloadVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    refreshActionBar = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean cancelVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = remoteNotCached && isQueuedOrDownloading(currentFileUrl);
                if (cancelVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    refreshActionBar = true;
                }
            }

            if (deleteItem != null) {
                boolean deleteVisibility = deleteItem.isVisible();
                boolean newVisibility = currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentFileUrl());
                if (deleteVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    refreshActionBar = true;
                }
            }

            if (refreshActionBar) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or playlist, all three download items are hidden.
            boolean refreshActionBar = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshActionBar = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshActionBar = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshActionBar = true;
            }
            if (refreshActionBar) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar exists in the layout.
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again on every call. When the service is prepared on this track, it
     * uses the service's duration and position; otherwise it uses the cache's saved progress. It
     * then installs the user-seek listener and sets the buttons. Without a seek bar or a bound
     * service it does nothing.
     */
    private void syncPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isOurPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
            boolean isOurTrack = isOurPlaylist && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && isOurTrack) {
                // The service's duration in milliseconds replaces the seconds-based max that
                // showTrack derived from the item.
                seekBar.setMax(audioService.getDuration());
                int posMs = audioService.getPosition();
                if (posMs > 0) {
                    seekBar.setProgress(posMs);
                    setCurrentTime(TimeFormatter.formatMillis(posMs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int durationMs = audioService.getDuration();
                if (durationMs > 0) {
                    setTotalTime(TimeFormatter.formatMillis(durationMs));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the progressUpdater loop, which posts itself again each second while
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentItem != null) {
                    int pos = cacheService.getProgress(currentItem.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache or item, only the bar goes to zero; the time text keeps its
                    // value.
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBarp, int progress, boolean fromUser) {
                    // fromUser is false for the setProgress calls made by progressUpdater and the
                    // receivers, so only real drags seek the service.
                    if (fromUser && audioService != null) {
                        boolean isOurPlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
                        boolean isOurTrack = isOurPlaylist && audioService.trackIndex == trackIndex;

                        if (isOurTrack) {
                            // When the service is on another track, the drag only changes the
                            // stored position. getSeekPosition then passes it as SEEK_TO when this
                            // track is played.
                            audioService.seekTo(progress);
                        }

                        // update the progress text to the new value
                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        // update the seek position in the cache
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBarp) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBarp) {
                }
            });

            // Pause is shown only while the service plays this screen's own track.
            updatePlayPauseButtons(audioService.isPlaying() && isOurTrack);
        }
    }

    private void startAndBind(final Intent startIntent) {
        // The service is started before it is bound, so it keeps running after onStop unbinds.
        // That is standard for a started Android service.
        startService(startIntent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // When already bound, no connection callback will come, so the UI is synced here at
            // once.
            syncPlaybackUi();
        }
    }

    /**
     * Sets up the buttons, resourceId, ad banner, volume stream and initial tint. The playlist is
     * not loaded here; onStart loads it and shows the track.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast25031_activity_title);

        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for a context menu makes a long press open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (resourceId == -1) {
            resourceId = AppUtils.getPodcastId(this, "net.mivorio.dev459376.app636516.Podcast25031");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when "Track" is absent. onStart later shows this index once
            // it has loaded the shared playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25031_PlaylistManager.getSharedPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // A null shared playlist keeps the current one. A missing TRACK_INDEX, read as -1,
            // leaves the displayed track unchanged.
            Playlist newPlaylist = Podcast25031_PlaylistManager.getSharedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept in fields so updateMenuItemVisibility and updateGotoTrackVisibility
        // can toggle them without waiting for onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate; -1 is saved when no track is shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * When the player binds, the two playlists are reconciled. An empty service gets this
     * playlist. A matching one replaces this screen's instance. A different idle one is
     * overwritten. With no playlist here, the service's playlist may be adopted.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            ServiceBinder sbinder = (ServiceBinder) binder;
            // The service comes from the binder's serviceReference. When that yields null, nothing
            // else runs and serviceBound stays false.
            audioService = (AudioService) sbinder.serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                syncPlaybackUi();
                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // An absent or empty service playlist is filled with this screen's playlist,
                    // so later PLAY intents index into it.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Podcast25031.PLAYER_TYPE_PODCAST;
                    } else if (playlist.matches(audioServicePlaylist)) {
                        // Taking the service's own instance makes getCurrentIndex() and
                        // getCurrentItem() follow what the service is doing.
                        playlist = audioServicePlaylist;
                    } else {
                        // another playlist that is playing, preparing or paused is left alone
                        if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing && audioServicePlaylist.state != AudioService.PlaybackState.Playing && audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = Podcast25031.PLAYER_TYPE_PODCAST;
                        }
                    }
                    // The connection changes whether go-to-current-track applies, so the menu is
                    // rebuilt through onPrepareOptionsMenu.
                    supportInvalidateOptionsMenu();
                    // A track paused on the service starts the time blinking once the item is
                    // confirmed to be the same one.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();
                        if (currentAudioItem != null && currentAudioItem.isSameItem(audioService.getCurrentItem())) {
                            startTimeBlink();
                        }
                    }
                } else {
                    // With no playlist of its own yet, the screen adopts the service's playlist
                    // only if it has items, player type 2 is set and the playlist names this
                    // activity class or a source contained in the class name. String.contains is
                    // true for an empty classNamePart.
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == Podcast25031.PLAYER_TYPE_PODCAST) {
                            String ownClassName = Podcast25031_Episode.this.getClass().getName();
                            if (ownClassName.equals(audioServicePlaylist.activityClassName) || ownClassName.contains(audioServicePlaylist.classNamePart)) {
                                playlist = audioServicePlaylist;
                                // The adopted playlist is shown at its current index, so the
                                // screen opens on the track being played.
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // serviceBindRequested stays true, so onStart does not bind again while the existing
            // binding waits for the service to reconnect.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * When the cache binds, it loads the cache file and shows the displayed item's status. It also
     * restores the saved seek position unless the player is on this very track, in which case the
     * player's position governs the seek bar.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            ServiceBinder sbinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sbinder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.loadCache(AUDIO_CACHE_FILENAME);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        if (audioService != null) {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            boolean isOurPlaylist = (playlist != null) && playlist.matches(audioServicePlaylist);
                            boolean isOurTrack = isOurPlaylist && audioService.trackIndex == trackIndex;
                            // When the player is on this track, syncPlaybackUi and progressUpdater
                            // own the seek bar. Restoring the saved value here would show a stale
                            // position.
                            if (!isOurTrack) {
                                restoreSavedPosition(item.uri);
                            }
                        } else {
                            restoreSavedPosition(item.uri);
                        }
                    }
                    updateMenuItemVisibility();
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Order matters: playlist and track first, then the play mode preference, then asynchronous
     * binds, then the receivers. The binds finish later, so their callbacks refresh status,
     * position and menus after showTrack has run without the services.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast25031_PlaylistManager.getSharedPlaylist();
        }
        if (playlist != null) {
            // A trackIndex kept from saved state or an earlier start wins over the launching
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }
        // Reread on every start, so a change made in the preferences screen applies when the user
        // comes back.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // bindService does not call the service's start handling, so this START action and its
            // extra reach the service only through binding.
            Intent i = new Intent("net.mivorio.dev459376.app636516.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", Podcast25031.PLAYER_TYPE_PODCAST);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent i = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered here and removed in onStop, so broadcasts are handled only
        // while the activity is started.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
            filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Usually acts only if the service is still set; after an onStop it is null, and the
        // connection callback performs the sync instead.
        syncPlaybackUi();
    }

    /**
     * Saves the cache directly when bound, or asks the cache service to save through a SAVE_CACHE
     * intent. It then unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (cacheService != null) {
            cacheService.saveCache(AUDIO_CACHE_FILENAME);
        } else {
            Intent i = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            i.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", AUDIO_CACHE_FILENAME);
            startService(i);
        }
        // The connection is unbound when a bind was only requested, too, because bindService had
        // already registered audioConnection.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Only statusText and seekBar are cleared, so their next lookup finds the views again. The
        // other view fields keep their references.
        statusText = null;
        seekBar = null;
        // The blink stops with the time shown; onServiceConnected blinks it again for a paused
        // track.
        stopTimeBlink();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the long-press menu from the current cache and player state. Its ids, 11 to 19, are
     * handled in onContextItemSelected. Nothing beyond the header is added without a bound cache
     * and a playlist.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                // For a remote item not yet cached, the menu offers download, cancel and stream
                // entries. For example, state NONE with nothing playing gives items 11, 12 and 14.
                if (currentItem != null && currentItem.isRemote() && !cacheService.isCached(getCurrentFileUrl())) {
                    if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUrl())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentFileUrl = getCurrentFileUrl();
                    CacheItem.CacheState state = cacheService.getStatus(currentFileUrl);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded, playing or paused.
                    if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
                            && state != CacheItem.CacheState.PAUSED) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack() is false whenever audioService is null, so
                    // audioService is only dereferenced with a bound service.
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // In this branch the item is cached, local or an asset. Play shows unless this
                    // track is already playing, and pause and stop appear only for this track.
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Here audioService is null, so !isCurrentTrack() is true and the ||
                    // never reaches audioService.isPlaying().
                    if (!isCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                // Reads the seekBar field, which is null after onStop until a lookup fills it
                // again, so rewind can be missing right after a restart.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // Delete appears for any item the cache reports as cached.
                if (cacheService.isCached(getCurrentFileUrl())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Carries out the ids added in onCreateContextMenu. When the cache is unbound, download and
     * delete fall back to intents sent to the cache service, while cancel does nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            case 11:
                if (cacheService != null) {
                    // Item 11 passes true as the third argument and item 12 passes false, matching
                    // the AUTOPLAY extra that each fallback intent sets.
                    cacheService.download(getCurrentFileUrl(), false, true);
                } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                break;
            case 14:
                // Item 14 forces STREAM whatever the preference says; item 15 uses the preferred
                // playerMode.
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playerMode);
                break;
            case 16:
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistActive()) {
                    // STOP goes through startService whenever the service holds this playlist,
                    // whichever track it is on.
                    Intent i = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            case 18:
                if (isPlaylistActive()) {
                    // Seeks the service to 0 and clears the saved progress of the playlist's
                    // current item, the one being played. The seek bar is zeroed only when it
                    // shows that same track.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.delete(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                break;
            default:
                // Unknown ids go to the superclass and its return value is passed through.
                rv = super.onContextItemSelected(item);
                break;
        }
        return rv;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        switch (item.getItemId()) {
            // Builds "title (artist, album, date) uri" from whichever parts exist. For example,
            // with artist "Host", no album and a parseable date, the text reads "Ep 5 (Host,
            // <date>) <uri>", while no artist, album or date gives "Ep 5 <uri>".
            case R.id.share: {
                String shareText = "";
                // The activity title is used only when there is no playlist. With a playlist but
                // no item at trackIndex, the shared text is built from "".
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String itemArtist = audioItem.artist;

                        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                        String itemAlbum = audioItem.album;
                        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        String itemDate = audioItem.date;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += itemArtist;
                                if (hasAlbum) {
                                    itemTitle += ", " + itemAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += itemAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(itemDate);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        shareText = itemTitle + " " + audioItem.uri;
                    }
                } else {
                    shareText = title;
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as a plain ACTION_SEND,
                // letting the user pick the target app.
                i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(i);
                rv = true;
                break;
            }
            case R.id.preferences: {
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                rv = true;
                break;
            }
            case R.id.download:
                if (cacheService != null) {
                    // The menu's Download never autoplays, unlike context item 11.
                    cacheService.download(getCurrentFileUrl(), false, false);
                } else {
                    Intent downloadIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFileUrl());
                    downloadIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                rv = true;
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                rv = true;
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent i = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                rv = true;
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                rv = true;
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.delete(getCurrentFileUrl());
                } else {
                    Intent deleteIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFileUrl());
                    startService(deleteIntent);
                }
                rv = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current track, so a toast is shown instead.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                rv = true;
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }

        return rv;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs whenever the menu is rebuilt, including after each supportInvalidateOptionsMenu
        // call elsewhere, and recomputes every item's visibility from scratch.
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean playlistIsStale = false;
                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (!playlist.matches(audioServicePlaylist)) {
                        playlistIsStale = true;
                    }
                }
                int currentTrack = playlist.getCurrentIndex();
                // Go-to is hidden when the service holds another playlist, when nothing is
                // current, or when this screen already shows the current track.
                if (playlistIsStale || currentTrack == -1 || currentTrack == trackIndex) {
                    gotoTrackItem.setVisible(false);
                } else {
                    gotoTrackItem.setVisible(true);
                }
            }
        }

        // Uses the same rules as updateMenuItemVisibility, plus the downloadEnabled gate.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentFileUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean remoteNotCached = currentItem != null && currentItem.isRemote() && !cacheService.isCached(currentFileUrl);

            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && isDownloadable(currentFileUrl));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(currentFileUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentFileUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adding an id that is already present is skipped, so each id shows at most once per menu.
     */
    private static void addMenuItem(ContextMenu cm, int id, int resStringId) {
        if (cm.findItem(id) == null) {
            cm.add(Menu.NONE, id, Menu.NONE, resStringId);
        }
    }

    /**
     * Runs once a second through seekBar.postDelayed and posts itself again only while the service
     * is playing. A pause therefore gives one last update and stops the loop, and a null seekBar
     * after onStop ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isOurPlaylist = (playlist != null) && playlist.matches(audioServicePlaylist);
                boolean isOurTrack = isOurPlaylist && audioService.trackIndex == trackIndex;

                // The seek bar moves only for this screen's track. Ticks from another track still
                // keep the loop alive while playing.
                if (isOurTrack) {
                    int posMs = audioService.getPosition();
                    if (posMs > 0) {
                        seekBar.setProgress(posMs);
                        setCurrentTime(TimeFormatter.formatMillis(posMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // blinking current time while paused
    private boolean blinkVisible;
    /**
     * Stops the blink and leaves the time visible. This needs currentTimeText to be set; when it
     * is null, the task is not stopped either.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Each time the controller runs it, the runnable flips the time text's visibility.
     * blinkVisible starts false, so the first run hides the text and the second shows it again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until setCurrentTime has looked up currentTimeText.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
}
