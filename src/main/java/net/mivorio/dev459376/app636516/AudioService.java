/*
 * Owns one MediaPlayer at a time and moves it through PlaybackState. startPlayback or move picks a
 * track index, play chooses the source, open prepares it asynchronously, and the prepared listener
 * starts it. setPlaybackState funnels every state change: it mirrors the state into the playlist
 * and the bound cache service, starts or stops the once-a-second position ticker, takes audio
 * focus, broadcasts STATE_CHANGED and refreshes the notification. Commands arrive as intent
 * actions in onStartCommand, including those the notification's buttons send back here; screens
 * also call its methods through the binder.
 */
package net.mivorio.dev459376.app636516;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of the playlist a screen hands over: an episode's cached file when the cache holds
 * one, a bundled asset from the playlist's folder, a local file, else the stream. It tells the
 * screens of its state by broadcasts and shows what plays in a notification with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum AudioFocus {
        NoFocus, Focused
    }

    private static final String PACKAGE = "net.mivorio.dev459376.app636516";
    /**
     * Extras read by startPlayback; the track index is also put on the TRACK_CHANGED broadcast.
     */
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PACKAGE + ".extra.SEEK_TO";
    private static final String CHANNEL = "playback";
    private static final int POSITION_INTERVAL_MS = 1000;

    int playerType;
    /**
     * -1 means no playlist track is selected, as after playUrl; getCurrentItem then falls back to
     * the playlist's current item.
     */
    int trackIndex = -1;
    PlaybackState state = PlaybackState.Stopped;
    PlaybackController controller = new PlayerController();
    AudioFocus audioFocus = AudioFocus.NoFocus;
    FocusRequester focusRequester;

    private Playlist playlist;
    private boolean active;
    private MediaPlayer player;
    /**
     * True only from the prepared callback until release. It guards every player call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Kept so the error message can name the source when the track has no title.
     */
    private String source;
    /**
     * A seek asked for before preparing finishes; -1 means none, and 0 is also not applied because
     * a new player starts at 0 anyway.
     */
    private int pendingSeek = -1;
    private String notificationText = "";
    /**
     * Null until the bind in onCreate connects and after a disconnect, so every use checks for
     * null.
     */
    private AudioCacheService cache;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself each second even when not prepared. setPlaybackState
            // removes it on every change and posts it again only for Playing.
            if (prepared) {
                int position = player.getCurrentPosition();
                sendPosition(position);
                onProgress(getTrackTitle(), position);
            }
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Expects the cache service's binder to be a ServiceBinder like the one onBind returns
            // here, holding a reference to the service.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Asks for audio focus, and pauses when another app takes it. */
    final class FocusRequester implements AudioManager.OnAudioFocusChangeListener {

        boolean requestFocus(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            audioFocus = AudioFocus.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus-loss codes are negative and gains positive. A gain is ignored, so playback
            // does not resume on its own when focus returns, and pause(false) leaves the listener
            // registered.
            if (focusChange < 0) {
                audioFocus = AudioFocus.NoFocus;
                pause(false);
            }
        }
    }

    /** Seeks where the media allows it: not in a live stream, nor before the player is prepared. */
    private final class PlayerController implements PlaybackController {
        @Override
        public boolean hasCapability(Capability capability) {
            // Every capability gets the same answer, whatever the argument.
            return prepared && !getCurrentItem().isLiveStream();
        }

        @Override
        public void seekTo(int ms) {
            AudioService.this.seekTo(ms);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        playerType = getFallbackType();
        focusRequester = new FocusRequester();
        // Notification channels exist only from Android O, where a notification needs one to be
        // shown; the low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // The connection completes asynchronously, so the first play can run before cache is set
        // and will then skip the cached file.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released and the ticker removed before unbinding, so nothing touches the
        // player or the cache afterwards.
        release();
        handler.removeCallbacks(positionTicker);
        unbindService(cacheConnection);
        focusRequester.abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action is ignored; START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after a kill.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                move(1);
            } else if (getPreviousAction().equals(action)) {
                move(-1);
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    // ---- what the screens call

    public void setPlaylist(Playlist playlist) {
        // When the incoming playlist matches the held one, as Playlist.matches decides, it takes
        // over the service's state so screens see it as playing or paused.
        if (playlist != null && playlist.matches(this.playlist))
            playlist.state = state;
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The item at the track index, else the playlist's current item; never null. */
    public AudioItem getCurrentItem() {
        AudioItem item = null;
        if (playlist != null)
            item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : playlist.getCurrentItem();
        return item != null ? item : AudioItem.empty();
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether the service goes on to the next track by itself when one ends. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public boolean isLocalPlayback() {
        return hasTrack() && !streaming;
    }

    /** Position in ms, -1 when nothing is prepared. */
    public int getPosition() {
        // -1 keeps callers from reading a player that is not prepared or is already released.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The position is broadcast at once, so screens update without waiting for the next
            // tick.
            player.seekTo(ms);
            sendPosition(ms);
        } else {
            pendingSeek = ms;
        }
    }

    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item.title != null ? item.title : "";
    }

    public String getNowPlayingText() {
        return hasTrack() ? getTrackTitle() : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    public String getNextAction() {
        return PACKAGE + ".audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PACKAGE + ".audio.action.PREVIOUS";
    }

    /** Skipping a podcast track moves to the next one. */
    public String getSkipAction() {
        return getNextAction();
    }

    public String getRewindAction() {
        return PACKAGE + ".audio.action.REWIND";
    }

    // ---- what a player service of another kind changes

    int getServiceType() {
        return 2;
    }

    int getFallbackType() {
        return 2;
    }

    protected void onTrackChanged(String title) {
        setNotificationText(title);
    }

    protected void onProgress(String title, long progress) {
        // The long is cast to int for formatting, which holds for positions under about 24 days.
        setNotificationText(title + " (" + TimeFormatter.formatMillis((int) progress) + ")");
        updateNotification();
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayCompleted() {
    }

    // ---- playing

    /**
     * Plays the intent's TRACK_INDEX of the playlist (else its current item) from SEEK_TO. The track
     * that is paused resumes; the one that plays goes on.
     */
    void startPlayback(Intent intent) {
        // A missing PLAYER_TYPE keeps the previous type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // An out-of-range index falls back to the first track: with three tracks, TRACK_INDEX 5
        // plays index 0.
        if (!playlist.isValidIndex(index))
            index = 0;
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // For the track already loaded and not stopped, the service seeks and resumes instead of
        // reopening. While Preparing, the seek is stored in pendingSeek.
        if (index == trackIndex && hasTrack() && state != PlaybackState.Stopped) {
            if (seekTo >= 0)
                seekTo(seekTo);
            if (state == PlaybackState.Paused)
                setPlaybackState(PlaybackState.Playing);
        } else {
            play(index, seekTo);
        }
    }

    private void play(int index, int seekTo) {
        // This runs before trackIndex changes, because keepCacheState reads the current item
        // through trackIndex and so marks the old track.
        if (hasTrack())
            keepCacheState(CacheItem.CacheState.STOPPED);
        trackIndex = index;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        sendBroadcast(changed);
        onTrackChanged(getTrackTitle());
        // The cached file is used only when the cache is bound, reports the uri cached, and gives
        // a non-empty path to a file that exists; otherwise the item's own source is used.
        String cached = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
        if (cached.length() > 0 && new File(cached).exists()) {
            open(cached, false, seekTo);
        } else if (item.isAsset()) {
            // For example, folder ep and uri a.mp3 become asset:ep/a.mp3; open later strips the
            // six-character prefix.
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri : item.uri;
            open("asset:" + path, false, seekTo);
        } else {
            // Every kind except a local file is opened as streaming.
            open(item.uri, !item.isLocalFile(), seekTo);
        }
    }

    /** Prepares a player for a path, a uri or an "asset:" path, to start once prepared. */
    private void open(String path, boolean stream, int seekTo) {
        // Releasing first keeps a single player alive and resets prepared before the new source
        // loads.
        release();
        source = path;
        streaming = stream;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Kept apart from onPrepared, which a player service of another kind replaces.
                prepared = true;
                if (pendingSeek > 0)
                    mediaPlayer.seekTo(pendingSeek);
                pendingSeek = -1;
                AudioService.this.onPrepared(mediaPlayer);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (path.startsWith("asset:")) {
                AssetFileDescriptor file = getAssets().openFd(path.substring(6));
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The descriptor can be closed once setDataSource returns.
                file.close();
            } else {
                player.setDataSource(path);
            }
            // Preparing is set before prepareAsync, and setPlaybackState leaves the cache state
            // alone for Preparing.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
            sendNowPlayingText();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Moving to Playing starts the player inside setPlaybackState, because prepared is already
        // true by now.
        setPlaybackState(PlaybackState.Playing);
        onPlayStarted();
        updateNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlayCompleted();
        // When not active a finished track stops. ONE_TRACK replays the same index from 0, and
        // otherwise move may wrap or stop.
        if (!active)
            stop();
        else if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
            play(trackIndex, 0);
        else
            move(1);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before release, and the message falls back to the source when the
        // title is empty.
        String title = getTrackTitle();
        release();
        setPlaybackState(PlaybackState.Stopped);
        sendError(getString(R.string.unable_to_play, title.length() > 0 ? title : source));
        stopForeground(true);
    }

    /**
     * Plays the next or the previous track; with all tracks repeating it wraps around, otherwise
     * playing stops past either end.
     */
    private void move(int step) {
        if (playlist == null || playlist.size() == 0)
            return;
        // After playUrl trackIndex is -1, so the step counts from the playlist's current index.
        // With three tracks and ALL_TRACKS, 2+1 wraps to 0 and 0-1 wraps to 2.
        int index = (trackIndex >= 0 ? trackIndex : playlist.getCurrentIndex()) + step;
        if (!playlist.isValidIndex(index)) {
            if (playlist.repeatMode != Playlist.RepeatMode.ALL_TRACKS) {
                stop();
                return;
            }
            index = index < 0 ? playlist.size() - 1 : 0;
        }
        play(index, 0);
    }

    void setPlaybackState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.state = newState;
        // Paused maps to PAUSED and Stopped to STOPPED; Playing maps to STREAMING or PLAYING by
        // source. Preparing leaves the cache entry as it was.
        if (newState != PlaybackState.Preparing)
            keepCacheState(newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
                    : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
                    : isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        // Removing before posting keeps at most one ticker queued.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            requestAudioFocus();
            // While still preparing the player is not started here; onPrepared comes back through
            // this method once prepared is true.
            if (prepared && !player.isPlaying())
                player.start();
            handler.post(positionTicker);
        }
        Intent changed = broadcast("STATE_CHANGED");
        changed.putExtra(PACKAGE + ".extra.STATE", newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        changed.putExtra(PACKAGE + ".extra.CURRENT_ITEM", getCurrentItem());
        sendBroadcast(changed);
        updateNotification();
    }

    /** Sets the current item's state in the cache, where the screens read it, as the lists' cache sync does. */
    private void keepCacheState(CacheItem.CacheState cacheState) {
        String uri = getCurrentItem().uri;
        if (cache != null && uri.length() > 0)
            cache.setStatus(uri, cacheState);
    }

    /** Takes the audio focus for playing, when it isn't held yet. */
    void requestAudioFocus() {
        // Focus is requested at most once until it is abandoned. setPlaybackState starts the
        // player whether or not the request was granted.
        if (audioFocus != AudioFocus.Focused && focusRequester != null
                && focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void pause(boolean abandonFocus) {
        // Pausing does nothing unless a prepared track is playing, but the focus flag is still
        // honoured.
        if (prepared && state == PlaybackState.Playing) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlayPaused();
        }
        if (abandonFocus)
            focusRequester.abandonFocus();
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused)
            setPlaybackState(PlaybackState.Playing);
    }

    void stop() {
        // Releasing first clears prepared, so the Stopped change cannot start the player.
        // updateNotification then finds no track and leaves the notification to stopForeground to
        // remove.
        release();
        setPlaybackState(PlaybackState.Stopped);
        onPlayStopped();
        focusRequester.abandonFocus();
        stopForeground(true);
        sendNowPlayingText();
    }

    void skip() {
        move(1);
    }

    /** Restarts the track from its beginning. */
    void rewind() {
        // Ignored until prepared; otherwise it seeks to 0 and resumes if paused.
        if (prepared) {
            seekTo(0);
            if (state != PlaybackState.Playing)
                setPlaybackState(PlaybackState.Playing);
        }
    }

    /** Plays the intent's data uri by itself, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // With trackIndex at -1, titles and cache state come from the playlist's current item,
            // not from this url.
            trackIndex = -1;
            open(url, url.startsWith("http"), -1);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so getPosition and getDuration return
        // -1.
        prepared = false;
    }

    // ---- telling the screens

    private Intent broadcast(String name) {
        // Actions read PACKAGE.broadcast.NAME, with the default category added for receivers that
        // filter on it.
        Intent intent = new Intent(PACKAGE + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendPosition(int position) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(PACKAGE + ".extra.FILE", getCurrentItem().uri);
        intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows what plays, with buttons to play or pause, skip and stop, while a track is loaded. */
    void updateNotification() {
        if (!hasTrack())
            return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean playing = state == PlaybackState.Playing;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play),
                        action(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_skip),
                        action(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop),
                        action(getStopAction()))
                .build();
        // The service is foreground only while playing. Otherwise it leaves foreground but keeps
        // the notification, posted under the same id and not ongoing, so it can be dismissed.
        if (playing) {
            startForeground(getServiceType(), notification);
        } else {
            stopForeground(false);
            manager.notify(getServiceType(), notification);
        }
    }

    private PendingIntent action(String action) {
        // The action's hash code is the request code, so each action gets its own PendingIntent
        // instead of replacing another. The explicit class sends it back to this service, or to a
        // subclass of it.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
