/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it. In onStart the screen binds to an audio playback service and an audio
 * cache service, and it registers three broadcast receivers: one for player state, one for
 * download progress and one for cache events. Each receiver acts only when the event names the
 * track shown, which the playlist and trackIndex fields define and getCurrentFile turns into a
 * URI. showTrack fills the views for an index and then reads state from both services.
 * syncPlayerState copies position and duration from the player into the seek bar and starts a
 * once-per-second refresh loop while playback runs. onStop saves the cache, unbinds both services
 * and unregisters every receiver, so the bindings and receivers live only between onStart and
 * onStop.
 */
package net.mivorio.dev459376.app636516;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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
 * Screen for a single episode. It takes its playlist from Podcast25030_PlaylistManager, and the
 * value 2 is passed as the player type in every play or start intent and on every setPlaylist
 * call. Broadcasts carrying another player type are treated as not about this screen.
 */
public class Podcast25030_Episode extends MivorioActivity {
	/**
	 * Gates the download entries in the context menu and the download, cancel and delete entries
	 * in onPrepareOptionsMenu. Nothing in this class assigns it, so it keeps its initial value.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Click handler for the play button, and for the whole buttons area while nothing plays.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reads playMode when the click happens, so it uses the preference that onStart most
			// recently loaded.
			playEpisode(playMode);
		}
	}

	/**
	 * Click handler for the pause button, and for the buttons area while playing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// pausePlayback does nothing unless the player is on this playlist and this track.
			pausePlayback();
		}
	}

	/**
	 * Static, so every instance of this screen shares one helper. isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * -1 means the podcast id has not been resolved yet. onCreate looks it up from the podcast
	 * class name, and showTrack passes it to AppUtils.getPodcastTitle.
	 */
	int categoryId = -1;
	/**
	 * Index into playlist of the episode on screen. -1 means none. showTrack changes it only when
	 * the index yields an item, and onCreate restores it from the saved "Track" entry.
	 */
	private int trackIndex = -1;
	/**
	 * This field and the three below stay null until onCreateOptionsMenu inflates the menu, so
	 * every method that touches them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean showShareItem = true;
	/**
	 * STREAM until onStart replaces it with the user's default from PodcastPreferences. It
	 * decides, in playEpisode, whether an uncached remote episode is streamed or downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private Playlist playlist;
	/**
	 * Runs the delayed status restore that follows a cache DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private ProgressBar downloadProgress;
	/**
	 * Colour applied by applyTint to the control icons and text. applyTint(-1) recomputes it from
	 * the toolbar theme, and a theme lookup that fails leaves the previous value in place.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Last toolbar colour from onToolbarSwatchReady. The media controls and the episode header use
	 * it as their background.
	 */
	private int toolbarColor;
	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected boolean isParentReachable () { return navigationHelper.isReachable(this, "material"); }
	
	@Override
	protected boolean isDetailActivity() { return true; }
	
	/**
	 * Cached view reference. onStop sets it to null and syncPlayerState looks it up again every
	 * time, so code outside those places reaches it through getSeekBar or after a null check.
	 */
	private SeekBar seekBar;
	
	/**
	 * Looks the view up on first use only, so the result is null while the layout lacks
	 * R.id.seekbar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Flipped on each blink tick. When the tick finds it true it shows the current time, and when
	 * false it hides it, so the time text alternates on every call.
	 */
	private boolean blinkOn;
	/**
	 * The runnable passed to BlinkController. It does nothing until currentTimeText has been
	 * looked up by setCurrentTimeText.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}		
		}
	});

	/**
	 * Refresh loop for the seek bar. It posts itself again one second later only while the player
	 * reports playing, so a pause or stop ends it after at most one more tick. It also ends when
	 * onStop clears seekBar or the audio service unbinds.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// While the player is on another playlist or track, the loop keeps polling but
					// does not touch the bar. This way the shown episode's saved position is not
					// overwritten with another track's time.
					boolean correctService = playlist != null && playlist.matches(audioService.getPlaylist());
					boolean correctTrack = correctService && audioService.trackIndex == trackIndex;
					if (correctTrack) {
						int position = audioService.getPosition();
						// A position of 0 or less is drawn as the start. For example, 75000 ms
						// becomes progress 75000 and the text from TimeFormatter.formatMillis.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);				
					}
				}
			}
		}
	};
	
	private TextView totalTimeText;
	private TextView currentTimeText;

	/**
	 * Returns the cache's status for the file, or the fallback when the cache service is unbound
	 * or reports NONE. For example, the Playing branches pass PLAYING, so a file the cache knows
	 * nothing about reads as playing, while a DOWNLOADED file keeps that label.
	 */
	private CacheItem.CacheState resolveCacheStatus(String file, CacheItem.CacheState unknownDefaultStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE; 
		if (cacheService != null) {
			status = cacheService.getStatus(file);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = unknownDefaultStatus;
		}
		return status;
	}

