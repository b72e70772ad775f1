/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds an audio playback service and an audio cache service
 * and registers three broadcast receivers; onStop saves the cache to a file, unbinds and
 * unregisters them. While a binding has not connected, commands go out as service intents instead
 * of direct calls. trackIndex picks the episode on screen. showTrack, syncPlayerUi and the
 * receivers keep the seek bar, time labels, status text, play/pause buttons and menu items in step
 * with what the services report. The cache also stores a playback position for each URL, which is
 * restored when an episode is shown again.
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

/**
 * Play intents, playlist handoffs and the state filter in AudioServiceReceiver all use player type
 * 2. A STATE_CHANGED broadcast with any other player type is not treated as being about this
 * screen, and its seek bar and buttons fall back to idle.
 */
public class Podcast25033_Episode extends MivorioActivity {
	/**
	 * Static, so it is shared by all instances. Download and cancel entries in both menus are
	 * offered only while it is true.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Static helper shared by all instances and queried only by isParentReachable.
	 */
	private static NavigationHelper parentNavigator = new NavigationHelper();
	/**
	 * The binding flag is set as soon as bindService is called and the bound flag once
	 * onServiceConnected gets a service. onStop unbinds only when the binding flag is set, so that
	 * flag records whether an unbind is owed.
	 */
	private boolean audioServiceBinding, audioServiceBound;
	/**
	 * Null until onServiceConnected and null again after onStop or onServiceDisconnected, so calls
	 * on it are guarded by null checks.
	 */
	private AudioService audioService;
	/**
	 * The receiver fields stay null while unregistered. onStart registers a receiver only when its
	 * field is null, and onStop clears the field after unregistering, so each receiver is
	 * registered at most once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean audioCacheBinding, audioCacheBound;
	/**
	 * Null until the cache connection delivers a service. Until then, cache commands are sent as
	 * intents to AudioCacheService.
	 */
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Index of the episode on screen, where -1 means none. Only showTrack assigns it, and only
	 * when the playlist has an item at that index. It is saved under the "Track" key.
	 */
	private int trackIndex = -1;
	private boolean showShareAction = true;
	/**
	 * Replaced in onStart by the default from PodcastPreferences. It decides whether the play
	 * button streams or downloads an uncached remote episode.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Looked up once through AppUtils in onCreate, and only while it still holds -1.
	 */
	int		podcastId = -1;
	private TextView currentTimeText, totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private View buttonsView;
	private ImageButton playButton, pauseButton;
	private Playlist playlist;
	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Posts the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why the update
	 * helpers check each one before use.
	 */
	private MenuItem	goToCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

	private int toolbarColor;
	/**
	 * Default tint for the icons and text, replaced by applyToolbarColor when a swatch or theme
	 * color is found.
	 */
	private int iconColor = 0xdfffffff;

