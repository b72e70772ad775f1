/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services, an audio player and an audio cache. onStart takes the playlist from
 * Podcast25032_PlaylistManager, shows the track named by trackIndex or the TRACK_INDEX extra,
 * binds both services and registers three broadcast receivers; onStop saves the cache file,
 * unbinds the services and unregisters the receivers. Play, pause, stream, download, delete and
 * rewind requests go to a service by direct call when it is bound, or else as an intent. The
 * services answer with broadcasts that update the seek bar, time labels, status text, progress bar
 * and menu items. Many checks compare this screen's playlist and trackIndex with the service's
 * playlist and track before they touch the display.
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

import net.mivorio.dev459376.app636516.AudioService.PlaybackState;
import net.mivorio.dev459376.app636516.CacheItem.CacheState;

/**
 * An activity for displaying a single podcast episode.
 */
public class Podcast25032_Episode extends MivorioActivity {
    /**
     * Holds the visibility the next blink tick applies: true shows timeCurrent, false hides it,
     * and every tick flips it. Because it starts false, the first tick hides the time and the
     * second shows it again.
     */
    private boolean blinkState;
    /**
     * BlinkController decides when this runs; each run toggles timeCurrent between VISIBLE and
     * INVISIBLE. It does nothing while timeCurrent is still null, which lasts until setCurrentTime
     * has first looked the view up.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrent != null) {
                if (blinkState) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Set from the binder in cacheConnection and cleared on disconnect or in onStop. Almost every
     * cache feature on this screen checks it for null, and then either does nothing or sends the
     * same request as an intent to AudioCacheService.
     */
    private AudioCacheService audioCache;
    /**
     * cacheBinding marks a bind request in flight and cacheBound a live connection. onStart binds
     * only when both are false, so a second onStart before the callback arrives does not bind
     * twice.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    // Local audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The service comes from the binder's serviceReference; when that yields null, all the
            // setup below is skipped even though cacheBound is now true.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCache != null) {
                // The cache state is read from AUDIO_CACHE_FILENAME before any status or progress
                // lookup, so the calls below see this screen's stored entries. The LOADED
                // broadcast handler also refreshes the menu for this same file name.
                audioCache.loadCache(AUDIO_CACHE_FILENAME);

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // True only when the player is bound, plays an equal playlist and sits on
                        // the shown track. In that case the live position from the service is kept
                        // and the stored cache position is not drawn over it.
                        boolean matchingPlaylist = (audioService != null) &&
                                playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (audioService == null || !matchingPlaylist) {
                            showCachedProgress(item.uri);
                        }
                    }
                    // Runs whenever a playlist exists, even with no item at trackIndex, so the
                    // download, cancel and delete items match the newly bound cache.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // With both cleared, each audioCache null check falls back to intents or does nothing
            // until onStart binds again.
            cacheBound = false;
            audioCache = null;
        }
    };
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These menu item references are filled in onCreateOptionsMenu and stay null until the menu
     * exists; every method that uses them checks for null first.
     */
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private MenuItem downloadItem;
    /**
     * Static, so it is shared by every instance, and nothing here changes it; onCreateContextMenu
     * and onPrepareOptionsMenu read it before they offer downloads.
     */
    private static boolean downloadsEnabled = true;
    private MenuItem gotoTrackItem;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // serviceBound is set only when the reference is non-null, and syncWithService then
            // fills the seek bar, times and buttons from the service before the playlist is
            // reconciled.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                syncWithService();