	/**
	 * Tints the player controls. -1 means derive the colour from the theme that
	 * R.attr.toolbar_theme points to, using its primary text colour. If that attribute resolves to
	 * 0, the current tintColor is reused. The play and pause icons take the colour through SRC_IN,
	 * and five text views take it as text colour. Views missing from the layout are skipped.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context themeContext = ThemeUtils.getThemeContext(this, resId);
				tintColor = ThemeUtils.getPrimaryTextColor(themeContext);
			}
		} else {
			tintColor = color;
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}
	
	/**
	 * Starts the audio service before binding so that it keeps running as a started service after
	 * this screen unbinds in onStop. When a binding already exists, the screen syncs at once;
	 * otherwise onServiceConnected syncs once the bind completes.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			// Set before bindService so that onStart does not request a second binding while this
			// one is pending, and so that onStop unbinds even if the connection never arrived.
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			syncPlayerState();
		}		
	}
	
    /**
     * Adds a context menu entry only if its id is not present yet, so code paths that reach the
     * same id twice do not duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, title);
		}
    }
    
	/**
	 * STOPPED and READY clear the label, and every other state shows its localised label. The view
	 * is looked up lazily because onStop clears statusText.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			// These two states are treated as needing no text, so a track that is idle or ready to
			// play shows an empty status line.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * True only when the cache service is bound and the file is not already queued, downloading,
	 * downloaded or playing. Any other status, including NONE, allows a download.
	 */
	private boolean canStartDownload(String file) {
		boolean canStart = false;
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(file);
			if (status != CacheItem.CacheState.QUEUED &&
					status != CacheItem.CacheState.DOWNLOADING &&
					status != CacheItem.CacheState.DOWNLOADED &&
					status != CacheItem.CacheState.PLAYING) {
				canStart = true;
			}			
		}
		return canStart;
	}

	/**
	 * Switches between the play and pause buttons and retargets the click on the whole buttons
	 * area. While playing, a tap anywhere there pauses; otherwise it plays.
	 */
	private void updatePlayButtons(boolean isPlaying) {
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
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * True only for QUEUED or DOWNLOADING, which are the states a cancel can act on. It is false
	 * whenever the cache service is unbound.
	 */
	private boolean isQueued(String file) {
		boolean inQueue = false;
		if (cacheService != null) {
			CacheItem.CacheState status = cacheService.getStatus(file);
			if (status == CacheItem.CacheState.QUEUED ||
					status == CacheItem.CacheState.DOWNLOADING) {
				inQueue = true;
			}			
		}
		return inQueue;
	}
	
	/**
	 * Makes index the shown track and refreshes every part of the screen for it: title, position
	 * in playlist, date, description, cache status, saved position, duration, menus and play
	 * state. An unknown index or a missing playlist leaves everything unchanged, including
	 * trackIndex.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				this.trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateDescription = "";

				// A parsable date becomes a relative span rounded to minutes with abbreviated
				// month and units, such as "2 hours ago". An unparsable non-empty date is shown as
				// the raw string. An empty or null date hides the date view.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						long dateLong = date.getTime();
						long nowLong = now.getTime();
						int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE;
						dateDescription = DateUtils.getRelativeTimeSpanString(dateLong, nowLong, DateUtils.MINUTE_IN_MILLIS, flags).toString();
					} else {
						dateDescription = item.date;
					}
				}
					
				TextView view;
				view = findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}
				view = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Positions are shown counting from one. Index 0 in a playlist of 12 fills
					// R.string.x_of_y with 1 and 12.
					String trackDescription = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackDescription);
						view.setVisibility(View.VISIBLE);
					}				
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}				
				}

				view = findViewById(R.id.date_text);
				if (dateDescription != null && dateDescription.length() > 0) {
					if (view != null) {
						view.setText(dateDescription);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				
				view = findViewById(R.id.description_text);
				if (view != null) {
					// A null description falls back to the no_description string. An empty one is
					// shown as an empty text.
					if (description != null) {
						view.setText(description);
					} else {
						view.setText(getString(R.string.no_description));
					}
				}

				TextView headingView = findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				view = findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(artist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}				
				}
				
				// Cache status is set first and the saved position second. The saved position
				// moves the bar only when it is above zero, so a track with no saved progress
				// leaves the bar where it was.
				updateCacheStatus(item.uri);
				restoreSavedPosition(item.uri);
				
				// item.duration is in seconds while the bar works in milliseconds. A 1800 s
				// episode gets max 1,800,000, which matches the millisecond positions from the
				// player and the cache. A duration of 0 or less leaves both the total text and the
				// max untouched.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

					// Update Seekbar
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Goto visibility depends on trackIndex, so it is updated after the index changes.
				// Both menu updates run before the play state so that menus are correct even when
				// no service is bound.
				updateGotoMenuItem();
				updateMenuItems();
				
				// Shows the player's current state for the newly shown track, using the same four
				// cases as the STATE_CHANGED handler in AudioServiceReceiver.
				if (audioService != null) {
					updatePlayButtons(audioService.isPlaying());

					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncPlayerState();
						stopBlink();
						// syncPlayerState runs first because it restarts the refresh loop and sets
						// the buttons from the player's real state.
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (cacheService == null || !cacheService.isCached(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
						
	            new StringBuilder("Podcast (")
	            	.append(AppUtils.getPodcastTitle(Podcast25030_Episode.this, categoryId))
	            	.append(")");
			}
		}
	}

	/**
	 * True when the bound player holds a playlist that playlist.matches accepts, whatever track it
	 * is on. It is false whenever the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			return playlist.matches(playingPlaylist);
		}
		return false;
	}
	
	/**
	 * An empty or null file never matches, and getCurrentFile returns "" when no track is shown,
	 * so broadcasts are ignored before a track is set.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * Stricter than isPlayingThisPlaylist: the player must also be on the same index as the shown
	 * track. Returning true also guarantees audioService is non-null, which the callers rely on
	 * before they call into it.
	 */
	private boolean isCurrentTrack() {
		boolean correctTrackPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			boolean correctService = playlist.matches(playingPlaylist);
			correctTrackPlaying = correctService && audioService.trackIndex == trackIndex;
		}
		return correctTrackPlaying;
	}

	/**
	 * Starts the shown track according to its kind. Local files and assets play at once. Live
	 * streams and other non-remote items are ignored. A remote item needs the cache service: it
	 * plays if cached, streams in STREAM mode, and otherwise starts a download with the same
	 * arguments as the "download and play" context entry.
	 */
	private void playEpisode(PlayMode mode) {
		// Returns with no effect when no valid track is shown, so the TRACK_INDEX sent below
		// always refers to an item of playlist.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			// The player is given this playlist before the PLAY intent arrives, so the TRACK_INDEX
			// extra is read against the same list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			if (item.isLocalFile() || item.isAsset()) {
				Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
				intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
				// The seek bar holds milliseconds, so a bar at 90000 asks the player to start 90 s
				// in. The same value is stored as the file's progress in the cache.
				int seekBarPosition = getSeekPosition();
				intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekBarPosition);
				if (cacheService != null) {
					cacheService.setProgress(item.uri, seekBarPosition);
				}
				setStatusText(CacheItem.CacheState.PLAYING);
				startPlayerService(intent);
				return;
			}
			if (item.isLiveStream() || !item.isRemote()) {
				return;
			}
			
			// From here on the item is remote, and every remaining path needs the cache, so the
			// user is told when it is not bound yet.
			if (cacheService == null) {
				// Cache service is not yet available.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (cacheService.isCached(item.uri)) {
				// It's in cache so just do it.
				Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
				intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
				int seekBarPosition = getSeekPosition();
				intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekBarPosition);
				cacheService.setProgress(item.uri, seekBarPosition);
				// The status reads STREAMING instead of PLAYING when the player is already
				// streaming this same file, even though a cached copy now exists.
				if (audioService!= null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
					setStatusText(CacheItem.CacheState.STREAMING);
				} else {
					setStatusText(CacheItem.CacheState.PLAYING);
				}
				startPlayerService(intent);
			} else if (mode == PlayMode.STREAM) {
				Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
				intent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
				int seekBarPosition = getSeekPosition();
				intent.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekBarPosition);
				cacheService.setProgress(item.uri, seekBarPosition);
				// Mirror case: if the player is already playing this file from local storage, the
				// label stays PLAYING rather than switching to STREAMING.
				if (audioService!= null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()) {
					setStatusText(CacheItem.CacheState.PLAYING);
				} else {
					setStatusText(CacheItem.CacheState.STREAMING);
				}
				startPlayerService(intent);
			} else if (canStartDownload(item.uri)) {
				String file = item.uri;
				if (file != null && file.length() > 0) {
					if (CacheSettings.isStorageAvailable()) {
						// The current bar position is saved before the download, so playback can
						// later resume from it.
						cacheService.setProgress(item.uri, getSeekPosition());
						boolean started = cacheService.download(file, false, true);
						if (!started) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();											
					}
				}
			}
		}
	}
	
	/**
	 * Pauses only when the player is on this playlist and this track. In that case the cache
	 * records PAUSED for the shown file before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		boolean correctTrackPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			boolean correctService = playlist.matches(playingPlaylist);
			correctTrackPlaying = correctService && audioService.trackIndex == trackIndex;
		}
		if (correctTrackPlaying) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.PAUSE", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Shows free text such as buffering or download progress, bypassing the state labels that
	 * setStatusText uses.
	 */
	private void setStatusMessage(String msg) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(msg);
		}
	}
	
	/**
	 * Position in milliseconds from the seek bar, or 0 when the bar is not in the layout.
	 */
	private int getSeekPosition() {
		int seekBarPosition = 0;
		if (getSeekBar() != null) {
			seekBarPosition = seekBar.getProgress();
		}
		return seekBarPosition;
	}

	/**
	 * Returns "" when there is no playlist or no track shown, which isCurrentFile treats as no match.
	 */
	private String getCurrentFile() {
		return playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex).uri : "";
	}
	
	/**
	 * Does nothing while the cache service is unbound. The cache connection calls it again once
	 * the binding arrives.
	 */
	private void updateCacheStatus (String file) {
		if (cacheService != null) {
			setStatusText(cacheService.getStatus(file));
		}
	}
	
	/**
	 * Moves the bar only for a stored position above zero, and formats it the same way as the
	 * refresh loop does.
	 */
	private void restoreSavedPosition(String file) {
		if (cacheService != null) {
			int position = cacheService.getProgress(file);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatMillis(position));
			}
		}
	}
	
	/**
	 * Goto is visible when the player is on this playlist but at another index than the one shown.
	 * The menu is invalidated only when visibility actually changes, to avoid redundant rebuilds
	 * from frequent callers such as the state receiver.
	 */
	private void updateGotoMenuItem() {
		if (gotoTrackItem != null) {
			boolean newState = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() &&
					(playlist != null && playlist.getCurrentIndex() != trackIndex) ;
			boolean oldState = gotoTrackItem.isVisible();
			if (oldState != newState) {
				gotoTrackItem.setVisible(newState);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTimeText(String text) {
    	if (totalTimeText == null) {
    		totalTimeText = findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null) {
    		totalTimeText.setText(text);
    	}
	}
	
	/**
	 * Recomputes the download, cancel and delete menu items from the cache state of the shown
	 * file. While the cache or the playlist is missing, all three are hidden. The options menu is
	 * invalidated only if at least one visibility changed.
	 */
	private void updateMenuItems() {
		boolean changes = false;
		if (cacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Downloading and cancelling apply only to a remote item that is not cached yet.
			// Delete, below, applies only to a remote item that is cached, so delete is never
			// shown together with the other two.
			boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(file);
			
			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = canDownload && canStartDownload(file);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changes = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = canDownload && isQueued(file);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changes = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFile());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					changes = true;
				}
			}			
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changes = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changes = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changes = true;
			}
		}
		if (changes) {
			supportInvalidateOptionsMenu();		
		}
	}
	
    /**
     * Looks up the view lazily, like the other text setters, so the call does nothing when the
     * layout has no R.id.time_current.
     */
    private void setCurrentTimeText(String text) {
    	if (currentTimeText == null) {
    		currentTimeText = findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null) {
    		currentTimeText.setText(text);
    	}
	}
    
    /**
     * Puts the bar and the time text back to the start. Used when the player stops or when a state
     * broadcast concerns another track.
     */
    private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
    }
    
	/**
	 * Brings the seek bar, time texts, seek listener and play buttons in line with the player. It
	 * does nothing until both the bar and the audio service exist. The view is looked up afresh
	 * every time because onStop clears the field.
	 */
	private void syncPlayerState() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			
			// Determine who we are talking to.
			boolean correctService = playlist != null && playlist.matches(audioService.getPlaylist());
			boolean correctTrack = correctService && audioService.trackIndex == trackIndex;
			// Only a prepared player on this exact track supplies duration and position. Otherwise
			// the bar shows the position saved in the cache for the shown item, or 0.
			if (audioService.isPrepared() && correctTrack) {
				// The player's duration is in milliseconds and replaces the seconds-based max that
				// showTrack set, so the two agree once playback is prepared.
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(duration));
				 } else {
					setTotalTimeText("0:00");
				 }
				if (audioService.isPlaying()) {
					// Starts the refresh loop. Each call to this method while playing posts it
					// once more.
					seekBar.postDelayed(progressUpdater, 1000);				
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int position = cacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}					
				} else {
					seekBar.setProgress(0);
				}
			}
			// Replaces any earlier listener on each sync. Only changes made by the user seek the
			// player, and only when the player is on this track; programmatic setProgress calls
			// are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean correctService = playlist != null && playlist.matches(audioService.getPlaylist());
						boolean correctTrack = correctService && audioService.trackIndex == trackIndex;
						if (correctTrack) {
							audioService.seekTo(progress);
						}
						// The text and the saved progress follow the drag even when the player is
						// on another track, so a later play starts from the chosen point.
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});
	
			// Shows pause only when the player is playing this exact track. Playing some other
			// track still shows the play button here.
			updatePlayButtons(audioService.isPlaying() && correctTrack);
		}
	}

	/**
	 * Makes the current time blink. Used while this track is paused.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the blinking and leaves the time visible. It does nothing until the current-time view
	 * has been looked up.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
    
	// Communicate with services
	private boolean serviceBound;
	/**
	 * True from a bind request until onStop unbinds. It keeps onStart and startPlayerService from
	 * binding twice while the connection is pending.
	 */
	private boolean serviceBindRequested;
	private AudioService audioService;
	/**
	 * Handles binding to the audio service. The service is used only when the binder's reference
	 * yields an instance; otherwise serviceBound stays false.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
	
		@Override
		public void onServiceConnected (ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService != null) {
				serviceBound = true;
				// Syncs before the playlists are reconciled, so the bar first reflects whatever
				// the player holds.
				syncPlayerState();
				if (playlist != null) {
					Playlist existingPlaylist = audioService.getPlaylist();
					// The player has nothing loaded, so it takes this screen's playlist.
					if (existingPlaylist == null || existingPlaylist.size() == 0) {
						// Player has no playlist so give it ours.
						audioService.setPlaylist(playlist);
						// Same player type as in playEpisode and in the bind intent.
						audioService.playerType = 2;
					} else if (playlist.matches(existingPlaylist)) {
						// Looks like it's the same playlist.
						playlist = existingPlaylist;
					} else {
						// Player already has another playlist.
						// For podcast player, only change playlist if player is not playing or paused.
						AudioService.PlaybackState playerState = existingPlaylist.state;
						// The player's state is read from its playlist. Only a player that is
						// preparing, playing or paused keeps its own playlist; in any other state
						// it is switched to this screen's.
						if (playerState == AudioService.PlaybackState.Preparing || playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Paused) {
							// Don't interrupt something that is preparing, playing or paused.
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					
					supportInvalidateOptionsMenu();
					// Resumes the paused-time blink that onStop stopped, but only when the
					// player's current item is the one this screen shows.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							// Paused on this track: blink the current time again.
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				} else {
					// Display player state for currently playing playlist (if any) if no playlist was provided.
					Playlist existingPlaylist = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts the player's playlist only if
					// the player type is 2 and the playlist was created for this screen class, by
					// exact name or by its stored name fragment. It then shows the player's
					// current track.
					if (existingPlaylist != null && existingPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String activityClassName = getClass().getName();
							if (activityClassName.equals(existingPlaylist.activityClassName) ||
									activityClassName.contains(existingPlaylist.classNamePart)) {
								playlist = existingPlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}					
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called by the system when the service goes away unexpectedly. serviceBindRequested
			// stays set, so the system's reconnection is awaited rather than a new bind being
			// made.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	/**
	 * Handles binding to the cache service. cacheBound is set even when the reference yields null,
	 * and the stored cache is loaded only when an instance exists.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// Loads this podcast's cache file. The cache receiver refreshes the menus when the
				// matching LOADED broadcast arrives.
				cacheService.loadCache("Podcast25030_cache.dat");		
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// Only restore the saved position when this track is not the one being played.
						boolean playingThisTrack = false;
						if (audioService != null) {
							if (playlist.matches(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									playingThisTrack = true;
								}
							}
						}
						if (!playingThisTrack) {
							restoreSavedPosition(item.uri);
						}
					}
					// Menu items depend on cache state that was unavailable until now.
					updateMenuItems();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};		
	
	private AudioServiceReceiver audioReceiver;
	/**
	 * Applies player broadcasts to the screen. STATE_CHANGED carries the state's enum name, the
	 * player type and the current item. POSITION_CHANGED carries a file and a millisecond
	 * position. TRACK_CHANGED carries the new index. NOW_PLAYING_TEXT_CHANGED is received but
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE");
				int playerType = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("net.mivorio.dev459376.app636516.extra.CURRENT_ITEM");
				// A state change counts as this screen's only when it comes from player type 2,
				// concerns the playlist's current index equal to the shown track, and the item
				// matches. Any other state change resets the controls to stopped.
				if (playerType == 2 &&
						playlist != null && currentItem != null && 
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameItem(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws if the STATE extra is missing or is not a
					// constant name, so senders must use the enum's exact names.
					boolean isPlaying = AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing;
					updatePlayButtons(isPlaying);
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncPlayerState();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()) {
								if (cacheService == null || !cacheService.isCached(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// Goto visibility is rechecked only when playback starts, since that is when
					// the playlist's current index changes.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopBlink();
				}				
			} else if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
				// Positions for other files are ignored. For this file, the bar, the time text and
				// the saved cache progress all take the reported millisecond value.
				if (isCurrentFile(file)) {
					int seekBarPos = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekBarPos);
						setCurrentTimeText(TimeFormatter.formatMillis(seekBarPos));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, seekBarPos);
					}
				}
			} else if ("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored here.
			} else if ("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the player to its new track of this playlist. An equal index is ignored so
				// the screen is not redrawn.
				int newIndex = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", -1);
				// The new index is shown only while the player is on this playlist. An index the
				// playlist lacks makes showTrack return without change.
				if (newIndex != trackIndex && isPlayingThisPlaylist()) {
					showTrack(newIndex);	
				}
			} else if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
				// A player error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Applies downloader broadcasts about the shown file: progress, cancellation and errors.
	 * Events for other URIs are dropped by comparing FROM_URI with getCurrentFile.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String from = null;
			if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("net.mivorio.dev459376.app636516.extra.TOTAL_BYTES", 0);
					// With a known total, both the message and the progress bar are updated. Byte
					// counts go through TimeFormatter.toProgressUnits so that they fit the int
					// range of ProgressBar. The bar hides once progress reaches the total.
					if (total > 0) {
						String progressMsg = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressMsg);
						int progressValue = TimeFormatter.toProgressUnits(progress);
						int totalValue = TimeFormatter.toProgressUnits(total);
						
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					} else {
						String progressMsg = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressMsg);
					}
					// Progress can move the file from queued to downloading, which changes whether
					// cancel or download should be offered.
					updateMenuItems();
				}
			} else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);						
					}
					updateMenuItems();
				}
			} else if ("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
					// A non-empty error text from the downloader is shown inside
					// R.string.error_message. Otherwise the generic ERROR label is shown.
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
					updateMenuItems();
				}				
			}
		}
	}
	

	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Applies cache service broadcasts: loading of this podcast's cache file, download start and
	 * completion, files already cached, deletion, cancellation, errors and status changes. Every
	 * file event is matched against the shown file before anything changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String from;
			if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");
				// Several caches may broadcast LOADED, so only this podcast's file triggers a menu
				// refresh.
				if (filename != null && filename.equals("Podcast25030_cache.dat")) {
					updateMenuItems();
				}
			} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);						
					}
	
					updateMenuItems();
					
					boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
					if (autoPlay) {
						// No SEEK_TO extra is added here, unlike the intents built in playEpisode.
						Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheState.PLAYING);
						
						if (from != null && cacheService != null && playlist != null) {
							// -1 stands for "the service is not on this track". In that case only the
							// status is stored, without a position.
							int position = -1;
							if (isCurrentTrack()) {
								// isCurrentTrack returned true, which guarantees audioService is
								// bound at this point.
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setStatusAndProgress(from, position, CacheItem.CacheState.PLAYING);
							} else {
								cacheService.setStatus(from, CacheItem.CacheState.PLAYING);
							}
						}

						playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);

						startPlayerService(playIntent);					
					} else {
						// Report that the file is cached
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						
						if (from != null && cacheService != null && playlist != null) {
							int position = -1;
							if (isCurrentTrack()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setStatusAndProgress(from, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(from, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					if (downloadProgress == null) {
						downloadProgress = findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);						
					}
	
					updateMenuItems();
					
					boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
					if (autoPlay) {
						Intent playIntent = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheState.PLAYING);
						
						if (from != null && cacheService != null && playlist != null) {
							int position = -1;
							if (isCurrentTrack()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setStatusAndProgress(from, position, CacheItem.CacheState.PLAYING);
							} else {
								cacheService.setStatus(from, CacheItem.CacheState.PLAYING);
							}
						}
						playIntent.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
						startPlayerService(playIntent);					
					} else {
						// Report that the file is cached
						setStatusText(CacheItem.CacheState.DOWNLOADED);

						if (from != null && cacheService != null && playlist != null) {
							int position = -1;
							if (isCurrentTrack()) {
								position = audioService.getPosition();
							}
							if (position != -1) {
								cacheService.setStatusAndProgress(from, position, CacheItem.CacheState.DOWNLOADED);
							} else {
								cacheService.setStatus(from, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				// Shows the deleted message for 4.5 seconds, then replaces it with the live state:
				// the player's playing or paused state when it is bound and active, else the cache
				// status. A toast also confirms the deletion.
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);										
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFile()));
								}
								// Deletion re-enables downloading and removes delete, so the menus
								// are rebuilt once the status is restored.
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast25030_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
	
				}
			} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(action)) {
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other cache events, this one names the file in the FILE extra. Its
				// STATUS extra must be an exact CacheState name, or valueOf throws.
				from = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILE");
				if (from != null && from.length() > 0 && from.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATUS"); 
					if (statusName != null) {
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Sets up the views and listeners. The shown track is resolved later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast25030_activity_title);
		playButton = findViewById(R.id.play);
		if (playButton != null) {
	        playButton.setOnClickListener(playListener);
	        // Long-pressing the play, pause or buttons area opens the menu that
	        // onCreateContextMenu builds.
	        registerForContextMenu(playButton);
		}
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
	        pauseButton.setOnClickListener(pauseListener);
	        registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
	        registerForContextMenu(buttonsView);
		}

		if (categoryId == -1) {
			categoryId = AppUtils.getPodcastId(Podcast25030_Episode.this, "net.mivorio.dev459376.app636516.Podcast25030");
		}
		
		if (savedInstanceState != null) {
			// The saved index is kept in trackIndex so that onStart, which runs next, shows the
			// same track again.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent launchingIntent = getIntent();
			if (launchingIntent != null) {
				int index = launchingIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25030_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		LinearLayout layout = findViewById(R.id.contentAdLayout);
    	// Banner goes into contentAdLayout through AdLoader.
    	AdLoader.loadBanner(this, layout);
    	
		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);   
		
		// The theme-based tint applies first. onToolbarSwatchReady may later replace it with the
		// toolbar title colour.
		applyTint(-1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reuses this instance for a new launch. The playlist is replaced only when the manager has
	 * one, and a track is shown only when TRACK_INDEX is present and not -1.
	 */
	@Override
	protected void onNewIntent(Intent intent) {  
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast25030_PlaylistManager.getCurrentPlaylist(); 
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}
	
	/**
	 * Runs each time the screen becomes visible. It picks the playlist and track, loads the play
	 * mode, binds both services if not already bound, registers the three receivers and syncs the
	 * player. The bind flags and the null checks on the receivers keep repeated calls from
	 * creating duplicates.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast25030_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {

			// A track already chosen, from a previous start or from saved state, wins over the
			// launching intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent launchingIntent = getIntent();
				if (launchingIntent != null) {
					int index = launchingIntent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
			// Binding with BIND_AUTO_CREATE creates the service if needed. It is started as a
			// service only later, from startPlayerService.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
			// Broadcasts sent to these receivers must include the DEFAULT category in order to
			// match the filters.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev459376.app636516.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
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
		
		// Until the bindings complete this usually returns early. onServiceConnected repeats the
		// sync.
		syncPlayerState();
	}
	
	/**
	 * Releases everything onStart acquired, in a fixed order: save the cache, unbind both
	 * services, unregister the receivers, then drop the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// When the cache is not bound, the save is handed to the service through a SAVE_CACHE
		// intent naming this podcast's file.
		if (cacheService != null) {
			cacheService.saveCache("Podcast25030_cache.dat");
		} else {
			Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("net.mivorio.dev459376.app636516.extra.FILENAME", "Podcast25030_cache.dat");
			startService(intent);
		}
		
		// serviceBindRequested is checked too, so a bind that never completed is still released.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These views are looked up again after a restart. Clearing seekBar also ends the refresh
		// loop at its next tick.
		statusText = null;
		seekBar = null;
		// The blink stops with the time shown; onServiceConnected blinks it again for a paused
		// track.
		stopBlink();
	}

	/**
	 * Stores the shown index under "Track", which onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState); // always call the superclass first
	   savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * Builds the long-press menu from the shown file's cache status and whether the player is on
	 * this track. Entry ids 11 to 19 are the ones onContextItemSelected handles. The menu is left
	 * empty of entries while the cache service or the playlist is missing.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null && playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// Remote and not cached: the entries offered are download, cancel, stream, pause
				// and stop. Otherwise the track is playable as is, so play, pause and stop are
				// offered.
				if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {			
					if (downloadsEnabled && canStartDownload(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);			
					}
					String file = getCurrentFile();
					boolean canStream = false;
					CacheItem.CacheState status;
					if (cacheService != null) {
						status = cacheService.getStatus(file);
						// Streaming is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						canStream = status != CacheItem.CacheState.STREAMING &&
								status != CacheItem.CacheState.DOWNLOADING &&
								status != CacheItem.CacheState.DOWNLOADED &&
								status != CacheItem.CacheState.PLAYING &&
								status != CacheItem.CacheState.PAUSED;
					}
					if (canStream) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);				
					}
					if (isCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);				
					}
					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);				
					}
				} else {
					if (audioService != null) {
						// Play is offered when the player is on another track, or is on this one
						// without playing.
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
						if (!isCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Uses the seekBar field directly, so rewind appears only when the bar is already
				// looked up and sits past the start.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);				
				}
				
				if (cacheService.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}
	
	/**
	 * Performs the long-press choices. Downloads and deletions fall back to service intents when
	 * the cache is not bound. Each id handled here returns true, and unknown ids go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11: // Download and play
				if (cacheService != null) {
					// The third argument is the autoplay choice: true here and false for plain
					// download, matching the AUTOPLAY extra of the fallback intents.
					cacheService.download(getCurrentFile(), false, true);
				} else {
					Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
					intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			case 12: // Download
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
					intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13: // Cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 14: // Stream
				playEpisode(PlayMode.STREAM);
				return true;
			case 15: // Play
				playEpisode(playMode);
				return true;
			case 16: // Pause
				if (isCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // Stop
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: { // Rewind
				if (isPlayingThisPlaylist()) {
					// Rewinds the player and clears the saved progress of the playlist's current
					// item. The bar is reset only when that item is the shown track.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case 19: { // Delete
				if (cacheService != null) {
					cacheService.delete(getCurrentFile());
				} else {
					Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Inflates the menu and keeps references to the items that updateMenuItems and
	 * onPrepareOptionsMenu toggle later. The share item is either pinned to the toolbar with its
	 * icon or removed, depending on showShareItem.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    gotoTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

	    if (showShareItem) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
			     }		    	
		    }
	    } else {
	    	// Remove the share item
	    	menu.removeItem(R.id.share);
	    }
		
		// The three-argument superclass method finishes menu setup. Its result is this method's
		// result.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Sets item visibility on every menu preparation. Goto appears when the player runs this
	 * playlist at a valid index other than the shown one. Download, cancel and delete follow the
	 * same cache rules as updateMenuItems, and all three are hidden when downloads are disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean correctService = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean showGoto = correctService && currentTrackIndex != -1  && currentTrackIndex != trackIndex; 
				gotoTrackItem.setVisible(showGoto);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(file);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && canStartDownload(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueued(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentFile()));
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
	 * Handles the toolbar menu. Each case returns true; unknown items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
	    switch (item.getItemId()) {
		    case R.id.goto_current_track: {
			    if (playlist != null) {
				    int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
		    }
		    case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
		    	return true;
		    case R.id.download:
				if (cacheService != null) {
					// Download without autoplay, matching context entry 12.
					cacheService.download(getCurrentFile(), false, false);
				} else {
					Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
					intent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
		    case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
		    case R.id.delete:
				if (cacheService != null) {
					cacheService.delete(getCurrentFile());
				} else {
					Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
		    	return true;
		    case R.id.stop:
		    	if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.STOP", null, Podcast25030_Episode.this.getApplicationContext(), AudioService.class);
					startService(intent);
		    	}
				return true;
		    case R.id.rewind:
		    	if (isPlayingThisPlaylist()) {
		    		audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}		    		
		    	}
		    	return true;
		    // Shares a text built from the episode. With artist and album set but no date, it
		    // becomes "title (artist, album) uri" inside R.string.listening_to. Without a
		    // playlist, the screen's title is shared instead.
		    case R.id.share:
				String subject = getTitle().toString();
				String mimeType = "text/plain";
				String playing = "";
				
				if (playlist != null) {
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null) {
						playing = episode.title;
						
						boolean showArtist = episode.artist != null && episode.artist.length() > 0;
						boolean showAlbum = episode.album != null && episode.album.length() > 0;
						boolean showDate = episode.date != null && episode.date.length() > 0;
						
						// A parsed date is appended with abbreviated date formatting. A date that
						// does not parse adds nothing inside the parentheses.
						if (showArtist || showAlbum || showDate) {
							playing += " (";
							if (showArtist) {
								playing += episode.artist;
								if (showAlbum) {
									playing += ", " + episode.album;
								}
								if (showDate) {
									Date d = DateParser.parse(episode.date);
									if (d != null) {
										playing += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (showAlbum) {
								playing += episode.album;
								if (showDate) {
									Date d = DateParser.parse(episode.date);
									if (d != null) {
										playing += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (showDate) {
								Date d = DateParser.parse(episode.date);
								if (d != null) {
									playing += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							playing += ")";
						}
						playing += " " + episode.uri;
					}
				} else {
					playing = subject;
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType(mimeType);
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, playing));
				startActivity(shareIntent);
				return true;
	    	default:
				result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * finish runs before the default back handling, so the screen closes even when the superclass
	 * would do something else.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Applies the toolbar palette. A bar colour of -1 leaves the backgrounds alone, and the title
	 * colour, possibly -1 for the theme default, retints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int titleColor) {
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout mediaControls = findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerArea = findViewById(R.id.episode_header);
			if (headerArea != null) {
				headerArea.setBackgroundColor(toolbarColor);
			}
					
		}
		applyTint(titleColor);
	}
	
}
