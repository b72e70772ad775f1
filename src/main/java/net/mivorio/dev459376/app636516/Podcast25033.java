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
import android.support.v7.app.AlertDialog;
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
 * The adapter reports taps through onItemClicked and long presses through onItemContextMenu with
 * the row index, and that index doubles as the playlist index for each context action; onClick
 * serves the transport buttons and the shuffle and repeat indicators.
 */
public class Podcast25033 extends MivorioActivity implements View.OnClickListener, EpisodeListAdapter.ItemClickListener, EpisodeListAdapter.ContextMenuListener {
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;

  /**
   * Read only by onItemContextMenu; while false, the Download and Download-and-play entries are
   * left out of the episode menu, but Stream, Cancel download and the playback entries are still
   * offered.
   */
  private static boolean showDownloadOptions = true;

  /**
   * Stays -1 until onCreate looks it up through AppUtils.getScreenIndex; it feeds
   * AppUtils.getAppName for the fallback share text when no episode description is available.
   */
  int podcastId = -1;

  /**
   * Kept in a field, not only in the view, so onSaveInstanceState can store it and onCreate can
   * put it back after recreation even if the title view was missing.
   */
  private String statusText;
  private Playlist playlist;

  private CacheSource adapterCacheList;

  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;

  /**
   * Null until onCreateOptionsMenu keeps the refresh item; showRefreshProgress and
   * hideRefreshProgress put the spinner on it only while it exists.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made before the options menu existed; onCreateOptionsMenu honours it
   * once the refresh item is found, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item survives onCreateOptionsMenu; it is true only for an
   * expandable playlist.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Checked by refreshAdapter and by the audio connection; whichever acts on it clears it, so
   * playback from track 0 starts at most once.
   */
  private boolean pendingAutoPlay;

  // Set in onRetainCustomNonConfigurationInstance() when the activity is recreated for a
  // configuration change.
  private boolean configRetained;

  // Rotation of the display when the activity was created.
  private int displayRotation = -1;

  /*
   * Variables that don't need to be saved and restored on configuration change.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
  /**
   * The write-settings screen returns under this code, apart from the codes 1 to 3 used for sound
   * permission requests, so onActivityResult can tell them apart.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  /**
   * Holds the sound request (1 ringtone, 2 notification, 3 alarm) across the permission dialog,
   * the system permission prompt and the settings screen; -1 means nothing is pending, and each
   * outcome resets it.
   */
  private int pendingRequestCode = -1;
  /**
   * The track to use once the pending sound permission is granted; it is read before being reset
   * to -1 alongside pendingRequestCode.
   */
  private int pendingTrackIndex = -1;
  private PlayMode playerType = PlayMode.STREAM;
  /**
   * One Toast is created lazily and reused, so each new repeat-mode message replaces the text of
   * the previous one.
   */
  private Toast statusToast = null;
  private int sentinelValueA = -536870913;
  private int sentinelValueB = -536870913;
  /**
   * These three flags gate the ringtone, notification and alarm groups in onContextItemSelected;
   * while false those entries do nothing when chosen.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  /**
   * Gates both the Share context entry and its handler; showShareAction separately decides whether
   * the toolbar share action stays in the options menu.
   */
  private boolean canShare = true;
  private boolean showShareAction = true;

  /**
   * The visibility the next blink tick applies; each tick flips it, so the time text alternates
   * between shown and hidden.
   */
  private boolean blinkVisible = false;

  /*
   * Variables that need to be saved and restored on configuration change.
   */
  // Track info
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog, read from its scroll view in onSaveInstanceState
   * and reapplied by a posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from showTrackInfo until the info dialog is confirmed or cancelled; onCreate uses it to
   * reload the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info dialog 3 is fetching; it is set before showDialog(3) and saved as a
   * Parcelable so a fetch in progress survives recreation.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running metadata fetch; cancelling the progress dialog or destroying the activity cancels
   * it, and showTrackInfo clears it when the result arrives.
   */
  MetadataTask trackInfoTask;
  /**
   * Compared against a live stream's URI by isNewBadHtml; a stream whose URI equals it skips the
   * shoutcast fetch and shows only playlist info.
   */
  volatile String lastBadHtml;

  private SetRingtoneReceiver ringtoneReceiver;
  // Cache service and broadcast receiver
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Set just before bindService and cleared in onStop, which unbinds whenever a bind was requested
   * even if the connection never arrived.
   */
  private boolean cacheBindRequested;
  /**
   * True only between onServiceConnected and disconnection or onStop; onStop saves the cache only
   * while this holds.
   */
  private boolean cacheServiceBound;
  /**
   * The latest refresh started by startCacheRefresh; onStop cancels it and drops the reference.
   */
  private CacheRefreshTask cacheRefreshTask;
  // Audio service and broadcast receiver
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Guards startAudioService against binding twice before the connection callback arrives; onStop
   * unbinds when it is set.
   */
  private boolean serviceBindRequested;
  private boolean serviceBound;

  // Playlist manager and broadcast receiver
  private PlaylistManagerReceiver playlistReceiver;

  // Handler for posting to the UI thread
  private final Handler uiHandler = new Handler();

  private int toolbarSwatch;