                // Check we're playing the correct playlist, otherwise can't do intent playback
                if (playlist != null) {
                    Playlist svcList = audioService.getPlaylist();

                    // Check if we can use existing service playlist or not
                    if (svcList != null && svcList.size() != 0) {
                        // An equal playlist is swapped for the service's own instance, so
                        // getCurrentIndex and getCurrentItem on this screen follow the track the
                        // service is on.
                        if (playlist.matches(svcList)) {
                            playlist = svcList;
                        }
                        else {
                            // Not our playlist, so set it unless the service is busy with its own
                            if (svcList.state != PlaybackState.Preparing && svcList.state != PlaybackState.Playing && svcList.state != PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                // Player type 2 is the value every intent from this screen sends
                                // as PLAYER_TYPE, and AudioServiceReceiver treats state broadcasts
                                // of any other type as not about this screen.
                                audioService.playerType = 2;
                            }
                        }

                    }
                    else {
                        // No playlist in service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu now that the service is known, so
                    // onPrepareOptionsMenu can decide whether to show go-to-current-track.
                    supportInvalidateOptionsMenu();

                    // A paused current track blinks the time, the same as the Paused case in
                    // AudioServiceReceiver.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        // Get current track and check if it matches what we're displaying
                        AudioItem item = playlist.getCurrentItem();
                        // isSameItem guards against the index matching while the service holds a
                        // different item at that position.
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
                else
                {
                    // With no playlist of its own, the screen adopts the service's playlist, but
                    // only when the service plays for player type 2 and the playlist records this
                    // class, either by its full name or by containing classNamePart.
                    Playlist svcList = audioService.getPlaylist();
                    if (svcList != null && svcList.size() > 0)
                    {
                        if (audioService.getPlayerType() == 2) {
                            String name = getClass().getName();
                            if (name.equals(svcList.activityClassName) || name.contains(svcList.classNamePart)) {
                                // Is the activity playlist
                                playlist = svcList;
                                // showTrack sets trackIndex to the service's current track, so the
                                // screen opens on what is already playing.
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Both fields go back to their unbound values, so onStart binds again and null checks
            // route requests to intents.
            serviceBound = false;
            audioService = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding and serviceBound play the same roles for the player as cacheBinding and
     * cacheBound do for the cache; onStart and startAudioService read them before binding.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Read only by onCreateOptionsMenu: true keeps the share item in the toolbar, false removes it
     * from the menu.
     */
    private boolean showShare = true;
    /**
     * Playlist whose item at trackIndex is on screen; it comes from Podcast25032_PlaylistManager
     * or from the service, and is replaced by the service's equal instance when the player
     * connects.
     */
    private Playlist playlist;
    /**
     * Index into playlist of the episode shown, -1 when none is shown yet. showTrack and the
     * restore in onCreate set it, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    /**
     * Starts as STREAM and is replaced on every onStart by PodcastPreferences.getDefaultPlayMode;
     * playWithMode uses it to choose between streaming and downloading an uncached remote episode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Refreshes the seek bar and current time once a second while the service plays.
     * syncWithService starts the chain, and each run posts itself again only while isPlaying is
     * true, so a pause or stop ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null) {
                // The position is drawn only when the service is playing or paused on this
                // screen's playlist and track; in every other case the bar is left as it is.
                boolean showTime = audioService.isPlaying() || audioService.isPaused();
                if (showTime) {
                    boolean currentItem = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
                    if (currentItem) {
                        showTime = true;
                    }
                    else
                        showTime = false;
                }

                if (showTime) {
                    int currentPos = audioService.getPosition();
                    // A position of 0 or less shows 0:00, so a negative or not yet known position
                    // never reaches formatMillis.
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatMillis(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Reposting only while playing means a paused track keeps its last shown position
                // without further updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Created with the activity, so it posts to the thread that built it; used for the delayed
     * status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up on first use and cleared in onStop, then looked up again on the next use.
     */
    private TextView statusText;

    /**
     * One instance of each is reused: onCreate sets them on the two buttons, and updatePlayButtons
     * swaps them on buttonsView.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Returns defaultValue when the cache is unbound or reports NONE for the file. Example: a file
     * being streamed has status NONE, so a caller passing PLAYING shows PLAYING instead of the
     * NONE label.
     */
    private CacheState statusOrDefault(String fileName, CacheState defaultValue) {
        CacheState state = audioCache != null ? audioCache.getStatus(fileName) : CacheState.NONE;
        if (state == CacheState.NONE)
            state = defaultValue;
        return state;
    }

    /**
     * Looks the seek bar up again whenever the field is null, as after onStop clears it; still
     * returns null if the layout has no seekbar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Filled by setCurrentTime; the blink runnable and stopBlink do nothing until it is set.
     */
    private TextView timeCurrent;
    int sourceId = -1; // No source specified

    /**
     * Colour for icons and labels; applyTint replaces it with the theme or swatch colour, and
     * keeps its present value when neither gives one.
     */
    private int tintColor = -536870913;
    private static NavigationHelper navigationHelper = new NavigationHelper();

    private FileDownloaderReceiver downloadReceiver;
    /**
     * Last swatch colour applied to the controls and header backgrounds in onToolbarSwatchReady.
     */
    private int toolbarColor;


    /**
     * Starting the service before binding keeps it running after onStop unbinds, as a started
     * service outlives its bindings. A new bind leads to syncWithService in the connection
     * callback; when already bound, syncWithService runs at once so the bar and buttons follow the
     * new request.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncWithService();
        }
    }

    /**
     * Used by the play button, and by buttonsView while nothing plays; plays with the current
     * playMode.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view)
        {
            playWithMode(playMode);
        }
    }
    /**
     * Used by the pause button, and by buttonsView while the track plays.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }
    /**
     * Adds the item only when the menu has no item with that id yet, so two calls for one id still
     * leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId)
    {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            item = menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
        }
    }

    /**
     * A color of -1 means none was given: the tint comes from the toolbar theme's primary text
     * colour, and when the theme attribute resolves to 0 the present tintColor stays. Any other
     * value is used as given. SRC_IN keeps each icon's shape and replaces its colours with the
     * tint; five text views get the same colour.
     */
    private void applyTint(int color)
    {
        ImageView play;
        ImageView pause;
        TextView tv;
        if (color == -1) {
            // No color given, take it from the toolbar theme
            int tintTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (tintTheme != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, tintTheme));
            }
        }
        else
            tintColor = color;

        play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Shows exactly one of play and pause, pause while playing and play otherwise, and points a
     * click on buttonsView at the matching listener. Each view is looked up once and kept.
     */
    private void updatePlayButtons(boolean playing)
    {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Sets the bar to progress of max and hides it once progress reaches max. Example: 40 of 100
     * shows the bar, 100 of 100 hides it.
     */
    private void showDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing happens without a playlist or when the playlist rejects trackIndex. A bound player
     * first gets this playlist, player type 2 and active, so the TRACK_INDEX sent in the intent
     * indexes into this screen's playlist.
     */
    private void playWithMode(PlayMode mode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets skip the cache and play at once in the last branch;
                // remote items that are not live streams go through the cache checks below.
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCache != null) {
                            // A cached copy plays whatever playMode says. The bar position is sent
                            // as SEEK_TO and also stored as the item's progress, so the next start
                            // from either source resumes there.
                            if (audioCache.isCached(item.uri)) {
                                // Play the cached copy
                                Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", position);
                                audioCache.setProgress(item.uri, position);
                                // The status shown is STREAMING when the service is already
                                // streaming this very file, otherwise PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    showCacheStatus(CacheState.STREAMING);
                                }
                                else {
                                    showCacheStatus(CacheState.PLAYING);
                                }
                                startAudioService(intent);
                            }
                            else if (mode == PlayMode.STREAM) {
                                // Stream mode sends the same play intent for the uncached file and
                                // shows STREAMING, or PLAYING when the service already plays this
                                // file locally.
                                Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", position);
                                audioCache.setProgress(item.uri, position);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
                                    showCacheStatus(CacheState.PLAYING);
                                }
                                else {
                                    showCacheStatus(CacheState.STREAMING);
                                }
                                startAudioService(intent);
                            }
                            else if (canDownload(item.uri)) {
                                // Download first, then play
                                String url = item.uri;
                                // In any other mode, and only when canDownload allows it, the
                                // episode is downloaded with the same arguments as the
                                // download-and-play context item, after the bar position is stored
                                // as its progress.
                                if (url != null && url.length() > 0) {
                                    // Storage is checked first; a false result from download means
                                    // it did not start, and the user sees a toast.
                                    if (CacheSettings.isStorageAvailable()) {
                                        audioCache.setProgress(item.uri, getSeekPosition());
                                        if (!audioCache.download(url, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        else {
                            // A remote episode needs the bound cache service; without it only a
                            // toast appears and nothing plays.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // Local file or asset: plays straight away, and stores the position only when
                    // the cache is bound.
                    Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", position);
                    // The cache may be unbound here, unlike the remote branches above, which run
                    // only after the null check.
                    if (audioCache != null) {
                        audioCache.setProgress(item.uri, position);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or trackIndex names no item, as when the screen was
     * opened without a track.
     */
    private String getCurrentFile()
    {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * True only for QUEUED or DOWNLOADING; false whenever the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String fileName)
    {
        boolean retVal = false;
        if (audioCache != null) {
            CacheState status = audioCache.getStatus(fileName);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Download is allowed when the cache is bound and the file is not queued, downloading,
     * downloaded or playing. Any other state, including NONE, CANCELLED and ERROR, allows it;
     * without the cache the answer is false.
     */
    private boolean canDownload(String fileName)
    {
        boolean answer = false;
        if (audioCache != null) {
            CacheState status = audioCache.getStatus(fileName);
            if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
                // Can download
                answer = true;
            }
        }
        return answer;
    }

    /**
     * Brings the download, cancel and delete items in line with the cache. An item is changed only
     * when its visibility differs, and the menu is rebuilt once at the end if any item changed.
     * Without cache or playlist all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean requestInvalidate = false;
        if (audioCache != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // isPodcast means the item is remote and has no cached copy; download and cancel are
            // offered only then, while delete depends only on a cached copy existing.
            boolean isPodcast = audioItem != null && audioItem.isRemote() && ! audioCache.isCached(fileName);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isPodcast && canDownload(fileName);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    requestInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isPodcast && audioCache != null && audioCache.getStatus(fileName) == CacheState.DOWNLOADING;
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    requestInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCache.isCached(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    requestInvalidate = true;
                }
            }

        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                requestInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                requestInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                requestInvalidate = true;
            }
        }
        if (requestInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Go-to-current-track shows only when the service plays this playlist, a track is shown, and
     * the playlist's current track is another one; the menu is rebuilt only when the visibility
     * changes.
     */
    private void updateGotoItem()
    {
        if (gotoTrackItem != null) {
            boolean isVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && ! (playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (isVisible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whichever track the service is on.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setTotalTime(String text)
    {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private TextView timeTotal;
    /**
     * Puts the bar and current-time label back to zero; the bar's max and the total time stay as
     * they were.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. With the
     * service prepared on this track, max and position come from the service; otherwise the stored
     * cache progress of the shown item is used, or 0.
     */
    private void syncWithService()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean currentItem = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;

            if (audioService.isPrepared() && currentItem) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int fileDuration = audioService.getDuration();
                if (fileDuration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(fileDuration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second progressUpdater chain only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When the service is on another track or not prepared, the stored progress lets
                // the bar show where listening last stopped for this episode.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCache != null && item != null) {
                    int position = audioCache.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache or an item, the bar goes to 0 but the time label keeps its
                    // text.
                    seekBar.setProgress(0);
                }
            }

            // Set anew on each call, replacing the earlier listener. A drag always updates the
            // time label and the stored progress, but seeks the player only when it is on this
            // track; progress set from code has fromUser false and is ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
                {
                    if (fromUser && audioService != null) {
                        final boolean currentItem = (playlist != null && playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
                        if (currentItem) {
                            audioService.seekTo(progressValue);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progressValue));
                        if (audioCache != null) {
                            audioCache.setProgress(getCurrentFile(), progressValue);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Pause shows only while the service plays this very track.
            updatePlayButtons(audioService.isPlaying() && currentItem);
        }
    }

    /**
     * Null or empty names never match, so broadcasts without a file name are ignored even when no
     * track is shown.
     */
    private boolean isCurrentFile(String fileName)
    {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * The same test the inline currentItem checks make: service bound, equal playlist and the
     * service on trackIndex.
     */
    private boolean isCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Called for a paused track: the current time blinks. stopBlink, called for every other
     * state, stops it and leaves the time shown.
     */
    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once timeCurrent exists, and leaves the label visible so a stop between ticks
     * never leaves the time hidden.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }


    private void setStatusMessage(String message)
    {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Shows the cache status of the file; does nothing while the cache is unbound.
     */
    private void refreshStatus(String fileName)
    {
        if (audioCache != null) {
            CacheState status = audioCache.getStatus(fileName);
            showCacheStatus(status);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its label from
     * CacheState.getLabel.
     */
    private void showCacheStatus(CacheState status)
    {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheState.STOPPED && status != CacheState.READY) {
                statusText.setText(status.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
    }

    /**
     * Bar progress is in milliseconds, since syncWithService sets max from getDuration and
     * showTrack from duration times 1000; 0 when there is no bar.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * The cache is marked PAUSED first, then the PAUSE action goes to the service through
     * startService; nothing is sent unless the service plays this playlist on this track.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null) {
            boolean currentItem = (playlist.matches(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;

            if (currentItem) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFile(), CacheState.PAUSED);
                }

                Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Moves the bar only when the stored position is above 0, so a zero or absent entry leaves the
     * bar and label untouched.
     */
    private void showCachedProgress(String fileName)
    {
        if (audioCache != null) {
            int cachedPos = audioCache.getProgress(fileName);
            if (cachedPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedPos);
                setCurrentTime(TimeFormatter.formatMillis(cachedPos));
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Close the activity so we don't come back to it from the task list
        finish();
        super.onBackPressed();
    }

    /**
     * Handles ids 11 to 19 added in onCreateContextMenu. Download, download-and-play and delete
     * call the bound cache, or otherwise send the same request as an intent to AudioCacheService;
     * cancel needs the bound cache and does nothing without it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case 11: // Download and play
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, true);
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
                    startService(intent);
                }
                return true;
            case 12: // Download
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                playWithMode(PlayMode.STREAM);
                return true;
            case 15: // Play
                playWithMode(playMode);
                return true;
            case 16: // Pause
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case 18: // Rewind
                if (isPlayingPlaylist()) {
                    // Rewind seeks the service to 0 and clears the stored progress of the
                    // playlist's current item, which can differ from the shown one; the bar resets
                    // only when the shown track is the one playing.
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if (audioCache != null) {
                    audioCache.delete(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the buttons and their context menus, looks up the podcast id, restores or reads the
     * track, loads the banner and applies the theme tint. Binding the services waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast25032_activity_title);

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or buttonsView opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Looked up only while still -1, so a set value is kept.
        if (sourceId == -1) {
            sourceId = AppUtils.getPodcastId(this, "net.mivorio.dev459376.app636516.Podcast25032");
        }

        // trackIndex comes back from the "Track" value stored in onSaveInstanceState, and onStart
        // shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // showTrack changes nothing when the playlist has no item for the TRACK_INDEX extra, so
        // trackIndex then stays -1.
        if (playlist != null && trackIndex == -1) {
            // Check for data from intent
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast25032_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyTint(-1);
    }

    /**
     * Builds the long-press menu from the cache and player state; while the cache is unbound or
     * there is no playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                boolean isPodcast = audioItem != null && audioItem.isRemote() && !audioCache.isCached(getCurrentFile());

                // Remote, uncached episode: download, cancel, stream, pause and stop are each
                // offered as the cache status and player state allow.
                if (isPodcast) {
                    // Show all
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        // Offer to download and play
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        // Offer to cancel
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String currentFile = getCurrentFile();
                    boolean canStream = false;
                    if (audioCache != null) {
                        CacheState status = audioCache.getStatus(currentFile);
                        // Stream is hidden while the file is streaming, downloading, downloaded,
                        // playing or paused.
                        canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED;
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrack is checked first, so audioService is non-null whenever
                    // isPlaying or isPaused is called here.
                    if (isCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        // Offer to stop
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // Cached item, offer to play
                    if (audioService != null) {
                        // Play is offered unless this track is already playing.
                        if (!isCurrentTrack() || ! audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            // Offer to stop
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // With the service unbound, isCurrentTrack is false, so the test stops
                        // there and Play is always added.
                        if (!isCurrentTrack() || ! audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind appears only when the bar is past 0; after onStop clears the field the
                // check fails until the bar is found again.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    // Offer to rewind
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (audioCache.isCached(getCurrentFile())) {
                    // Offer to delete
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the menu and keeps four item references, so updateMenuItems, updateGotoItem and
     * onPrepareOptionsMenu can change their visibility later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        int menuId = R.menu.podcast_episode_options_menu;
        inflater.inflate(menuId, menu);

        gotoTrackItem  = menu.findItem(R.id.goto_current_track);
        downloadItem  = menu.findItem(R.id.download);
        cancelDownloadItem  = menu.findItem(R.id.cancel_download);
        deleteItem  = menu.findItem(R.id.delete);

        // With showShare set, the share item appears in the toolbar when room allows, with the
        // share icon.
        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * A new intent replaces the playlist only when the manager has one, and changes the track only
     * when TRACK_INDEX is present; bindings and receivers stay as they are.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null) {
            setIntent(intent);
            Playlist managerPlaylist = Podcast25032_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) {
                playlist = managerPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.share:
                // The share text is the title, then in brackets whichever of artist, album and
                // date are present, comma separated, then the uri. Example: title T, artist A, no
                // album, date D gives "T (A, D) uri"; only album B gives "T (B) uri". An
                // unparsable date is left out, and with a playlist but no item at trackIndex the
                // text is empty.
                String albumName = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    // Get the current track
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        albumName = audioItem.title;
                        String artistName = audioItem.artist;
                        String album = audioItem.album;
                        String dateString = audioItem.date;

                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        // Build album string
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            albumName += " (";
                            if (hasArtist)
                            {
                                albumName += artistName;

                                if (hasAlbum)
                                {
                                    albumName += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(dateString);
                                    if (d != null) {
                                        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                                        albumName += ", " + DateUtils.formatDateTime(this, d.getTime(), flags);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                albumName += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(dateString);
                                    if (d != null) {
                                        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                                        albumName += ", " + DateUtils.formatDateTime(this, d.getTime(), flags);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(dateString);
                                if (d != null) {
                                    int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
                                    albumName += DateUtils.formatDateTime(this, d.getTime(), flags);
                                }
                            }
                            albumName += ")";
                        }
                        albumName += " " + audioItem.uri;
                    }
                }
                else {
                    albumName = title;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // R.string.listening_to wraps the built text; any app that handles ACTION_SEND
                // with text/plain can receive it.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, albumName));
                startActivity(shareIntent);
                return true;


            case R.id.stop:  // Stop
                // Stop is sent only while the service plays this playlist, whichever track it is
                // on.
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:  // Cancel download
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;

            // Moves the display to the playlist's current track, the one the service is on when
            // the two playlists match.
            case R.id.goto_current_track:
                // Display the currently playing track
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:  // Rewind
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:  // Delete
                if (audioCache != null) {
                    audioCache.delete(getCurrentFile());
                }
                else {
                    Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static final String AUDIO_CACHE_FILENAME = "Podcast25032_cache.dat";

    @Override
    protected void onPause()
    {
        super.onPause();
    }


    /**
     * Sets visibility each time the menu is shown, applying values directly; unlike
     * updateMenuItems, the download items here also need downloadsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isVisible = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Example: current track 3 with track 5 shown makes the item visible; current 5
                // with 5 shown, or a current index of -1, hides it.
                gotoTrackItem.setVisible(isVisible && currentIndex != -1 && currentIndex != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String fileName = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isPodcast = audioItem != null && audioItem.isRemote() && !audioCache.isCached(fileName);

            if (downloadItem != null) {
                downloadItem.setVisible(isPodcast && canDownload(fileName));
            }
            if (cancelDownloadItem != null) {
                // Cancel shows here for QUEUED as well as DOWNLOADING, whereas updateMenuItems
                // shows it for DOWNLOADING only.
                cancelDownloadItem.setVisible(isPodcast && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCache.isCached(getCurrentFile()));
            }
        }
        else {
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


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Simply restore the saved state
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the selected track index
        super.onSaveInstanceState(savedInstanceState);
        // Read back under the same key in onCreate.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Reloads the playlist, shows the track, reads the play mode, binds both services, registers
     * the three receivers and syncs the bar. Every bind and registration is guarded, so a second
     * onStart without onStop adds nothing.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The manager's playlist is used only when none is held, so a playlist kept across stop
        // and start stays.
        if (playlist == null) {
            playlist = Podcast25032_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                // Check for data from intent
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Read on every start, so a changed preference takes effect when the user comes back to
        // this screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // bindService alone does not make this a started service; BIND_AUTO_CREATE creates it
            // for as long as the binding lasts, and startAudioService starts it when playback is
            // requested.
            Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Local cache service
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track and error; registered
            // here and removed in onStop, so updates arrive only while the screen is started.
            final IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, receiverFilter);
            }
        }

        // Downloader broadcasts carry byte progress, cancellation and errors for single files.
        if (downloadReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, receiverFilter);
            }
        }

        // Cache broadcasts report load, status, download, delete, cancel and error; each handler
        // compares the file with the shown one.
        if (cacheReceiver == null) {
            final IntentFilter receiverFilter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, receiverFilter);
            }
        }

        // When the player is not yet connected this only finds the seek bar, and
        // onServiceConnected syncs again once it is.
        syncWithService();
    }

    /**
     * The cache file is saved before the connection is dropped below, either directly or through a
     * SAVE_CACHE intent carrying the file name.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (audioCache != null) {
            audioCache.saveCache(AUDIO_CACHE_FILENAME);
        }
        else {
            Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", AUDIO_CACHE_FILENAME);
            startService(intent);
        }

        // Each unbind resets its flags and reference, so nothing touches a service after onStop. A
        // bind still pending is unbound too, so no connection outlives the screen.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }
        // Receivers are unregistered and set to null, so the next onStart registers fresh ones.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Make sure seekbar updater stops
        statusText = null;
        // With the field null, a pending progressUpdater run finds no bar and does not post itself
        // again.
        seekBar = null;
        // The blink stops with the time shown; onServiceConnected blinks it again for a paused
        // track.
        stopBlink();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs on each player broadcast and reads and updates the activity's fields and views
     * directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("net.mivorio.dev459376.app636516.extra.CURRENT_ITEM");

                // A state broadcast counts for this screen only when it comes from player type 2
                // and the service's current item is the track on display. Any other broadcast,
                // including one for another player or another track, puts this screen back to the
                // stopped look: the bar is at zero, Play is shown and the time stays still.
                if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || ! item.isSameItem(playlist.getCurrentItem())) {
                    // Not what we care about
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                }
                else {
                    // STATE must name a PlaybackState constant; valueOf throws for null or any
                    // other name.
                    PlaybackState stateValue = PlaybackState.valueOf(state);
                    // The pause button shows only for Playing; Paused, Stopped and Preparing all
                    // show Play.
                    updatePlayButtons(stateValue == PlaybackState.Playing);
                    if (stateValue == PlaybackState.Playing) {
                        syncWithService();
                        stopBlink();
                        // statusOrDefault turns a NONE status into PLAYING, so a streamed file
                        // shows PLAYING rather than the NONE label.
                        showCacheStatus(statusOrDefault(getCurrentFile(), CacheState.PLAYING));
                    } else if (stateValue == PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (stateValue == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        // A result of STOPPED clears the status text in showCacheStatus, while a
                        // cache status such as DOWNLOADED stays shown.
                        showCacheStatus(statusOrDefault(getCurrentFile(), CacheState.STOPPED));
                    } else if (stateValue == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(trackIndex);
                            if (shownItem != null) {
                                // Buffering shows for remote items with no cached copy, and for
                                // every remote item while the cache is unbound.
                                if (shownItem.isRemote() && (audioCache == null || (audioCache != null && !audioCache.isCached(shownItem.uri))))
                                {
                                    // Not cached
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts for other files are dropped; for this file the bar, label
                // and stored progress all move to SEEK_POSITION, which is 0 when absent.
                String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    // Update file progress
                    if (audioCache != null) {
                        audioCache.setProgress(file, seekPosition);
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown here
            }
            else if ("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action)) {
                // An absent index gives -1, and showTrack then changes the display only if the
                // playlist has an item at the new index.
                int newIndex = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", -1);
                // When the service moves to another track of this playlist, this screen follows it.
                if (newIndex != trackIndex && isPlayingPlaylist()) {
                    showTrack(newIndex);
                }
            }
            else if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
                // The error status shows only while the player is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Runs on each cache broadcast; every branch except LOADED acts only when the file named in
     * the broadcast is the shown one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(action)) {
                // Initial setup after cache loaded
                String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
                // Only the load of this screen's cache file refreshes the menu; loads of other
                // file names are ignored.
                if (filename != null && filename.equals(AUDIO_CACHE_FILENAME)) {
                    updateMenuItems();
                }
            }
            else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Once the file is in the cache, the progress bar is hidden and
                        // updateMenuItems recomputes the download, cancel and delete items.
                        if (downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                        // AUTOPLAY is false when absent, so a plain download only records and
                        // shows DOWNLOADED.
                        boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // Unlike the intents in playWithMode, this play intent carries no
                            // SEEK_TO.
                            Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            showCacheStatus(CacheState.PLAYING);
                            // Save the file status, with the current position if known
                            if (fromUri != null && audioCache != null && playlist != null) {
                                // -1 stands for "no position known" when the service is not on this
                                // track, and only the status is stored then.
                                int position = isCurrentTrack() ? audioService.getPosition() : -1;
                                if (position != -1) {
                                    audioCache.setStatusAndProgress(fromUri, position, CacheState.PLAYING);
                                }
                                else {
                                    audioCache.setStatus(fromUri, CacheState.PLAYING);
                                }
                            }
                            // Playback starts at the shown track of the playlist the service
                            // already holds.
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
                            startAudioService(playIntent);
                        }
                        else {
                            showCacheStatus(CacheState.DOWNLOADED);
                            // Save the file status, with the current position if known
                            if (fromUri != null && audioCache != null && playlist != null) {
                                int position = isCurrentTrack() ? audioService.getPosition() : -1;
                                if (position != -1) {
                                    audioCache.setStatusAndProgress(fromUri, position, CacheState.DOWNLOADED);
                                }
                                else {
                                    audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After 4500 ms the deleted message gives way to the current state:
                            // PLAYING or PAUSED from the service, otherwise the cache status, and
                            // the menu is refreshed. The runnable reads the fields when it runs,
                            // so a service unbound in the meantime is simply skipped.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheState.PAUSED);
                                        } else if (audioCache != null) {
                                            showCacheStatus(audioCache.getStatus(getCurrentFile()));
                                        }
                                    } else if (audioCache != null) {
                                        showCacheStatus(audioCache.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status text keeps the deleted
                        // message until the delayed restore.
                        Toast.makeText(Podcast25032_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showCacheStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty ERROR_MESSAGE is shown in the error_message format;
                            // otherwise the generic ERROR label is used.
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }

            else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromFile = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
                if (fromFile != null && fromFile.length() > 0) {
                    if (fromFile.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATUS");
                        if (status != null) {
                            // STATUS must name a CacheState constant; valueOf throws for any other
                            // name.
                            CacheState state = CacheState.valueOf(status);
                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on each downloader broadcast; every branch acts only for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.TOTAL_BYTES", 0L);
                    // With a known total the text shows bytes so far of the total, and the bar
                    // gets both values through toProgressUnits and hides once they are equal. With
                    // a total of 0 or absent, only the byte count is shown and the bar keeps its
                    // state.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    }
                    else {
                        // Total size unknown
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // -1 means no swatch colour, so the backgrounds stay; titleColor is applied as the tint
        // either way, and a titleColor of -1 takes the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(titleColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast25032_Episode.navigationHelper.isReachable(this, "material");
    }

    /**
     * Shows the item at trackIndex and makes it this screen's track; an index with no item changes
     * nothing, not even trackIndex. It fills title, position, date and description, then status,
     * stored progress, duration and menu items, and finally, with the player bound, the buttons
     * and state.
     */
    private void showTrack(final int trackIndex)
    {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String dateString = audioItem.date;
                if (dateString != null && dateString.length() > 0) {
                    Date d = DateParser.parse(dateString);
                    Date now = new Date();
                    if (d != null) {
                        // Dates are shown relative to now, in minute steps with abbreviated units
                        // and month; an unparsable date keeps its raw text.
                        dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }
                else {
                    dateString = "";
                }
                TextView titleTextView = findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = findViewById(R.id.track_text);
                String trackNumber = "";
                if (this.trackIndex != -1 && playlist != null) {
                    // Shown as a one-based position and the playlist size: index 0 of 12 items
                    // passes 1 and 12.
                    trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackNumber);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description text, while an empty one is
                    // shown as it is.
                    if (description != null) {
                        descriptionTextView.setText(description);
                    }
                    else {
                        descriptionTextView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                String artistFormat = "";
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                if (artistFormat.length() > 0)
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistFormat);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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

                String fileName = audioItem.uri;

                // Status and stored position come first; the service state below can overwrite
                // both.
                refreshStatus(audioItem.uri);
                showCachedProgress(fileName);

                // Duration is in seconds: 95 gives total 1:35 through formatSeconds and a bar max
                // of 95000, the milliseconds the service positions use. A duration of 0 or less
                // keeps the previous total and max.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                updateGotoItem();
                updateMenuItems();

                if (audioService != null) {
                    // The buttons follow isPlaying of the service whichever track it is on,
                    // whereas syncWithService also requires this track.
                    updatePlayButtons(audioService.isPlaying());

                    // The branches below repeat those of AudioServiceReceiver, driven by the
                    // service's present state and without its player type and track test.
                    PlaybackState state = audioService.getState();

                    if (state == PlaybackState.Playing) {
                        syncWithService();
                        stopBlink();
                        showCacheStatus(statusOrDefault(getCurrentFile(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        showCacheStatus(statusOrDefault(getCurrentFile(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() && (audioCache == null || (audioCache != null && !audioCache.isCached(item.uri)))) {
                                    // Not cached
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                new StringBuilder("Podcast (").append(AppUtils.getPodcastTitle(this, sourceId)).append(")");

            }
        }
    }
}