	private SeekBar		seekBar;
	/**
	 * Looks the view up lazily. onStop nulls the field, so the next call finds it again. Callers
	 * that test getSeekBar() and then use the seekBar field rely on this call having assigned the
	 * field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	//region "onCreate"
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast25033_activity_title);

		// Play, pause and the button container are all registered for the context menu, so a long
		// press on any of them opens the play and download menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		// Only looked up while it still holds -1, so the lookup runs at most once per instance.
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this, "net.mivorio.dev459376.app636516.Podcast25033");
		}

		// Reads back the index written by onSaveInstanceState under the same "Track" key, so a
		// recreated screen returns to the same episode.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		// The launch intent supplies the index only when a playlist is present and no index was
		// restored, so a saved index takes precedence over the intent extra.
		if ((playlist != null) && (trackIndex == -1)) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25033_PlaylistManager.getPlaylist();
				showTrack(trackIndex);
			}
		}

		// Loads a banner into the bottom layout of the screen.
		final LinearLayout bottomAdView = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bottomAdView);

		// While this screen is in the foreground, the hardware volume keys adjust the music
		// stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no swatch color yet, so the theme fallback in applyToolbarColor is used.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTitleColor) {
		if (swatchBgColor != -1) {
			toolbarColor = swatchBgColor;

			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			final LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTitleColor);
	}

	/**
	 * -1 is the "no color" sentinel. If the theme attribute also resolves to 0, iconColor keeps
	 * its previous value: the default, or the last color applied. SRC_IN keeps each icon's shape
	 * and paints it entirely in iconColor.
	 */
	private void applyToolbarColor(final int themeFallbackColor) {
		// Resolve icon/text color: use the given color if set, otherwise the toolbar theme color
		if (themeFallbackColor != -1) {
			iconColor = themeFallbackColor;
		} else {
			final int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarThemeAttr));
			}
		}

		// Play/pause icon tint
		final ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		// Text colors
		final TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(iconColor);

		final TextView statusView = findViewById(R.id.status_text);
		if (statusView != null) statusView.setTextColor(iconColor);

		final TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(iconColor);

		final TextView trackView = findViewById(R.id.track_text);
		if (trackView != null) trackView.setTextColor(iconColor);

		final TextView dateView = findViewById(R.id.date_text);
		if (dateView != null) dateView.setTextColor(iconColor);
	}

	@Override
	protected void setContentView() {
		// Layout that holds every view id looked up in this class.
		setContentView(R.layout.audio_episode_main);
	}
	//endregion

	private void startAndBindService(final Intent serviceIntent) {
		startService(serviceIntent);
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerUi();
		}
	}

	/**
	 * Plays with the preferred mode held in playbackMode. The stream-only choice comes from
	 * context menu id 14.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View view) {
			playEpisode(playbackMode);
		}
	}

	/**
	 * Adds an entry only when its id is absent, so the menu never holds duplicate entries. Ids 11
	 * to 19 are the local ids handled by onContextItemSelected.
	 */
	private static void addMenuItemIfMissing(final ContextMenu menu, final int id, final int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	/**
	 * Beyond the header, nothing is added unless the cache is bound and a playlist exists. The
	 * menu then takes one of two shapes: play, pause and stop when the episode can be played right
	 * away, or download, cancel, stream, pause and stop when it is remote and not cached. Rewind
	 * and delete can be added in both shapes.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((audioCache != null) && (playlist != null))
			{
				final AudioItem item = playlist.getItem(trackIndex);
				// The first branch covers three cases: the playlist has no item at trackIndex, the
				// item is not remote, or its URL is already cached. For example, a remote episode
				// with no cached copy takes the else branch.
				if ((item == null) || !(item.isRemote()) || audioCache.isCached(getCurrentUrl()))
				{
					if (audioService != null)
					{
						// Play is offered unless this track is playing, pause only while it plays,
						// and stop while it plays or is paused.
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrack() && audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
						}
					}
				} else {
					// canDownload excludes URLs that are queued, downloading, downloaded or
					// playing, so both download entries disappear once a download starts.
					if (downloadEnabled && canDownload(getCurrentUrl()))
					{
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUrl())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered only when the cache is bound and the URL is in none of the
					// states where audio is already coming in or has arrived: streaming,
					// downloading, downloaded, playing or paused.
					final String url = getCurrentUrl();
					boolean showStream = false;
					final AudioCacheService cacheLocal = audioCache;
					if (cacheLocal != null)
					{
						final CacheItem.CacheState state = cacheLocal.getStatus(url);
						showStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
								&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)
								&& (state != CacheItem.CacheState.PAUSED);
					}
					if (showStream) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				// This reads the seekBar field rather than the getter. After onStop has cleared
				// the field, rewind is left out until the seek bar is looked up again.
				if ((seekBar != null) && (seekBar.getProgress() > 0)) {
					addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the URL has a cached copy.
				if (audioCache.isCached(getCurrentUrl())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}


	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Ids match those added in onCreateContextMenu. Unknown ids go to the base class.
		switch (item.getItemId())
		{
			case 11:
				if (audioCache != null)
				{
					// The third argument matches the AUTOPLAY extra in the fallback intent below:
					// true here, so AudioCacheServiceReceiver starts playback when the DOWNLOADED
					// broadcast arrives.
					audioCache.download(getCurrentUrl(), false, true);
				}
				else
				{
					// With the cache unbound, the same request is sent as a DOWNLOAD intent
					// carrying the URL and the AUTOPLAY flag.
					final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
					startService(serviceIntent);
				}
				return true;
			// Same as id 11, with AUTOPLAY false, so the finished download only marks the item
			// DOWNLOADED.
			case 12:
				if (audioCache != null)
				{
					audioCache.download(getCurrentUrl(), false, false);
				}
				else
				{
					final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			case 13:
				// Cancel has no intent fallback, so it does nothing while the cache is unbound.
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentUrl());
				}
				return true;
			case 14:
				// Streams even when the preferred mode is download.
				playEpisode(PlayMode.STREAM);
				return true;
			case 15:
				playEpisode(playbackMode);
				return true;
			case 16:
				// Pauses only when the service is on this playlist at the shown index.
				if (isCurrentTrack())
				{
					pausePlayback();
				}
				return true;
			case 17:
				// Stop is sent whenever the service holds this playlist, even if it is on another
				// episode than the one shown.
				if (isPlaylistPlaying())
				{
					final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			case 18: // Rewind
				if (isPlaylistPlaying())
				{
					// Seeks the service to zero and clears the stored progress of the playlist's
					// current item, which is the one playing. The seek bar on screen is reset only
					// when that item is also the shown episode.
					audioService.seekTo(0);
					final AudioCacheService cacheLocal = audioCache;
					if ((cacheLocal != null) && (playlist != null))
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheLocal.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				// Deletes the cached copy, directly or by DELETE intent. The DELETED broadcast
				// then updates the status.
				if (audioCache != null) {
					audioCache.delete(getCurrentUrl());
				} else {
					final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Keeps references to four items so that updateGotoItem and updateDownloadItems can toggle
		// them later without inflating the menu again.
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// While showShareAction is set, share always sits on the toolbar with its own icon.
		// Otherwise the item is removed.
		if (showShareAction)
		{
			// Find the menu item that will handle the Share action
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result starts false, and each handled id sets it to true. Unknown ids take the base
		// class result.
		boolean result = false;
		switch(item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;
			case R.id.share:
			{
				// Builds "title (artist, album, date) uri", where the parts in brackets appear
				// only when non-empty and the date only when DateParser can read it. For example,
				// title "Ep 5" with artist "Ann" and no album or date gives "Ep 5 (Ann) " followed
				// by the URI. Without a playlist, the screen title is shared instead.
				String textToShare = "";
				final String title = getTitle().toString();
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String trackTitle = audioItem.title;
						final String artist = audioItem.artist;
						final String album = audioItem.album;
						final String dateUnparsed = audioItem.date;
						final boolean hasArtist = ((artist != null) && (artist.length() > 0));
						final boolean hasAlbum = ((album != null) && (album.length() > 0));
						final boolean hasDate = ((dateUnparsed != null) && (dateUnparsed.length() > 0));
						if (hasArtist || hasAlbum || hasDate)
						{
							trackTitle += " (";
							if (hasArtist)
							{
								trackTitle += artist;
								if (hasAlbum)
								{
									trackTitle += ", " + album;
								}
								if (hasDate)
								{
									final Date parsedDate = DateParser.parse(dateUnparsed);
									if (parsedDate != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								trackTitle += album;
								if (hasDate)
								{
									final Date parsedDate = DateParser.parse(dateUnparsed);
									if (parsedDate != null)
									{
										trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								final Date parsedDate = DateParser.parse(dateUnparsed);
								if (parsedDate != null)
								{
									trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						textToShare = trackTitle + audioItem.uri;
					}
				}
				else {
					textToShare = title;
				}
				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The built text goes into the listening_to string resource and is sent as a
				// plain-text ACTION_SEND intent.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
				startActivity(sendIntent);
				result = true;
				break;
			}
			case R.id.stop:
				// Same rule as context menu id 17: stop is sent whenever the service holds this
				// playlist.
				if (isPlaylistPlaying())
				{
					final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				result = true;
				break;
			case R.id.download:
				// Starts a download without autoplay, the same as context menu id 12.
				if (audioCache != null)
				{
					audioCache.download(getCurrentUrl(), false, false);
				}
				else
				{
					final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentUrl());
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				result = true;
				break;
			case R.id.cancel_download:
				// Like context menu id 13, this has no intent fallback.
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentUrl());
				}
				result = true;
				break;
			case R.id.goto_current_track:
				// The playlist's current index is where the service is, so this jumps the screen
				// to the playing episode. A toast reports when there is none, or when there is no
				// playlist.
				if (playlist != null) {
					final int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						showTrack(index);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				result = true;
				break;
			case R.id.rewind:
				// Same steps as context menu id 18: seek to zero, clear the stored progress, and
				// reset the seek bar only for the shown episode.
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);
					final AudioCacheService cacheLocal = audioCache;
					if ((cacheLocal != null) && (playlist != null))
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheLocal.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				result = true;
				break;
			case R.id.delete:
				// Same as context menu id 19.
				if (audioCache != null) {
					audioCache.delete(getCurrentUrl());
				} else {
					final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentUrl());
					startService(serviceIntent);
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// finish is called before the base handling of the back press.
		finish();
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public boolean onPrepareOptionsMenu (final Menu menu) {
		// Go-to-current is shown only when the service holds this playlist, the playlist has a
		// current index, and that index differs from the one shown.
		if (goToCurrentItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				final boolean showIt = playlist.matches(audioService.getPlaylist()) && ((playlist.getCurrentIndex() != -1) && ((playlist.getCurrentIndex() != trackIndex)));
				goToCurrentItem.setVisible(showIt);
			}
			else
			{
				goToCurrentItem.setVisible(false);
			}
		}

		// An item counts as downloadable only when it exists, is remote and is not cached.
		// Download and cancel also depend on the cache state, and delete only on whether a copy is
		// cached. Without the flag, the cache or a playlist, all three are hidden.
		if (downloadEnabled && (audioCache != null) && (playlist != null))
		{
			final String url = getCurrentUrl();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			final boolean isDownloadable = (currentItem != null) && currentItem.isRemote() && !audioCache.isCached(url);

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCache.isCached(getCurrentUrl()));
			}
		}
		else
		{
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared navigator whether a parent screen can be reached, passing this activity
		// and the "material" key.
		return parentNavigator.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from an array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist playlistCheck = Podcast25033_PlaylistManager.getPlaylist();
			if (playlistCheck != null) {
				playlist = playlistCheck;
			}
			final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Written after the base state so onCreate can restore the shown episode by index.
		savedInstanceState.putInt("Track", trackIndex);
	}

	//region "onStart" and "onStop"
	@Override
	protected void onStart() {
		super.onStart();

		// The playlist comes from the shared manager and is kept once set. A saved index wins over
		// the launch intent's index.
		if (playlist == null) {
			playlist = Podcast25033_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// Read on every start, so a preference change takes effect the next time the screen
		// becomes visible.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding)
		{
			// The flag is set before bindService so that onStop unbinds even if the connection has
			// not arrived yet.
			audioServiceBinding = true;
			final Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Tags the start request with this screen's player type.
			intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;
			final Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// State, text, position, track and error broadcasts from the player are all handled by
			// AudioServiceReceiver.
			final IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			// Download progress, cancel and error broadcasts from the file downloader. Each is
			// matched against the shown URL.
			final IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
			// Cache lifecycle broadcasts: download done, already cached, deleted, cancelled,
			// error, loaded, downloading and status changes.
			final IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
			filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
			filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
			filter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Does nothing while audioService is still null. The same sync runs again from
		// onServiceConnected once the binding is in place.
		syncPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Saves the cache to the same file that the cache connection loads, so stored positions
		// and states survive the unbind. With no binding, the save goes out as a SAVE_CACHE
		// intent.
		super.onStop();

		if (audioCache != null)
		{
			audioCache.saveCache("Podcast25033_cache.dat");
		}
		else
		{
			final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", "Podcast25033_cache.dat");
			startService(serviceIntent);
		}

		// Clearing both flags and the reference here means the next onStart binds again and gets a
		// fresh reference.
		if (audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}

		// All three receivers are unregistered and nulled, so onStart can register them again.
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next lookups find views again. setCurrentTime still caches
		// currentTimeText, which stopBlink uses.
		statusText = null;
		seekBar = null;
		// The blink stops with the time shown; onServiceConnected blinks it again for a paused
		// track.
		stopBlink();
	}
	//endregion

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Does nothing when the playlist lacks an item at the index. Otherwise it sets trackIndex,
	 * fills the texts, restores the cache status and stored position, sets the duration and menu
	 * items, and finally applies the service's live state when connected, which overrides the
	 * cached status.
	 */
	private void showTrack(final int index) {
		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				final String title = item.title;
				final String description = item.description;
				final String dateUnparsed = item.date;
				String formattedDate = "";
				// A parsed date is shown relative to now with minute resolution and abbreviations,
				// such as "4 minutes ago". An unparsable date is shown as stored.
				if ((dateUnparsed != null) && (dateUnparsed.length() > 0))
				{
					final Date parsedDate = DateParser.parse(dateUnparsed);
					final Date currentDate = new Date();
					if (parsedDate != null)
					{
						// Relative text such as "4 minutes ago"
						formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						formattedDate = dateUnparsed;
					}
				}

				final TextView titleText = findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}

				final TextView trackText = findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// Passes the 1-based position and the playlist size. For example, index 2 in a
					// playlist of 10 passes 3 and 10.
					final String indexText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(indexText);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				final TextView dateText = findViewById(R.id.date_text);
				if ((formattedDate != null) && (formattedDate.length() > 0))
				{
					if (dateText != null) {
						dateText.setText(formattedDate);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				final TextView descriptionText = findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A missing description shows the no_description string, so the field is never
					// left with the previous episode's text.
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				final TextView artistHeading = findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = findViewById(R.id.artist_text);
				final String artistUnparsed = "";
				if (artistUnparsed.length() > 0)
				{
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistUnparsed);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final String url = item.uri;
				// The stored status and position come first, so a stopped or unbound player still
				// shows where the episode was left.
				updateCacheStatus(url);
				updateCachedProgress(url);
				// The duration is in seconds and the seek bar works in milliseconds, so 90 seconds
				// gives a maximum of 90000. A duration of 0 or less leaves the total time and the
				// maximum as they were.
				if (item.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Both helpers invalidate the options menu only when a visibility actually
				// changes.
				updateGotoItem();
				updateDownloadItems();

				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					final AudioService.PlaybackState playbackState = audioService.getState();
					// Same branching as STATE_CHANGED in AudioServiceReceiver. Playing prefers a
					// known cache state over PLAYING. Paused blinks the time. Stopped resets the
					// seek bar. Preparing shows "buffering" only for a remote episode that has no
					// cached copy.
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						syncPlayerUi();
						stopBlink();
						setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
					}
					else
					{
						if (playbackState == AudioService.PlaybackState.Paused)
						{
							startBlink();
							setStatusState(CacheItem.CacheState.PAUSED);
						}
						else
						{
							if (playbackState == AudioService.PlaybackState.Stopped)
							{
								resetSeekBar();
								stopBlink();
								setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
							} else {
								if (playbackState == AudioService.PlaybackState.Preparing) {
									stopBlink();
									if (playlist != null) {
										final AudioItem audioItem = playlist.getItem(trackIndex);
										if ((audioItem != null) && audioItem.isRemote() && ((audioCache == null) || !audioCache.isCached(audioItem.uri))) {
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Lazy lookup, kept after the first find. startBlink and stopBlink use the same field.
	 */
	private void setCurrentTime(final String text)
	{
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(final String text)
	{
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void setStatusMessage(final String text)
	{
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	/**
	 * STOPPED and READY clear the text. Every other state shows its own label.
	 */
	private void setStatusState(final CacheItem.CacheState state)
	{
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY))
			{
				statusText.setText(state.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * Stopping restores visibility, so the label never stays hidden by the last tick.
	 */
	private void stopBlink() {
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs currentTimeText to have been found already, which happens in setCurrentTime. Before
	 * that, the call does nothing.
	 */
	private void startBlink() {
		if((blinkTask != null) && (currentTimeText != null)) {
			blinkTask.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows position zero and "0:00". It is used when playback stops or when a state change is
	 * about another track.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True when the service holds this playlist at the shown index, whether or not audio is
	 * playing. Callers test isPlaying separately.
	 */
	private boolean isCurrentTrack()
	{
		return
			(audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
	}

	/**
	 * True whenever the service holds a playlist matching this one, whatever its index and whether
	 * or not audio is running.
	 */
	private boolean isPlaylistPlaying()
	{
		return
			(audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * An empty or null name never matches, so an empty URL from getCurrentUrl never counts as the
	 * current file.
	 */
	private boolean isCurrentFile(final String filename) {
		return ((filename != null) && (filename.length() > 0) && filename.equals(getCurrentUrl()));
	}

	/**
	 * With no playlist or no item at trackIndex this returns an empty string, which isCurrentFile
	 * treats as no match.
	 */
	private String getCurrentUrl() {
		final AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.uri : "";
	}

	/**
	 * False while the cache is unbound, which hides cancel actions until it connects.
	 */
	private boolean isQueuedOrDownloading(final String url)
	{
		boolean result = false;
		if (audioCache != null)
		{
			final CacheItem.CacheState state = audioCache.getStatus(url);
			result = (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
	}

	/**
	 * False while the cache is unbound. Otherwise it is true for every state except queued,
	 * downloading, downloaded and playing, so a streaming or paused URL can still be downloaded.
	 */
	private boolean canDownload(final String url)
	{
		boolean result = false;
		final AudioCacheService cacheLocal = audioCache;
		if (cacheLocal != null)
		{
			final CacheItem.CacheState state = cacheLocal.getStatus(url);
			result = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
					&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
		}
		return result;
	}

	private void updateGotoItem() {
		if (goToCurrentItem != null)
		{
			final boolean visible = goToCurrentItem.isVisible();
			// The playlist null case never applies here, because isPlaylistPlaying already
			// requires a playlist. Visible means the service holds this playlist at an index other
			// than the shown one.
			final boolean shouldBeVisible = (audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
			// Changes the item and rebuilds the menu only on a real change, so frequent calls from
			// showTrack and broadcasts stay cheap.
			if (visible != shouldBeVisible)
			{
				goToCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadItems()
	{
		// Same visibility rules as onPrepareOptionsMenu, without the downloadEnabled check. Each
		// item's old visibility is compared, and the menu is invalidated once if any of them
		// changed.
		if ((audioCache != null) && (playlist != null))
		{
			boolean onUpdateOptionsMenu = false;
			final String url = getCurrentUrl();
			final AudioItem currentItem = playlist.getItem(trackIndex);
			final boolean isDownloadable = (currentItem != null) && currentItem.isRemote() && !audioCache.isCached(url);

			if (downloadItem != null)
			{
				final boolean wasDownloadItemVisible = downloadItem.isVisible();
				final boolean showDownload = isDownloadable && canDownload(url);
				if (wasDownloadItemVisible != showDownload) {
					downloadItem.setVisible(showDownload);
					onUpdateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				final boolean wasCancelVisible = cancelDownloadItem.isVisible();
				final boolean showCancelDownload = isDownloadable && isQueuedOrDownloading(url);
				if (wasCancelVisible != showCancelDownload)
				{
					cancelDownloadItem.setVisible(showCancelDownload);
					onUpdateOptionsMenu = true;
				}
			}
			if (deleteItem != null)
			{
				final boolean wasDeleteVisible = deleteItem.isVisible();
				final boolean showDelete = audioCache.isCached(getCurrentUrl());
				if (wasDeleteVisible != showDelete)
				{
					deleteItem.setVisible(showDelete);
					onUpdateOptionsMenu = true;
				}
			}
			if (onUpdateOptionsMenu)
			{
				supportInvalidateOptionsMenu();
			}
		} else {
			// Without the cache or a playlist, all three items are hidden, again with a rebuild
			// only when something was visible.
			boolean onUpdateOptionsMenu = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					onUpdateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					onUpdateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					onUpdateOptionsMenu = true;
				}
			}
			if (onUpdateOptionsMenu) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	private int getSeekProgress() {
		// Milliseconds from the seek bar, or 0 when it cannot be found. playEpisode uses this
		// value as the start position.
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	private void updateCacheStatus(final String url) {
		// No change without the cache. Otherwise the cached state drives the status text.
		final AudioCacheService cacheLocal = audioCache;
		if (cacheLocal != null)
		{
			final CacheItem.CacheState state = cacheLocal.getStatus(url);
			setStatusState(state);
		}
	}

	private void updateCachedProgress(final String url) {
		final AudioCacheService cacheLocal = audioCache;
		if (cacheLocal != null)
		{
			final int progressPosition = cacheLocal.getProgress(url);
			// Only a positive stored position is applied, so a 0 leaves the seek bar and label as
			// they were.
			if ((progressPosition > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(progressPosition);
				setCurrentTime(TimeFormatter.formatMillis(progressPosition));
			}
		}
	}

	/**
	 * Looks the seek bar up again and does nothing until both it and the service exist. If the
	 * service is prepared on this exact track, the live position and duration are shown. Otherwise
	 * the stored position is shown. In both cases the drag listener and the buttons are refreshed.
	 */
	private void syncPlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			final boolean samePlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
			final boolean sameTrackIndex = (audioService.trackIndex == trackIndex);
			final boolean isCurrentTrack = samePlaylist && sameTrackIndex;
			// isPrepared together with a matching playlist and index means the service's duration
			// and position belong to the shown episode.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				// The service duration is in milliseconds, unlike the item duration in seconds
				// used by showTrack.
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// refresh progress once per second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentAudioItem = null;
				if (playlist != null)
				{
					currentAudioItem = playlist.getItem(trackIndex);
				}
				final AudioCacheService cacheLocal = audioCache;
				if ((cacheLocal != null) && (currentAudioItem != null))
				{
					final int progressPosition = cacheLocal.getProgress(currentAudioItem.uri);
					if (progressPosition > 0) {
						seekBar.setProgress(progressPosition);
						setCurrentTime(TimeFormatter.formatMillis(progressPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// Set on every sync, which replaces the previous listener instead of adding another.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
					// Left blank
				}

				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
					// Left blank
				}

				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only drags by the user act. The service seeks only when it is on this track,
					// but the label and the stored progress always follow. A drag on an episode
					// that is not playing therefore sets where playEpisode will start it.
					if (fromUser && (audioService != null))
					{
						final boolean samePlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
						final boolean sameTrackIndex = (audioService.trackIndex == trackIndex);
						final boolean isCurrentTrack = samePlaylist && sameTrackIndex;
						if (isCurrentTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCache != null)
						{
							audioCache.setProgress(getCurrentUrl(), progress);
						}
					}
				}
			});
			// The pause button shows only when this exact track is playing. Otherwise the play
			// button shows.
			final boolean ready = !audioService.isPlaying() || !isCurrentTrack;
			updatePlayPauseButtons(!ready);
		}
	}

	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The container's click follows the visible button: it pauses while playing and plays
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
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
	 * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
	 * intent is sent, so the stored state is already right when the state broadcast arrives.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			final boolean sameTrackIndex = (audioService.trackIndex == trackIndex);
			final boolean isCurrentTrack = samePlaylist && sameTrackIndex;
			if (isCurrentTrack)
			{
				final AudioCacheService cacheLocal = audioCache;
				if (cacheLocal != null)
				{
					cacheLocal.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
				}
				final Intent serviceIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * On each tick it shows or hides the current-time label and flips blinkVisible. It does
	 * nothing until currentTimeText has been looked up.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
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

	/**
	 * Re-posts itself every 1000 ms while the service plays and stops once it pauses or stops. The
	 * seek bar moves only when the service is on this track, and the loop ends when the seek bar
	 * field has been cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null)) {
				if (audioService.isPlaying() || audioService.isPaused())
				{
					final boolean samePlaylist = (playlist != null) && playlist.matches(audioService.getPlaylist());
					final boolean sameTrackIndex = (audioService.trackIndex == trackIndex);
					final boolean isCurrentTrack = samePlaylist && sameTrackIndex;
					if (isCurrentTrack)
					{
						final int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatMillis(seekPosition));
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
		}
	};

	/**
	 * Pauses only if the service is on the shown track, through pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(final View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Needs a valid index. Local files and assets always play from the seek bar position. Remote
	 * non-live items play when cached, stream when the mode is STREAM, and otherwise start a
	 * download with autoplay, so playback begins from the DOWNLOADED broadcast. Live-stream items
	 * match neither branch here.
	 */
	private final void playEpisode(final PlayMode playMode)
	{
		if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
		{
			if (audioService != null)
			{
				// Hands over this playlist and player type before the PLAY intent, so the index in
				// the intent refers to this playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				audioService.setActive(true);
			}
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				if (currentItem.isLocalFile() || currentItem.isAsset())
				{
					final Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
					// The start position is the seek bar value in milliseconds. It is also stored
					// as the URL's progress, so the cache and the player agree.
					final int seekToPosition = getSeekProgress();
					intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekToPosition);
					if (audioCache != null)
					{
						audioCache.setProgress(currentItem.uri, seekToPosition);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
				}
				else
				{
					if (!currentItem.isLiveStream() && currentItem.isRemote())
					{
						if (audioCache != null)
						{
							if (audioCache.isCached(currentItem.uri))
							{
								final Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
								final int seekToPosition = getSeekProgress();
								intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekToPosition);
								audioCache.setProgress(currentItem.uri, seekToPosition);
								// If the service is already streaming this same file, the status
								// says STREAMING even though a cached copy exists.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
									setStatusState(CacheItem.CacheState.STREAMING);
								} else {
									setStatusState(CacheItem.CacheState.PLAYING);
								}
								startAndBindService(intent);
							}
							else
							{
								if (playMode == PlayMode.STREAM)
								{
									final Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
									final int seekToPosition = getSeekProgress();
									intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekToPosition);
									audioCache.setProgress(currentItem.uri, seekToPosition);
									// If the service already plays this file from local storage,
									// PLAYING is shown instead of STREAMING.
									if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
										setStatusState(CacheItem.CacheState.PLAYING);
									} else {
										setStatusState(CacheItem.CacheState.STREAMING);
									}
									startAndBindService(intent);
								}
								else
								{
									// Nothing happens when the URL is already queued, downloading,
									// downloaded or playing. An empty URL, missing storage or a
									// refused download stops here, the last two with a toast.
									if (canDownload(currentItem.uri))
									{
										final String fileToDownload = currentItem.uri;
										if ((fileToDownload != null) && (fileToDownload.length() > 0)) {
											if (CacheSettings.isStorageAvailable()) {
												// Stores the current seek position for the URL
												// before the download begins.
												audioCache.setProgress(currentItem.uri, getSeekProgress());
												final boolean started = audioCache.download(fileToDownload, false, true);
												if(!started) {
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						}
						else
						{
							// A remote episode without a bound cache cannot be played or
							// downloaded from here.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles playlists on connect. If the service holds a matching playlist, its instance is
	 * adopted. If the service is idle or holds nothing, this screen's playlist is pushed. A busy
	 * service keeps its own. With no local playlist, the service's playlist is adopted when it is
	 * of player type 2 and names this class.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder holds a reference to the service. When that reference yields null,
			// nothing is marked bound and no state changes.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null)
			{
				audioServiceBound = true; // Mark the current activity as bound

				syncPlayerUi();
				if (playlist != null)
				{
					final Playlist newPlaylist = audioService.getPlaylist();
					if ((newPlaylist != null) && (newPlaylist.size() != 0))
					{
						if (playlist.matches(newPlaylist))
						{
							playlist = newPlaylist;
						}
						else if ((newPlaylist.state != AudioService.PlaybackState.Preparing) && (newPlaylist.state != AudioService.PlaybackState.Playing) && (newPlaylist.state != AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
					// On reconnect, a paused episode that is also the shown one starts blinking
					// again, continuing the blink that onStop ended.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
					{
						// When the paused item is the one on screen, blinking starts.
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							final AudioItem playlistItem = playlist.getCurrentItem();
							if ((playlistItem != null) && playlistItem.isSameItem(audioService.getCurrentItem()))
							{
								startBlink();
							}
						}
					}
				} else {
					// Adopt the service's playlist if it belongs to this activity
					final Playlist newPlaylist = audioService.getPlaylist();
					if ((newPlaylist != null) && (newPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
						final String activityClassname = getClass().getName();
						if (activityClassname.equals(newPlaylist.activityClassName) || activityClassname.contains(newPlaylist.classNamePart)) {
							playlist = newPlaylist;

							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect it loads the cache file saved by onStop, then shows the stored status and, unless
	 * the player is on this exact track, the stored position.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Marked bound even when the reference is null, although no cache calls are made in
			// that case.
			audioCacheBound = true; // Mark the current activity as bound

			if (audioCache != null) {
				audioCache.loadCache("Podcast25033_cache.dat");
				if (playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						final String url = item.uri;
						updateCacheStatus(url);

						boolean showProgress = true;

						if (audioService != null) {
							final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
							final boolean sameTrackIndex = (audioService.trackIndex == trackIndex);
							final boolean isCurrentTrack = samePlaylist && sameTrackIndex;
							if (isCurrentTrack) {
								// For the track the player holds, syncPlayerUi shows the live
								// position, so the stored one is skipped here.
								showProgress = false;
							}
						}

						if (showProgress) {
							updateCachedProgress(url);
						}
					}

					updateDownloadItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			audioCacheBound = false;
			audioCache = null;
		}
	};

	/**
	 * Handles broadcasts from the player: state changes, position updates, track changes and
	 * errors. Now-playing text changes are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateText = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE");
				final int playerType = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = intent.getParcelableExtra("net.mivorio.dev459376.app636516.extra.CURRENT_ITEM");
				// Applies only when the broadcast is for player type 2, carries an item, and that
				// item is both the playlist's current one and the shown one. Anything else resets
				// the seek bar, the buttons and the blink.
				if ((playerType == 2) && (playlist != null) && (audioItem != null) && (playlist.getCurrentIndex() == trackIndex) && audioItem.isSameItem(playlist.getCurrentItem()))
				{
					// stateText must be the exact name of a PlaybackState constant, because
					// valueOf rejects any other string.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						syncPlayerUi();
						stopBlink();
						final String filename = getCurrentUrl();
						// A known cache state such as DOWNLOADED or STREAMING takes precedence
						// over a plain PLAYING.
						setStatusState(resolveCacheState(filename, CacheItem.CacheState.PLAYING));
					}
					else
					{
						if (playbackState == AudioService.PlaybackState.Paused)
						{
							startBlink();
							setStatusState(CacheItem.CacheState.PAUSED);
						}
						else
						{
							if (playbackState == AudioService.PlaybackState.Stopped)
							{
								resetSeekBar();
								stopBlink();
								final String filename = getCurrentUrl();
								setStatusState(resolveCacheState(filename, CacheItem.CacheState.STOPPED));
							} else {
								if (playbackState == AudioService.PlaybackState.Preparing) {
									stopBlink();
									if (playlist != null) {
										final AudioItem shownItem = playlist.getItem(trackIndex);
										if ((shownItem != null) && shownItem.isRemote() && ((audioCache == null) || !audioCache.isCached(shownItem.uri))) {
											setStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}

					// Only a change to playing refreshes go-to-current.
					if (AudioService.PlaybackState.valueOf(stateText) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else {
				if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action))
				{
					final String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
					if (isCurrentFile(filename))
					{
						final int seekPosition = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);
						if (getSeekBar() != null)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatMillis(seekPosition));
						}
						if (audioCache != null)
						{
							audioCache.setProgress(filename, seekPosition);
						}
					}
				} else if (!"net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					if ("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action))
					{
						// A new index is shown only when the service holds this playlist, so the
						// screen follows the player through its tracks.
						final int newTrackIndex = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", -1);
						// Only a track change of this screen's playlist is followed.
						if (newTrackIndex != trackIndex && isPlaylistPlaying())
						{
							showTrack(newTrackIndex);
						}
					}
					else if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
						// The error is shown only while the service is connected.
						if (audioService != null) {
							setStatusState(CacheItem.CacheState.ERROR);
						}
					}
				}
			}
		}
	}

	/**
	 * Reports download progress, cancellation and errors for the shown URL. Each branch ends in
	 * updateDownloadItems so the menu follows the new state.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl()))
				{
					final long progressBytes = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the downloaded byte count is
					// shown and the progress bar is left alone.
					if (totalBytes > 0)
					{
						final String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(status);
						// Both byte counts go through toProgressUnits so they fit the int progress
						// bar. The bar hides once progress reaches max.
						final int progress = TimeFormatter.toProgressUnits(progressBytes);
						final int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					} else {
						final String status = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(status);
					}
					updateDownloadItems();
				}
			} else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
					// Hides the progress bar and marks the shown episode cancelled.
					setStatusState(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null)
					{
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadItems();
				}
			} else {
				if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR".equals(action)) {
					final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
					// A non-empty error message is shown through the error_message string.
					// Otherwise the generic ERROR label is used.
					if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
						final String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusState(CacheItem.CacheState.ERROR);
						}
						if (downloadProgress == null)
						{
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setVisibility(View.GONE);
						}
						updateDownloadItems();
					}
				}
			}
		}
	}

	/**
	 * Prefers the cache's own state and uses the fallback only for NONE or an unbound cache. For
	 * example, a downloaded episode that starts playing shows DOWNLOADED rather than PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(final String filename, final CacheItem.CacheState fallbackState) {
		CacheItem.CacheState state = (audioCache != null) ? audioCache.getStatus(filename) : CacheItem.CacheState.NONE;
		return (state != CacheItem.CacheState.NONE) ? state : fallbackState;
	}

	/**
	 * Handles broadcasts from the cache. Apart from LOADED, which is matched by file name, each is
	 * acted on only when its URL equals the shown URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
				// Only the load of this screen's own cache file triggers a menu refresh.
				if ((fileName != null) && fileName.equals("Podcast25033_cache.dat")) {
					updateDownloadItems();
				}
			} else {
				if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING".equals(action)) {
					final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
					if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
						updateDownloadItems();
					}
				} else {
					if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
						final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
						if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setVisibility(View.GONE);
							}
							updateDownloadItems();

							// With autoplay, the status and the stored state become PLAYING and
							// the PLAY intent targets the shown index. When the player is on this
							// track, its position is stored with the state. The intent carries no
							// SEEK_TO extra.
							final boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
							if (autoPlay) {
								final Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								setStatusState(CacheItem.CacheState.PLAYING);
								final AudioCacheService cacheLocal = audioCache;
								if ((cacheLocal != null) && (playlist != null)) {
									final int currentPosition = isCurrentTrack() ? audioService.getPosition() : -1;
									if (currentPosition != -1) {
										cacheLocal.setStatusAndProgress(url, currentPosition, CacheItem.CacheState.PLAYING);
									} else {
										cacheLocal.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								}

								playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
								startAndBindService(playIntent);
							} else {
								// Without autoplay, the item is only marked DOWNLOADED, keeping
								// the player's position when it is on this track.
								setStatusState(CacheItem.CacheState.DOWNLOADED);
								final AudioCacheService cacheLocal = audioCache;
								if ((cacheLocal != null) && (playlist != null)) {
									final int currentPosition = isCurrentTrack() ? audioService.getPosition() : -1;
									if (currentPosition != -1) {
										cacheLocal.setStatusAndProgress(url, currentPosition, CacheItem.CacheState.DOWNLOADED);
									} else {
										cacheLocal.setStatus(url, CacheItem.CacheState.DOWNLOADED);
									}
								}
							}
						}
					} else {
						if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(action)) {
							final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
							if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
								// The deleted message stays for 4500 ms. The runnable then
								// restores the status from the player's state when it is playing
								// or paused, otherwise from the cache, and refreshes the menu
								// items.
								setStatusMessage(context.getString(R.string.status_deleted));

								if (handler != null) {
									handler.postDelayed(new Runnable() {
										@Override
										public final void run() {
											if (audioService != null) {
												if (audioService.isPlaying()) {
													setStatusState(CacheItem.CacheState.PLAYING);
												} else if (audioService.isPaused()) {
													setStatusState(CacheItem.CacheState.PAUSED);
												} else {
													if (audioCache != null) {
														setStatusState(audioCache.getStatus(getCurrentUrl()));
													}
												}
											} else {
												if (audioCache != null) {
													setStatusState(audioCache.getStatus(getCurrentUrl()));
												}
											}
											updateDownloadItems();
										}
									}, 4500);
								}

								Toast.makeText(Podcast25033_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
							}
						} else {
							if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(action)) {
								final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
								if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
									// Marks the shown episode cancelled and refreshes the download
									// items.
									setStatusState(CacheItem.CacheState.CANCELLED);
									updateDownloadItems();
								}
							} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(action)) {
								final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
								if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
									final String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
									if ((errorMessage != null) && (errorMessage.length() > 0)) {
										setStatusMessage(context.getString(R.string.error_message, errorMessage));
									} else {
										setStatusState(CacheItem.CacheState.ERROR);
									}
									updateDownloadItems();
								}
							} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
								// This action carries the URL in the FILE extra, not FROM_URI, and
								// the new state as the name of a CacheState constant.
								final String url = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
								if ((url != null) && (url.length() > 0) && url.equals(getCurrentUrl())) {
									final String status = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATUS");
									if (status != null) {
										final CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
										setStatusState(state);
										updateDownloadItems();
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