  // Filenames for the playlist and the cache.
  private static final String PLAYLIST_FILENAME = "Podcast25033_playlist.json";
  /**
   * Used by loadCache and saveCache and to pick out this screen's LOADED broadcast from the cache
   * service.
   */
  private static final String CACHE_FILENAME = "Podcast25033_cache.dat";

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Codes 1, 2 and 3 come from requestPermissionForSound and map to ringtone, notification and
   * alarm; a grant runs setAsSound with the remembered track, a denial does nothing.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }

        break;
      }

      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        break;
      }

      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }

        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        break;
      }
    }

    // Pending state is cleared after every result, including codes handed to the superclass, so a
    // stale track index cannot be reused later.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Constructs a "listening to" string describing an audio item.
   *
   * @param item the audio item
   * @return a description of the audio item
   */
  private String describeItem(AudioItem item) {
    // Stays empty when the item is null or has neither title nor URI, in which case the template
    // receives an empty string.
    String desc = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        desc = title;

        // If possible add: album, artist and release date info
        String album = item.album;
        // Each part counts only when non-null and non-empty. Example: title Intro, album Live,
        // artist Band, no date gives Intro (Live, Band) followed by a space and the URI.
        boolean hasAlbum = (album != null && album.length() > 0);
        String artist = item.artist;
        boolean hasArtist = (artist != null && artist.length() > 0);
        String releaseDate = item.date;
        boolean hasDate = (releaseDate != null && releaseDate.length() > 0);

        // The parentheses appear only when at least one of album, artist or date is present; the
        // first present part has no leading comma.
        if (hasAlbum || hasArtist || hasDate) {
          desc += " (";

          if (hasAlbum) {
            desc += album;

            if (hasArtist) {
              desc += ", " + artist;
            }

            if (hasDate) {
              // The raw date string is parsed by DateParser and shown as an abbreviated date
              // without a time.
              desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasArtist) {
            desc += artist;

            if (hasDate) {
              desc += ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          } else if (hasDate) {
            desc += DateUtils.formatDateTime(this, DateParser.parse(releaseDate).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }

          desc += ")";
        }

        if (desc.length() > 0) {
          desc += " ";
        }

        // Add the URI
        desc += item.uri;
      } else {
        // Without a title the URI alone is used; with neither, the description stays empty.
        String uri = item.uri;

        // No title so use the URI
        if (uri != null && uri.length() > 0) {
          desc = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, desc);
  }

  /**
   * The view is looked up lazily because onStop does not keep it; when the layout lacks it, the
   * text is silently dropped.
   */
  private void setCurrentTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  /**
   * Toggles the visibility of the current time text view to make it blink.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Ticks do nothing until currentTimeView has been looked up; the blink is started and
      // stopped by AudioServiceReceiver on pause state changes.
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
  private void syncSeekBar() {
    // Removing pending callbacks first keeps repeated calls from stacking several one-second
    // loops; the updater then runs at once.
    if (seekBar != null) {
      // Both callers check isServiceOnPlaylist first, so audioService is non-null here.
      seekBar.setMax(audioService.getDuration());
      seekBar.removeCallbacks(progressUpdater);
    }
    progressUpdater.run();
  }

  /**
   * Reposts itself every 1000 ms while the service reports playing and stops rescheduling as soon
   * as it does not, so a pause or stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int seekToUse = audioService.getPosition();

        // A position of -1 means the service has none; the bar still takes -1 and the text falls
        // back to 0:00.
        if (seekToUse != -1) {
          seekBar.setProgress(seekToUse);
          setCurrentTimeText(TimeFormatter.formatMillis(seekToUse));
        } else {
          seekBar.setProgress(seekToUse);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 means no colour was found, so the previous swatch is kept.
    if (backgroundColor != -1) {
      toolbarSwatch = backgroundColor;
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }

    int id = v.getId();

    if (id == R.id.play) {
      // Play hands the activity's playlist to the service, marks it active and starts it at the
      // playlist's current index, or at 0 when there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        // Player type 2 is the only value this activity sets, both on the service field and in
        // each PLAYER_TYPE extra.
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int startTrack = 0;

        if (playlist != null) {
          startTrack = playlist.getCurrentIndex();
        }

        i.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", startTrack);
        i.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
        startService(i);
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(i);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(i);
      }
    } else if (id == R.id.prev) {
      // When the service is on this list it moves to the previous track itself; otherwise only the
      // local index moves and the rows are redrawn to mark the new current track.
      if (isServiceOnPlaylist()) {
        Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(i);
      } else if (playlist != null) {
        playlist.previous();

        // Refresh the view to show the new current track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      // Same split as Previous: the service advances when it is on this list, otherwise the
      // playlist advances manually without starting playback.
      if (isServiceOnPlaylist()) {
        Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(i);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);

        // Refresh the view to show the new current track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode po = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      } else {
        Playlist.ShuffleMode po = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
      // from OFF, so the first tap selects ONE_TRACK.
      Playlist.RepeatMode rm = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (rm) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Negative indexes are ignored. The episode screen reads the playlist from the manager's static
   * field. CLEAR_TOP reuses an existing episode screen, and the start waits for the interstitial
   * via ActivityLauncher.
   */
  @Override
  public void onItemClicked(int itemIndex) {
    if (itemIndex >= 0) {
      Intent i = new Intent(this, Podcast25033_Episode.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      i.putExtra("TRACK_INDEX", itemIndex);
      Podcast25033_PlaylistManager.setCurrentPlaylist(playlist);
      AdLoader.showInterstitial(this, new ActivityLauncher(this, i));
    }
  }

  /**
   * Builds the per-episode menu, with item id = track index and group id = action. Without a bound
   * cache service, only the header, Share and Track info are added.
   */
  @Override
  public void onItemContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null) {
      if (playlist.isValidIndex(itemIndex)) {
        AudioItem item = playlist.getItem(itemIndex);

        if (item != null) {
          menu.setHeaderTitle(item.title);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean trackInPlaylist = false;

        // The service holds this list when its playlist matches the activity's; only then can the
        // row be its current track.
        if (audioService != null && playlist.matches(audioService.getPlaylist())) {
          trackInPlaylist = true;
        }

        boolean isPlaying = false;

        // isPlaying means the row is the service's current track, whether it is playing, paused or
        // stopped.
        if (trackInPlaylist && playlist.isCurrent(itemIndex)) {
          isPlaying = true;
        }

        if (cacheService != null) {
          // A remote, non-local item that is not yet cached gets the download and stream entries;
          // anything else takes the play and delete branch below.
          if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
            if (showDownloadOptions) {
              CacheItem.CacheState state = cacheService.getStatus(item.uri);

              // Download entries appear only when the item is not queued, downloading, downloaded
              // or playing; Download and play is also hidden while it streams.
              if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                  && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                  menu.add(CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                }

                menu.add(CONTEXT_GROUP_ID_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
              }
            }

            // Cancel download is offered only while the cache service reports the item as
            // downloading.
            if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
              menu.add(CONTEXT_GROUP_ID_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
            }

            CacheItem.CacheState streamState = cacheService.getStatus(item.uri);

            // Stream is hidden while the item is streaming, downloading, downloaded or playing.
            if (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
                && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
              menu.add(CONTEXT_GROUP_ID_STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
            }

            if (isPlaying) {
              if (audioService.isPlaying()) {
                menu.add(CONTEXT_GROUP_ID_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
              }
            }

            // For the service's current track, Stop appears when playing or paused, plus Rewind
            // once the position is past 0; other rows get Rewind only when the cache holds saved
            // progress above 0.
            if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
              menu.add(CONTEXT_GROUP_ID_STOP, itemIndex, 0, R.string.audio_context_menu_stop);

              if (audioService != null && audioService.getPosition() > 0) {
                menu.add(CONTEXT_GROUP_ID_RESTART, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
            } else {
              if (cacheService.getProgress(item.uri) > 0) {
                menu.add(CONTEXT_GROUP_ID_RESTART, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
            }
          } else {
            // For local or cached items the playlist's own state decides: Play is offered unless
            // this row is current and playing, and Pause, Stop and Rewind follow that state.
            AudioService.PlaybackState state = playlist.state;

            if (!isPlaying || state != AudioService.PlaybackState.Playing) {
              menu.add(CONTEXT_GROUP_ID_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
            }

            if (isPlaying) {
              if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                menu.add(CONTEXT_GROUP_ID_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
              }

              if (state != AudioService.PlaybackState.Stopped) {
                menu.add(CONTEXT_GROUP_ID_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
              }

              if (audioService != null && audioService.getPosition() > 0) {
                menu.add(CONTEXT_GROUP_ID_RESTART, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
            } else {
              if (cacheService.getProgress(item.uri) > 0) {
                menu.add(CONTEXT_GROUP_ID_RESTART, itemIndex, 0, R.string.audio_context_menu_rewind);
              }
            }

            // Delete is offered only for items the cache service reports as cached.
            if (item != null && cacheService.isCached(item.uri)) {
              menu.add(CONTEXT_GROUP_ID_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
            }
          }
        }

        // Share and Track info are added for each valid index, even when no cache service is
        // bound.
        if (canShare) {
          menu.add(CONTEXT_GROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
        menu.add(CONTEXT_GROUP_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
    }
  }

  private void setStatusText(String statusText) {
    // Stored even when the view is missing so onSaveInstanceState can carry it across recreation.
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * Group ids name the action and item ids carry the track index; the sound groups 1 to 3 also
   * equal the permission request codes passed on from onContextItemSelected.
   */
  private static final int CONTEXT_GROUP_ID_RINGTONE = 1;
  private static final int CONTEXT_GROUP_ID_NOTIFICATION = 2;
  private static final int CONTEXT_GROUP_ID_ALARM = 3;
  private static final int CONTEXT_GROUP_ID_SHARE = 4;
  private static final int CONTEXT_GROUP_ID_TRACK_INFO = 6;
  private static final int CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_GROUP_ID_DOWNLOAD = 12;
  private static final int CONTEXT_GROUP_ID_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_GROUP_ID_STREAM = 14;
  private static final int CONTEXT_GROUP_ID_PLAY = 15;
  private static final int CONTEXT_GROUP_ID_PAUSE = 16;
  private static final int CONTEXT_GROUP_ID_STOP = 17;
  private static final int CONTEXT_GROUP_ID_RESTART = 18;
  private static final int CONTEXT_GROUP_ID_DELETE = 19;

  /**
   * The item id is the track index set in onItemContextMenu. An id of -1 and unknown groups
   * go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int trackIndex = item.getItemId();

    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case CONTEXT_GROUP_ID_RINGTONE: {
          if (canSetRingtone) {
            // With write-settings access the flow goes straight to the storage permission step;
            // without it the system settings screen comes first, and both remember the request
            // code and track.
            if (canWriteSettings()) {
              requestPermissionForSound(1, trackIndex);
            } else {
              requestWriteSettingsPermission(1, trackIndex);
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_NOTIFICATION: {
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              requestPermissionForSound(2, trackIndex);
            } else {
              requestWriteSettingsPermission(2, trackIndex);
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_ALARM: {
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              requestPermissionForSound(3, trackIndex);
            } else {
              requestWriteSettingsPermission(3, trackIndex);
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_SHARE: {
          if (canShare) {
            Intent i = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);

              if (audioItem != null) {
                String desc = describeItem(audioItem);

                if (desc.length() == 0) {
                  // Falls back to a generic listening-to message built from the app name when the
                  // description is empty.
                  desc = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, desc);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (i != null) {
              startActivity(i);
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_TRACK_INFO: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
              audioItem.type.isLiveStream();
              // Set before showDialog(3) because onPrepareDialog for that id reads it to pick and
              // start the fetch.
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_STREAM: {
          // Stream and Play share playTrackAt, which resumes from the cached progress when one is
          // stored.
          playTrackAt(trackIndex);
          break;
        }

        case CONTEXT_GROUP_ID_PLAY: {
          playTrackAt(trackIndex);
          break;
        }

        case CONTEXT_GROUP_ID_PAUSE: {
          // Pause acts only when the service holds this list and the chosen row is its current
          // track; otherwise the choice is silently ignored.
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(i);
          }

          break;
        }

        case CONTEXT_GROUP_ID_STOP: {
          // Same guard as Pause, so stopping a row the service is not playing does nothing.
          if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(i);
          }

          break;
        }

        case CONTEXT_GROUP_ID_RESTART: {
          boolean show = false;

          if (audioService != null && playlist != null) {
            // For the current track the service seeks to 0 and the saved progress is cleared; for
            // another track only the saved progress is cleared, so playTrackAt later passes a seek
            // of 0.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
              audioService.playerType = 2;
              audioService.setActive(true);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }

              show = true;

            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
              show = true;
            }

            if (show) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_DELETE: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
              // With a bound cache service the delete is direct; otherwise a DELETE intent with
              // the item URI starts the cache service to do it.
              if (cacheService != null) {
                cacheService.delete(audioItem.uri);
              } else {
                Intent cacheIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_DOWNLOAD: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Only remote, non-live items can be downloaded; the third download argument and the
            // AUTOPLAY extra are false here and true for Download and play.
            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                // Initiate a download
                Intent cacheIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_DOWNLOAD_AND_PLAY: {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                // Initiate a download
                Intent cacheIntent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev459376.app636516.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
            }
          }

          break;
        }

        case CONTEXT_GROUP_ID_CANCEL_DOWNLOAD: {
          // Cancelling needs a bound cache service; without one the choice does nothing.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }

          break;
        }

        default: {
          // Unknown groups are left to the superclass, which decides the returned handled flag.
          handled = super.onContextItemSelected(item);

          break;
        }
      }
    } else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  void showTrackInfo(final AudioItem item, final ShoutcastStatus status) {
    // Clearing the task and pending item first means a later cancel of dialog 3 finds no fetch to
    // cancel.
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (uiHandler != null) {
      // Posting through uiHandler, created with the activity, runs the dialog swap on the main
      // thread whichever thread calls this.
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // Clear the loading dialog and put up the track info dialog
          removeDialog(3);

          applyTrackInfo(item, status);

          // New info always opens scrolled to the top; only a recreation restores an earlier
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private boolean canWriteSettings() {
    boolean canWriteSettings = true;

    // Before API 23 writing settings needs no runtime grant, so the method returns true.
    if (Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }

    return canWriteSettings;
  }

  private void requestPermissionForSound(int requestCode, int trackIndex) {
    // The code and track are stored first because the rationale dialog and the system prompt both
    // answer later through other callbacks.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; the permission is requested again once the user
        // accepts it.
        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Uses the stored code, not the parameter, so the result reaches
                // onRequestPermissionsResult under the same sound type.
                ActivityCompat.requestPermissions(Podcast25033.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

                break;
              }

              default: {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Storage permission is already granted, so the sound is set at once and the pending state
      // cleared.
      switch (requestCode) {
        case 1: {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }

        case 2: {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

        case 3: {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }

        default: {
          break;
        }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Positive opens the system write-settings screen for this package; the return lands in
    // onActivityResult with REQUEST_CODE_WRITE_SETTINGS, while Cancel, other buttons or backing
    // out clear the pending state.
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

            break;
          }

          case DialogInterface.BUTTON_POSITIVE: {
            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:net.mivorio.dev459376.app636516"));
            startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);

            break;
          }

          default: {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.popup_go, listener).setNegativeButton(R.string.popup_cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      // Returning from the settings screen retries the storage permission step when access is now
      // granted and both pending values are set; otherwise the request is dropped.
      if (canWriteSettings()) {
        // Retry the action now that the permission has been granted
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestPermissionForSound(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    // The superclass still sees every result, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void playTrackAt(int index) {
    if (playlist != null) {
      // The playlist's current index moves even when no item or service is found below.
      playlist.setCurrentIndex(index);
    }

    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      // The item is read through the adapter, so nothing plays before the adapter exists.
      item = (AudioItem) adapter.getItem(index);
    }

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", index);

        if (cacheService != null) {
          int seekTo = cacheService.getProgress(item.uri);

          // Saved progress from the cache service is passed as the seek position when it is 0 or
          // more, so a track stopped part-way resumes where it left off.
          if (seekTo >= 0) {
            i.putExtra("net.mivorio.dev459376.app636516.extra.SEEK_TO", seekTo);
          }
        }

        startService(i);

        // Make sure the track name in the description shows the new track
        trackTitleView = null;

        // Binding with the play intent lets the connection callback fill audioService if it was
        // not yet bound.
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }

  private void setAsSound(int trackIndex, int type) {
    // Checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and for ringtones a phone radio; only then does SetRingtoneService start.
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }

        if (item != null) {
          if (!item.type.isLiveStream()) {
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            boolean isWifi = false;

            // A phone type of NONE blocks only ringtones; notification and alarm sounds still go
            // through.
            if (tManager != null && tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
              isWifi = true;
            }

            if (isWifi && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              // The service receives the item, the playlist folder and the sound type; its outcome
              // is broadcast to SetRingtoneReceiver.
              ringtoneIntent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_TYPE", type);
              startService(ringtoneIntent);
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String soundTypeName(int type) {
    String name;

    // Any type other than the three RingtoneManager constants throws; setAsSound is called only
    // with those three here.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }

      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return name;
  }

  private void expandPlaylist() {
    // Publishes a new empty playlist with the screen's name and modes in the manager's static
    // slot, then asks the manager to fill it from the four resource arrays and save it to
    // PLAYLIST_FILENAME.
    Intent bgIntent = new Intent("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25033_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Podcast25033/podcast_playlist_636516_459376_25033";
    builder.sourceType = Playlist.ListMode.MANUAL;
    builder.shuffleMode = currentPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.activityClassName = "net.mivorio.dev459376.app636516.Podcast25033_Episode";
    Podcast25033_PlaylistManager.setCurrentPlaylist(builder.build());
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25033_track_files);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25033_track_titles);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25033_track_descriptions);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25033_track_types);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(bgIntent);
    // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
    showRefreshProgress();
  }

  void refreshAdapter() {
    if (recyclerView != null) {
      // The adapter is created once; later calls only swap in the current playlist and, when
      // bound, the cache service.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast25033));
      } else {
        EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);

          if (cacheService != null) {
            adapter.setCacheSource(cacheService);
          }
        }
      }

      // Move the list to the user's previously selected list item. If this is the first time
      // the list has been displayed, this should move the list to item 0.
      SharedPreferences data = getPreferences(MODE_PRIVATE);

      if (data != null) {
        // listIndex is written by savePlaybackState; without a saved value the list scrolls to row
        // 0.
        int index = data.getInt("listIndex", 0);

        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }

      if (pendingAutoPlay && playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());

        // Auto-play starts track 0 only when the service is stopped, or paused on another list, so
        // paused playback of this list is not restarted.
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrackAt(0);
        }

        pendingAutoPlay = false;
      }
    }
  }

  private Playlist.ShuffleMode currentPlayOrder() {
    // Starts from SEQUENTIAL; the fallbacks below apply only while playOrder is null.
    Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.shuffleMode;
      } else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      } else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playOrder;
  }

  private Playlist.RepeatMode playlistRepeatModeDefault() {
    // The repeat mode a loaded or expanded list takes when no playlist is on screen yet.
    return Playlist.RepeatMode.OFF;
  }

  void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is saved, or 0 when none is fully visible; for example rows 3
      // partly and 4 fully visible store 4.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == -1) {
        index = 0;
      }

      SharedPreferences data = getPreferences(MODE_PRIVATE);

      if (data != null) {
        SharedPreferences.Editor editor = data.edit();

        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            // Player state and current track are stored with the scroll position; commit writes
            // them synchronously.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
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
            // Cancelling the progress dialog stops the fetch and forgets the pending item only
            // while a fetch is running.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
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

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Podcast25033_activity_title);

    recyclerView = findViewById(R.id.recycler);
    // The layout manager is kept in a field because refreshAdapter scrolls with it and
    // savePlaybackState reads its first visible row.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means the podcast id has not been looked up yet.
    if (podcastId == -1) {
      // Looked up only while the field still holds -1.
      podcastId = AppUtils.getScreenIndex(this);
    }

    boolean trackInfoPending = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // Track info counts as pending when a fetch was under way or the dialog was open when the
      // activity was recreated.
      trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setStatusText(statusText);
      }

      // The saved refresh flags are restored before the playlist branch below, which may overwrite
      // them.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    pendingAutoPlay = false;

    // When the manager is not already loading, an expandable list is loaded from file with a
    // one-day max age, and a fixed list is built from the resource arrays and shown at once.
    if (!Podcast25033_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25033_track_types, R.array.Podcast25033_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Load the playlist from the configured file
        long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;

        // A max age of 0 is passed instead while track info was being shown or fetched before
        // recreation.
        if (showingTrackInfo || trackInfoPending) {
          maxAgeMilliSecs = 0;
        }

        loadPlaylist(maxAgeMilliSecs);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast25033/podcast_playlist_636516_459376_25033";
        // addTracks fills the builder from the four resource arrays; its returned builder carries
        // the modes and the episode screen class.
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast25033_track_files, R.array.Podcast25033_track_titles, R.array.Podcast25033_track_descriptions, R.array.Podcast25033_track_types);
        trackBuilder.sourceType = Playlist.ListMode.MANUAL;
        trackBuilder.shuffleMode = currentPlayOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.activityClassName = "net.mivorio.dev459376.app636516.Podcast25033_Episode";
        playlist = trackBuilder.build();

        refreshAdapter();
      }
    } else {
      // While the manager is busy, the list arrives later by broadcast; only a fresh start
      // recomputes the refresh flags, since recreation restored them above.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25033_track_types, R.array.Podcast25033_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion still running gets its spinner back, applied at once or when the menu
      // appears.
      if (Podcast25033_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Initiate a load of ads
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  private void loadPlaylist(long maxAgeMilliSecs) {
    // The max age is passed through unchanged; the manager answers with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the list.
    Intent bgIntent = new Intent("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.LOAD", null, this, Podcast25033_PlaylistManager.class);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(bgIntent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share action is forced onto the toolbar with its icon when showShareAction is set and
    // removed otherwise.
    if (showShareAction) {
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

    // The refresh item stays only for expandable lists, and a spinner requested before the menu
    // existed is applied now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);

    if (item != null) {
      // Go to current track is shown only when the service holds this list and it has a current
      // index; supportInvalidateOptionsMenu after binds and list changes re-runs this check.
      if (playlist != null && audioService != null) {
        boolean trackInPlaylist = false;

        if (playlist.matches(audioService.getPlaylist())) {
          trackInPlaylist = true;
        }

        int currentTrack = playlist.getCurrentIndex();
        boolean showGotoTrack = false;

        if (trackInPlaylist && currentTrack != -1) {
          showGotoTrack = true;
        }

        item.setVisible(showGotoTrack);
      } else {
        // Hide the goto current track item when there is no current track.
        item.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      // The mode goes to the service, the playlist and a shared preferences file under
      // REPEAT_MODE, so each keeps the same value.
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences data = getSharedPreferences("net.mivorio.dev459376.app636516.SoundBoardActivity", MODE_PRIVATE);
    if (data != null) {
      SharedPreferences.Editor editor = data.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Menu choices pass null and show no toast; the repeat indicator passes a message.
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.preferences: {
        Intent i = new Intent(this, PodcastPreferences.class);
        startActivity(i);
        handled = true;
        break;
      }

      case R.id.share: {
        String str = "";
        // Sharing prefers the service's now-playing text plus the item URI, skipping the no-track
        // placeholder; otherwise the playlist's current item is described.
        if (audioService != null && audioService.hasTrack()) {
          String track = audioService.getNowPlayingText();
          if (track != null && track.length() > 0
              && !track.equals(getString(R.string.no_track))) {
            str = getString(R.string.listening_to, track);
          }

          AudioItem audioItem = audioService.getCurrentItem();

          if (audioItem != null) {
            if (str.length() > 0) {
              str += " ";
            }

            str += audioItem.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            str = describeItem(audioItem);
          }
        }

        // Fall back to a generic "listening to" message
        if (str.length() == 0) {
          str = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, str);
        startActivity(i);
        handled = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        handled = true;
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved before expanding so refreshAdapter can scroll back to it
        // when the new list arrives.
        savePlaybackState();
        expandPlaylist();
        handled = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SHUFFLE;
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }

      case R.id.repeat_mode_off: {
        // Repeat choices count as handled only with a playlist; without one the superclass gets
        // the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.goto_current_track: {
        boolean trackInPlaylist = false;

        if (playlist != null && audioService != null) {
          if (playlist.matches(audioService.getPlaylist())) {
            trackInPlaylist = true;
          }

          int currentTrack = playlist.getCurrentIndex();

          // Opens the episode screen on the service's current track, publishing the playlist first
          // as in onItemClicked but without the interstitial.
          if (trackInPlaylist && currentTrack != -1) {
            Intent i = new Intent(this, Podcast25033_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", currentTrack);
            Podcast25033_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(i);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        handled = true;
        break;
      }

      default: {
        break;
      }
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Scroll position and playback state are saved each time the activity pauses.
    savePlaybackState();
    configRetained = false;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running metadata fetch is cancelled so it cannot reach this activity after destruction.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
  }

  /**
   * Fills in the track info fields from an audio item and its shoutcast status, if any.
   */
  private void applyTrackInfo(AudioItem item, ShoutcastStatus shoutcastStatus) {
    // ShoutcastStatus.empty() is compared by reference. With stream details, the title becomes the
    // item title, a blank line, then the song title, and a status of 0 reads as offline. Artist,
    // album and year are always cleared, which hides their sections in the dialog.
    if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
      String eol = System.getProperty("line.separator");

      // First set the main title for the dialog
      if (shoutcastStatus.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + eol + eol + shoutcastStatus.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      // Next build the shoutcast status text
      trackInfoShoutcast = ((shoutcastStatus.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          + eol + getString(R.string.metadata_current_listeners, shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners)
          + eol + getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners)
          + eol + getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners)
          + eol + getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
    } else {
      // No shoutcast metadata available
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewBadHtml(String uri) {
    // Any non-null URI other than lastBadHtml counts as new, including when lastBadHtml is null; a
    // null URI never does.
    return (uri != null && !uri.equals(lastBadHtml));
  }

  private boolean isCachedFile(String uri) {
    // Checks that the cache service's path for the URI exists on disk; without a bound service or
    // with an empty URI the answer is false.
    boolean isCached = false;

    if (cacheService != null) {
      if (uri != null && uri.length() > 0) {
        File cachedFile = new File(cacheService.getPath(uri));

        if (cachedFile.exists()) {
          isCached = true;
        }
      }
    }

    return isCached;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving it.
    if (playlistExpandable) {
      if (!Podcast25033_PlaylistManager.isSaving(this)) {
        // Save the playlist in a background service.
        savePlaylist();
      }
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    if (serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // The adapter drops the cache source before the unbind so it stops reading from the service.
    EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

    if (adapter != null) {
      adapter.setCacheSource(null);
    }

    if (cacheBindRequested) {
      // The cache is saved only while connected, then the bind is released even if the connection
      // never arrived.
      if (cacheServiceBound) {
        cacheService.saveCache(CACHE_FILENAME);
      }
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
    }

    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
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

    // The views are dropped and looked up again on the next onStart or status update.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  private void showRefreshProgress() {
    // Without the refresh item the request is only remembered; onCreateOptionsMenu applies it
    // later.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  private void savePlaylist() {
    // The playlist is published in the manager's static slot first because the save intent names
    // only the file; the PLAYLIST_SAVED reply is ignored.
    Intent bgIntent = new Intent("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.action.SAVE", null, this, Podcast25033_PlaylistManager.class);
    bgIntent.putExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Podcast25033_PlaylistManager.setCurrentPlaylist(playlist);
    startService(bgIntent);
  }

  void startAudioService() {
    // Binds only when neither bound nor already requested; audioConnection then links the service
    // to this playlist.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      Intent intent = new Intent("net.mivorio.dev459376.app636516.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      // If the playlist manager expanded a new version of the playlist, update the
      // activity's playlist.
      AdLoader.resetInterstitial();
      // EXPANDED re-runs the expansion, SAVED reloads from file with a one-day max age, and other
      // statuses leave the list as it is.
      PlaylistStatus status = Podcast25033_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Get the stream vs download preference.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    seekBar = findViewById(R.id.seekbar);
    startAudioService();

    // Both services are bound here and released in onStop, so they are tied to the visible
    // lifetime of the screen.
    if (!cacheServiceBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("net.mivorio.dev459376.app636516.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only while its field is null, and onStop nulls the field after
    // unregistering, so none is registered twice.
    if (cacheReceiver == null) {
      IntentFilter cacheIntentFilter = new IntentFilter("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED");
      cacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE");
      cacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED");
      cacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED");
      cacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED");
      cacheIntentFilter.addAction("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR");
      cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();

      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, cacheIntentFilter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev459376.app636516.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioServiceFilter);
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

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The key names must match those read in onCreate, including LastBad7Html.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The live scroll offset is saved only while the info dialog shows; otherwise the key is
    // omitted and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      // Save the current scroll position for restore later
      View v = trackInfoView.findViewById(R.id.scrollview);

      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flag that this is a configuration change and not a user-driven exit
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      // Each section is shown with its text when non-empty and hidden with its heading and
      // separator when empty; artist, album and year are cleared by applyTrackInfo, so they stay
      // hidden.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View separatorView;

        textView = trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            // A missing or empty title shows a placeholder instead of blank text.
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        separatorView = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        separatorView = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        separatorView = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        separatorView = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new text is laid out; scrolling at once
            // would use the old height.
            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }

          if (separatorView != null) {
            separatorView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem ai = pendingTrackInfoItem;

      if (ai != null) {
        // A live stream with a URI other than lastBadHtml fetches shoutcast status; otherwise only
        // playlist info is shown, with the empty status.
        if (ai.type.isLiveStream()) {
          // A live stream: try to fetch the shoutcast status unless this URI already failed.
          if (isNewBadHtml(ai.uri)) {
            pendingTrackInfoItem = ai;

            ShoutcastFetchTask.TrackInfoListener shoutcastListener = new TrackInfoListenerAdapter(this, ai);

            ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(shoutcastListener);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(ai.uri);
          } else {
            // All we can do is display the playlist info.
            showTrackInfo(ai, ShoutcastStatus.empty());
          }
        } else {
          // Non-live items are read from an app asset or fetched from their URI, and the callback
          // receives both the activity and the item.
          pendingTrackInfoItem = ai;

          PlaylistLoadCallback listener = new PlaylistLoadedCallback(this, ai);

          if (ai.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;

            try {
              String fileName = ai.uri;
              String currentAudioFolder = (playlist != null) ? playlist.folder : null;

              // The playlist folder, when set, prefixes the asset name; for example folder audio
              // and URI ep1.mp3 open audio/ep1.mp3.
              if (currentAudioFolder != null && !"".equals(currentAudioFolder)) {
                fileName = currentAudioFolder + "/" + fileName;
              }

              assetTask.execute(getAssets().openFd(fileName));
            } catch (IOException ex) {
              ex.printStackTrace();

              // An asset that cannot be opened clears the fetch state and shows the info available
              // from the item itself.
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (uiHandler != null) {
                uiHandler.post(new ShowTrackInfoRunnable(this, ai));
              }
            }
          } else {
            TrackInfoFetchTask listenerTask = new TrackInfoFetchTask(listener);
            trackInfoTask = listenerTask;
            listenerTask.execute(ai.uri);
          }
        }
      } else {
        // With no item to describe, an unable-to-get-info message is posted instead.
        if (uiHandler != null) {
          uiHandler.post(new UnableToGetInfoRunnable(this));
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private void startCacheRefresh() {
    // Called after each service connection and each LOADED broadcast for this cache file; the
    // field holds the latest task so onStop can cancel it.
    cacheRefreshTask = new CacheRefreshTask();

    if (cacheRefreshTask != null) {
      cacheRefreshTask.execute();
    }
  }

  /**
   * Brings the cache service's item states in line with the playlist and the audio service.
   */
  final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
    public CacheRefreshTask() {
    }

    /**
     * Runs off the main thread and reads the activity's fields directly, the playlist once at the
     * start. For each item it clears the cached flag when caching is off or the file is gone, and
     * it restarts QUEUED downloads when queueing is on. It also turns PLAYING or STREAMING into
     * STOPPED for any item the service is not playing from this list. After that, the current
     * track's state is taken from the audio service, so the stop pass has to come first.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean cacheListIsDirty = false;
      // A list that a load or expand puts in the field meanwhile is not mixed in.
      Playlist playlist = Podcast25033.this.playlist;

      // Nothing is checked until both the playlist and the cache service exist.
      if (playlist != null && cacheService != null) {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean trackInPlaylist = playlist.matches(audioService.getPlaylist());
          AudioItem currentItem;

          if (trackInPlaylist) {
            // When the service plays another list, an empty item stands in for its current one.
            currentItem = audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }

          int size = playlist.size();

          // Cancellation is checked each iteration, so onStop stops the walk part-way.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameItem(currentItem);

              if (cacheService.contains(uri)) {
                CacheItem cacheItem = cacheService.getItem(uri);

                if (cacheItem.downloaded) {
                  boolean removePermanent = true;

                  // The downloaded flag survives only with storage available and the file present;
                  // unmounted storage clears it even if the file still exists.
                  if (storageAvailable && isCachedFile(uri)) {
                    removePermanent = false;
                  }

                  if (removePermanent) {
                    cacheService.setFinished(uri, false);
                    cacheListIsDirty = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                // With auto-download on, queued remote non-live items are handed back to download
                // without autoplay.
                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri, false, false);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!trackInPlaylist || !isCurrent) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    cacheListIsDirty = true;
                  }
                }
              }

              // Go with the audio service's understanding of the current track's state.
              if (trackInPlaylist && isCurrent) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    cacheListIsDirty = true;
                  } else {
                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    cacheListIsDirty = true;
                  }
                } else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheListIsDirty = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the downloaded-flag check runs; playing and queued
          // states are left alone.
          int size = playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
                  && !(storageAvailable && isCachedFile(uri))) {
                cacheService.setFinished(uri, false);
                cacheListIsDirty = true;
              }
            }
          }
        }
      }

      return cacheListIsDirty;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean cacheListIsDirty) {
      // The list redraws only when some cache state changed and the task was not cancelled.
      if (!isCancelled() && cacheListIsDirty && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Connection to the audio cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName cn, IBinder binder) {
      // The binder carries the service reference; the connection flag is set before the cache is
      // loaded.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;

      // Loading the saved cache triggers a LOADED broadcast, which starts another refresh.
      cacheService.loadCache(CACHE_FILENAME);

      if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
        // The audio service is marked active when it already holds this list.
        audioService.setActive(true);
      }

      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCacheSource(cacheService);
      }

      // The refresh here runs alongside the one the LOADED broadcast starts.
      startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
      cacheServiceBound = false;
      adapterCacheList = null;

      // On disconnect the adapter stops reading cache states, while the field keeps its last
      // reference.
      EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setCacheSource(null);
      }
    }
  };

  /**
   * Connection to the audio service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // Runs on the main thread once the bind succeeds. If the service already holds a non-empty
    // playlist that matches this one, the activity switches to the service's instance, so both
    // share the current index and playback state. If the service's playlist is null or empty, the
    // activity's playlist is handed to the service instead. A non-empty playlist that does not
    // match this one is left alone, so another list keeps playing.
    @Override
    public final void onServiceConnected(ComponentName cn, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      // If the service already has this playlist, take the service's copy; otherwise give
      // the service the activity's playlist.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setActive(true);

            EpisodeListAdapter adapter = (EpisodeListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // The refresh runs after the choice of playlist instance, so it compares against whichever
        // list the activity now holds.
        startCacheRefresh();

        if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
        // The seek bar starts tracking only when the service is on this list.
        if (isServiceOnPlaylist()) {
          syncSeekBar();
        }
      }

      // Rebuilds the options menu so Go to current track reflects the new service.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName cn) {
      serviceBound = false;
    }
  };

  /**
   * The broadcast listener for playlist manager broadcast events.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean trackInPlaylist;
      Playlist.ShuffleMode po;
      Playlist.RepeatMode rm;
      String action = intent.getAction();

      if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        trackInPlaylist = false;

        if (audioService != null) {
          // The new list goes to the service when the service has no list or its list matches the
          // one on screen.
          if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
            trackInPlaylist = true;
          }
        }

        // Every loaded or expanded playlist takes the repeat mode of the list on screen (OFF
        // without one) and the activity's play order, whatever was stored with it.
        rm = (playlist != null) ? playlist.repeatMode : playlistRepeatModeDefault();
        po = currentPlayOrder();

        Playlist loadedPlaylist = Podcast25033_PlaylistManager.getPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = rm;
          playlist.shuffleMode = po;
          // attachPlaylist syncs position and state with the service before the adapter shows the
          // list, and the loaded list is then saved back to file.
          attachPlaylist(playlist);
          refreshAdapter();
          savePlaylist();

          if (trackInPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A list that could not be loaded is rebuilt by expansion.
        expandPlaylist();
      } else if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        trackInPlaylist = false;

        if (audioService != null) {
          if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
            trackInPlaylist = true;
          }
        }

        // Handled like a load, except no save is requested here and the refresh spinner is hidden
        // at the end.
        rm = (playlist != null) ? playlist.repeatMode : playlistRepeatModeDefault();
        po = currentPlayOrder();

        Playlist expandedPlaylist = Podcast25033_PlaylistManager.getPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = rm;
          playlist.shuffleMode = po;
          attachPlaylist(playlist);
          refreshAdapter();

          if (trackInPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        hideRefreshProgress();
      } else if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Ignore
      } else if ("net.mivorio.dev459376.app636516.Podcast25033.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev459376.app636516.PlaylistManager.extra.STATUS");

        if (status != null) {
          // valueOf throws for a name that is not a PlaylistStatus constant; only ERROR_EXPANDING
          // is acted upon.
          PlaylistStatus eventCode = PlaylistStatus.valueOf(status);

          switch (eventCode) {
            case ERROR_EXPANDING: {
              hideRefreshProgress();
              break;
            }

            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Hands a newly loaded or expanded playlist to the audio service and keeps the service's place
   * in it. If the service holds a playlist that does not match the new one, it returns early and
   * leaves the service untouched. Otherwise it finds the service's current track in the new list
   * and copies the service's playback state across before the swap.
   */
  private void attachPlaylist(Playlist activityPlaylist) {
    if (audioService != null && activityPlaylist != null) {
      // A service without a playlist simply receives the new one below.
      Playlist pl = audioService.getPlaylist();

      if (pl != null) {
        Playlist.reset();

        // When the service already holds the same playlist object, the index search is skipped and
        // only the state is copied.
        if (!pl.isSameObject(playlist)) {
          if (!pl.matches(activityPlaylist)) {
            return;
          }

          // Find the service's current track in the activity's playlist.
          int index = pl.getCurrentIndex();

          // When the service's index is unset or points at a different item than it plays, the
          // current item is looked up in the new list by item, then by URI; for example an item
          // found at 7 sets index 7, and one not found leaves the index unchanged.
          if (index == -1 || !AudioItem.isSameItem(pl.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();

            if (current != null) {
              index = activityPlaylist.indexOf(current);

              if (index == -1) {
                index = activityPlaylist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }

          if (activityPlaylist.isValidIndex(index)) {
            activityPlaylist.setCurrentIndex(index);
          }
        }

        // The service's playback state is copied whenever it holds a playlist, so the rows show
        // the right state after the swap.
        activityPlaylist.state = audioService.getState();
      }

      audioService.setPlaylist(activityPlaylist);
      audioService.playerType = 2;
    }
  }

  private boolean isServiceOnPlaylist() {
    // True only when both the service and the playlist exist and the service's list matches this
    // one.
    boolean serviceOnPlaylist = false;

    if (audioService != null) {
      if (playlist != null) {
        if (playlist.matches(audioService.getPlaylist())) {
          serviceOnPlaylist = true;
        }
      }
    }

    return serviceOnPlaylist;
  }

  /**
   * The broadcast listener for audio cache broadcast events.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Status changes only redraw the rows; the adapter reads states from the cache service.
      if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.mivorio.dev459376.app636516.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // A finished or already-cached download with AUTOPLAY set starts playing its track, but
        // only when its URI is on this playlist.
        String uri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          int index;

          if (playlist != null) {
            index = playlist.indexOfUri(uri);
          } else {
            index = -1;
          }

          if (index != -1) {
            boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev459376.app636516.extra.AUTOPLAY", false);

            if (autoPlay) {
              // Start playing the downloaded file
              if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
              }

              // The play intent names the service class directly, so it works before the bind
              // completes; startAudioService then binds if needed.
              Intent i = new Intent("net.mivorio.dev459376.app636516.audio.action.PLAY", null, Podcast25033.this, AudioService.class);
              i.putExtra("net.mivorio.dev459376.app636516.extra.TRACK_INDEX", index);
              i.putExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 2);
              startService(i);

              // Bind to the audio service if not already bound
              startAudioService();
            }
          }
        }
      } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FROM_URI");

        // The deletion toast appears only for URIs on this playlist.
        if (fromUri != null && fromUri.length() > 0) {
          boolean onPlaylist = false;

          if (playlist != null) {
            int index = playlist.indexOfUri(fromUri);

            if (index != -1) {
              onPlaylist = true;
            }
          }

          if (onPlaylist) {
            Toast.makeText(Podcast25033.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.FILENAME");

        // Only the LOADED broadcast for this screen's cache file triggers a refresh and redraw.
        if (fileName != null && fileName.equals(CACHE_FILENAME)) {
          startCacheRefresh();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do
      } else if ("net.mivorio.dev459376.app636516.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");

        // Cache errors with a non-empty message are shown as a long toast.
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast25033.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The broadcast listener for audio broadcast events.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // All audio broadcasts are ignored while the service plays another list, so this screen's
      // controls never follow a different playlist.
      if (isServiceOnPlaylist()) {
        if ("net.mivorio.dev459376.app636516.broadcast.STATE_CHANGED".equals(action)) {
          // The elapsed time blinks while paused and shows steadily otherwise.
          if (AudioService.PlaybackState.Paused.name().equals(intent.getStringExtra("net.mivorio.dev459376.app636516.extra.STATE"))) {
            blinkTask.start();
          } else {
            blinkTask.stop();
            if (currentTimeView != null) {
              currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          // A state change rereads the duration and restarts the one-second updater, which stops
          // itself when playback is not running.
          syncSeekBar();
          intent.getIntExtra("net.mivorio.dev459376.app636516.extra.PLAYER_TYPE", 0);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("net.mivorio.dev459376.app636516.broadcast.POSITION_CHANGED".equals(action)) {
          // A missing position counts as 0, which moves the bar and shows the formatted time.
          int pos = intent.getIntExtra("net.mivorio.dev459376.app636516.extra.SEEK_POSITION", 0);
          if (seekBar != null) {
            seekBar.setProgress(pos);
          }
          setCurrentTimeText(TimeFormatter.formatMillis(pos));
        } else if ("net.mivorio.dev459376.app636516.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // Nothing to update
        } else if ("net.mivorio.dev459376.app636516.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to update
        } else if ("net.mivorio.dev459376.app636516.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("net.mivorio.dev459376.app636516.extra.ERROR_MESSAGE");

          if (errorMessage != null) {
            // Error text replaces the track title line and is kept for recreation.
            setStatusText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Registered for RINGTONE_SET and ERROR in onStart and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"net.mivorio.dev459376.app636516.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev459376.app636516.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
