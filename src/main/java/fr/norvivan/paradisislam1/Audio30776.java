/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with caching and
 * downloads handled by a bound AudioCacheService. Local broadcasts from both services and from the
 * playlist manager service keep the control bar, seek bar and rows in step with the player. The
 * playlist is built in one of two ways: straight from resource arrays, or through
 * Audio30776_PlaylistManager, which loads, expands and saves a JSON copy and reports back to
 * PlaylistManagerReceiver. onStart binds the services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Long-press menus route each track to ringtone setting
 * (after permission prompts), sharing, track info dialogs filled by background metadata tasks, or
 * cache actions, while CacheSyncTask reconciles cache entries with files and player state in the
 * background.
 */
package fr.norvivan.paradisislam1;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens to clicks on the control bar buttons registered in onCreate, and serves as the adapter's
 * track-click and context-menu listener. Row taps reach onTrackSelected, and long-press menus are
 * built by buildContextMenu and answered by onContextItemSelected.
 */
public class Audio30776 extends AndromoActivity
  implements View.OnClickListener,
  PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  private static boolean initialized = true;
  /**
   * One checker serves all instances; isParentReachable asks it with the "material" key.
   */
  private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
  /**
   * Stays -1 until onCreate resolves it through AppConfig; the share texts use it to look up the
   * app title.
   */
  int themeIndex;
  /**
   * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it from the live
   * view, onCreate restores it, and onPrepareDialog scrolls back to it once the description is
   * set. showTrackInfo resets it to 0 for each new item.
   */
  int trackInfoScrollY;
  /**
   * These six texts are what the track info dialog shows. fillTrackInfo writes them and
   * onPrepareDialog reads them, and they round-trip through the saved bundle so a recreated dialog
   * keeps its content. A null or empty value hides that section's heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind dialog 3. It is saved as "GettingTrackInfo", and a
   * restored non-null value makes onCreate treat track info as requested. showTrackInfo and a
   * cancelled progress dialog clear it.
   */
  AudioItem pendingItem;
  /**
   * The metadata task running for pendingItem. It is cancelled with interruption when the progress
   * dialog is cancelled or the activity is destroyed.
   */
  LoaderTask pendingTask;
  /**
   * Compared by isNewStatusHtml: a live stream whose uri equals it gets empty info without a
   * ShoutcastMetadataTask being started. Carried across restarts under the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * Set when showTrackInfo opens dialog 2 and cleared by that dialog's OK button or cancel;
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
   * compare it with the no_track string to decide whether a title may be replaced, and it is saved
   * across restarts.
   */
  private String statusText;
  /**
   * Service instance taken from the binder in onServiceConnected. Nearly every control path checks
   * it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds only
   * while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Latest cache reconciliation task; onStop cancels it so it stops walking the playlist.
   */
  private CacheSyncTask syncTask;
  /**
   * True when the track resource arrays hold expandable entries. It selects the manager-service
   * path in onCreate, enables saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit autoPlayTrack is set, the first track is played once both the
   * service and the playlist are ready; each attempt clears it.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  /**
   * This pair holds the menu type (1 to 3) and the track index while permission prompts are in
   * flight; -1 in either means nothing is pending. Each exit of the permission flow, granted or
   * not, resets both.
   */
  private int permissionRequestCode;
  private int permissionTrackIndex;
  private PlayerType playerType;
  /**
   * A single Toast is reused, so each new message replaces the previous one instead of queueing
   * behind it.
   */
  private Toast toast;
  /**
   * Tint for play, pause, prev and next and for the title and time texts; applyThemeColors
   * replaces the starting value.
   */
  private int activeIconColor;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off, derived from the toolbar
   * theme and the active color.
   */
  private int inactiveIconColor;
  /**
   * serviceBinding is set as soon as bindService is called, so onStart does not bind twice before
   * the connection arrives. onStop unbinds when either flag is set and then resets both.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * These flags decide which entries buildContextMenu adds and whether onContextItemSelected acts
   * on them; shareMenuEnabled decides the same for the share item in onCreateOptionsMenu.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean shareMenuEnabled;
  /**
   * Phase of the pause blink: each tick shows the current-time text when this is true and hides it
   * when false, then flips it.
   */
  private boolean blinkVisible;
  /**
   * Created with the activity, so it posts to the main thread. It runs dialog changes requested
   * from metadata task callbacks.
   */
  private final Handler handler;
  private int displayRotation;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
   * once, by onServiceConnected or by setupList.
   */
  private int autoPlayTrack;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  /**
   * Toggles the time text while paused; startBlinking starts it and resetTimeDisplay stops it.
   */
  private BlinkController blinker;
  /**
   * Seek bar updater that reschedules itself every second while the service plays; refreshControls
   * starts it.
   */
  private Runnable progressRunnable;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item, kept only when needRefreshAction is set. refreshInProgress remembers a
   * progress request that arrived before the menu existed, so onCreateOptionsMenu can show it
   * later.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshInProgress;
  /**
   * Whether the refresh menu item is kept. It is true for expandable playlists and saved across
   * restarts.
   */
  private boolean needRefreshAction;
  private Playlist playlist;
  private AudioCacheApi cacheServiceConnection;
  /**
   * The views below are looked up lazily on first use. onStop drops trackTitleView and seekBar so
   * they are fetched again after the next start.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Content view of the track info dialog. onCreateDialog inflates it, and onPrepareDialog and
   * onSaveInstanceState read it.
   */
  private View trackInfoView;

  /**
   * Sets the -1 markers and default flags, and creates the connections and runnables once per
   * instance. unbindService needs the same ServiceConnection object that bindService received, so
   * these objects must stay the ones used for binding.
   */
  public Audio30776() {
    this.themeIndex = -1;
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
    this.playerType = PlayerType.STREAM;
    this.toast = null;
    this.activeIconColor = -536870913;
    this.inactiveIconColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.ringtoneEnabled = true;
    this.notificationEnabled = true;
    this.alarmEnabled = true;
    this.shareEnabled = true;
    this.shareMenuEnabled = true;
    this.blinkVisible = false;
    this.handler = new Handler();
    this.displayRotation = -1;
    this.autoPlayTrack = -1;
    this.playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName paramComponentName,
                                           IBinder paramBinder) {
        // The binder carries a reference to the running service. The controls are refreshed before
        // the playlists are reconciled, and the blink starts when the service is paused on this
        // playlist.
        Audio30776.this.audioService = (AudioService) ((ServiceBinder) paramBinder).serviceReference.get();
        Audio30776.this.serviceBound = true;
        Audio30776.this.refreshControls();
        if ((Audio30776.this.audioService != null) && (Audio30776.this.isPlayingCurrentPlaylist())
          && (Audio30776.this.audioService.getState() == AudioService.State.Paused)) {
          Audio30776.this.startBlinking();
        }
        // Reconciles the playlists. If the service already holds a non-empty playlist that is the
        // same playlist as ours, its object is adopted so both sides share one current index and
        // state. If it holds none or an empty one, ours is handed over. A different non-empty
        // playlist is left alone.
        if ((Audio30776.this.playlist != null) && (Audio30776.this.audioService != null)) {
          Playlist localPlaylist = Audio30776.this.audioService.getPlaylist();
          if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
            if (Audio30776.this.playlist.isSamePlaylist(localPlaylist)) {
              Audio30776.this.playlist = localPlaylist;
              Audio30776.this.audioService.startPosition = 0;
              Audio30776.this.audioService.setResumePlayback(false);
              PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Audio30776.this.recyclerView.getAdapter();
              if (localPlaylistAdapter != null) {
                localPlaylistAdapter.setPlaylist(localPlaylist);
              }
            }
          } else {
            Audio30776.this.audioService.setPlaylist(Audio30776.this.playlist);
            Audio30776.this.audioService.startPosition = 0;
            Audio30776.this.audioService.setResumePlayback(false);
          }
          // An explicit track from the intent wins over autoPlayPending. Both are cleared
          // afterwards, so auto-play fires at most once per request.
          if (Audio30776.this.autoPlayTrack >= 0) {
            Audio30776.this.playTrackAt(Audio30776.this.autoPlayTrack);
            Audio30776.this.autoPlayTrack = -1;
            Audio30776.this.autoPlayPending = false;
          } else if (Audio30776.this.autoPlayPending) {
            Audio30776.this.playTrackAt(0);
            Audio30776.this.autoPlayPending = false;
          }
        }
        // The indicators are refreshed from the stored modes, not from the service.
        Audio30776.this.updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName paramComponentName) {
        // Only serviceBound is cleared; serviceBinding keeps its value until onStop.
        Audio30776.this.serviceBound = false;
      }
    };
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName paramComponentName,
                                           IBinder paramBinder) {
        Audio30776.this.audioCacheService = (AudioCacheService) ((ServiceBinder) paramBinder).serviceReference.get();
        Audio30776.this.cacheBound = true;
        // The shared cache file is selected before this activity's cache file is loaded.
        Audio30776.this.audioCacheService.selectCache("audio_cache.dat");
        Audio30776.this.audioCacheService.loadCache("Audio30776_cache.dat");
        // The rows are marked against the loaded cache.
        Audio30776.this.syncTask = new CacheSyncTask(Audio30776.this);
        Audio30776.this.syncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName paramComponentName) {
        // Clearing the bound flag makes the next onStart bind again.
        Audio30776.this.cacheBound = false;
        Audio30776.this.cacheServiceConnection = null;
      }
    };
    this.blinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
        // Nothing happens until the time view has been looked up. Starting from false, successive
        // ticks go invisible, visible, invisible, so the text flashes while paused.
        if (Audio30776.this.timeCurrentView != null) {
          if (Audio30776.this.blinkVisible) {
            Audio30776.this.timeCurrentView.setVisibility(View.VISIBLE);
          } else {
            Audio30776.this.timeCurrentView.setVisibility(View.INVISIBLE);
          }
          Audio30776.this.blinkVisible = !Audio30776.this.blinkVisible;
        }
      }
    });
    this.progressRunnable = new Runnable() {
      @Override
      public final void run() {
        // Stops quietly when the service or the seek bar is gone. The delayed post is made on the
        // seek bar, so the loop is tied to that view.
        if (Audio30776.this.audioService != null) {
          if (Audio30776.this.seekBar != null) {
            int position = Audio30776.this.audioService.getPosition();
            // A position of -1 means none is known, and the time text falls back to "0:00".
            if (position != -1) {
              Audio30776.this.seekBar.setProgress(position);
              Audio30776.this.setCurrentTime(TimeFormatter.format(position));
            } else {
              Audio30776.this.seekBar.setProgress(position);
              Audio30776.this.setCurrentTime("0:00");
            }
            // Rescheduling happens only while playing, so pausing or stopping ends the loop after
            // the current tick; refreshControls restarts it.
            if (Audio30776.this.audioService.isPlaying()) {
              Audio30776.this.seekBar.postDelayed(Audio30776.this.progressRunnable, 1000L);
            }
          }
        }
      }
    };
  }

  /**
   * Builds "title (album, artist, year)" with empty parts left out, then appends the uri after a
   * space when it is a web link. For example, title "Intro", year "2001" and no album or artist
   * give "Intro (2001)". Without a title, only the uri is used. A null item gives an empty
   * argument to listening_to.
   */
  private String describeItem(AudioItem paramAudioItem) {
    String nowPlaying = "";
    if (paramAudioItem != null) {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String album = paramAudioItem.album;
        String artist = paramAudioItem.artist;
        String year = paramAudioItem.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // With all three empty there are no parentheses, so "Intro" stays "Intro". With album
        // "Live" and year "2001" the result is "Intro (Live, 2001)".
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details = details + album;
            if (hasArtist) {
              details = details + ", " + artist;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasArtist) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Web items get a space and their uri after the title text; other items use the title text
        // alone.
        if (paramAudioItem.isWebUrl()) {
          nowPlaying = (title.length() > 0 ? title + " " : title) + paramAudioItem.uri;
        } else {
          nowPlaying = title;
        }
      } else {
        // Without a title the uri stands alone; with neither, the argument stays empty.
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          nowPlaying = paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * The type and track index are stored first, so the permission result can finish the job later.
   * The type doubles as the request code. Menu types 1, 2 and 3 become the ringtone, notification
   * and alarm types of setAsSound.
   */
  private void requestRingtonePermission(int type, int trackIndex) {
    this.permissionRequestCode = type;
    this.permissionTrackIndex = trackIndex;
    // The switch below runs only when storage access is already held.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, the confirm dialog explains the request
      // first, and only its OK button asks the system. The stored code is used there because the
      // dialog outlives this call.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
              // Any other button, or cancelling, drops the pending request so a stale index is
              // never used.
              if (paramInt == DialogInterface.BUTTON_POSITIVE) {
                ActivityCompat.requestPermissions(Audio30776.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio30776.this.permissionRequestCode);
                return;
              }
              Audio30776.this.permissionRequestCode = -1;
              Audio30776.this.permissionTrackIndex = -1;
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
              Audio30776.this.permissionRequestCode = -1;
              Audio30776.this.permissionTrackIndex = -1;
            }
          });
        return;
      }
      // The request code is the menu type, so onRequestPermissionsResult can pick the sound type.
      // The pending fields stay set for it to read.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      return;
    }
    switch (type) {
      case 1:
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // The permission was already held, so the job is done and the pending pair is cleared here.
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the given age in
   * milliseconds as MAX_AGE_MILLISECS. The answer comes back to PlaylistManagerReceiver as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
   */
  private void loadPlaylist(long paramLong) {
    Intent localIntent = new Intent("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.LOAD", null, this, Audio30776_PlaylistManager.class);
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", "Audio30776_playlist.json");
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  /**
   * Fills the dialog fields from the item and the optional stream info. Artist, album and year are
   * set empty in every case, so those sections stay hidden whichever branch runs.
   */
  private void fillTrackInfo(AudioItem paramAudioItem, TrackInfo paramTrackInfo) {
    String streamInfo;
    // TrackInfo.empty() is compared by reference, so only that shared instance counts as "no info".
    if ((paramTrackInfo != null) && (paramTrackInfo != TrackInfo.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty stream song title goes after a blank line: item "Radio" and song "Tune" give
      // "Radio", an empty line, then "Tune".
      if (paramTrackInfo.getSongTitle().length() > 0) {
        this.trackInfoTitle = paramAudioItem.title + lineSeparator + lineSeparator + paramTrackInfo.getSongTitle();
      } else {
        this.trackInfoTitle = paramAudioItem.title;
      }
      // Builds five lines joined by the platform line separator: online or offline (any non-zero
      // streamStatus counts as online), current and unique listeners, peak listeners, max
      // listeners and bitrate.
      streamInfo = new StringBuilder()
          .append(getString(paramTrackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, paramTrackInfo.currentListeners, paramTrackInfo.uniqueListeners))
          .append(lineSeparator).append(getString(R.string.metadata_peak_listeners, paramTrackInfo.peakListeners))
          .append(lineSeparator).append(getString(R.string.metadata_max_listeners, paramTrackInfo.maxListeners))
          .append(lineSeparator).append(getString(R.string.metadata_bitrate, paramTrackInfo.bitrate))
          .toString();
    } else {
      this.trackInfoTitle = paramAudioItem.title;
      streamInfo = "";
    }
    this.trackInfoShoutcast = streamInfo;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * Clears the pending fetch first so a later save no longer records it, then posts the dialog
   * swap to the handler so it runs on the main thread. Inside, the progress dialog is removed, the
   * fields are filled and showingTrackInfo is set before showDialog(2), because onPrepareDialog
   * reads all of them.
   */
  private void showTrackInfo(final AudioItem paramAudioItem, final TrackInfo paramTrackInfo) {
    this.pendingTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio30776.this.removeDialog(3);
          Audio30776.this.fillTrackInfo(paramAudioItem, paramTrackInfo);
          Audio30776.this.trackInfoScrollY = 0;
          Audio30776.this.showingTrackInfo = true;
          Audio30776.this.showDialog(2);
          Audio30776.this.isNewStatusHtml(paramAudioItem.uri);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the current icon and gives it the active tint. SEQUENTIAL and any other mode
   * reset the shuffle icon and give it the inactive tint. Nothing happens when the control bar has
   * no such button.
   */
  private void updateShuffleIndicator(Playlist.PlayMode paramPlaylistMode) {
    ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      int color;
      switch (paramPlaylistMode) {
        case SEQUENTIAL:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.inactiveIconColor;
          break;
        case SHUFFLE:
          color = this.activeIconColor;
          break;
        default:
          localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          localImageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      localImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode first to the local playlist, then to the service's playlist, then to the
   * indicator and the stored preference. The message is shown last, if one is given.
   */
  private void setPlaylistMode(Playlist.PlayMode paramPlaylistMode, String paramString) {
    if (this.playlist != null) {
      this.playlist.playMode = paramPlaylistMode;
      // Switching to SHUFFLE reshuffles the local order on every call, even when the playlist was
      // already shuffled.
      if (paramPlaylistMode == Playlist.PlayMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null) {
      localPlaylist.playMode = paramPlaylistMode;
      // The service's playlist is shuffled only when there is no local playlist or its order
      // differs from the local one's.
      if ((paramPlaylistMode == Playlist.PlayMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(paramPlaylistMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        // The mode is stored by enum name. getShuffleMode reads it back with valueOf, so renaming
        // a PlayMode constant makes an old stored value throw.
        localEditor.putString("PLAYLIST_MODE", paramPlaylistMode.name());
        // commit writes synchronously, so the next getShuffleMode call sees the new value.
        localEditor.commit();
      }
    }
    // Menu callers pass null and get no toast; the indicator button passes the on or off message.
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and differ only
   * by tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode) {
    ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      int color;
      switch (paramRepeatMode) {
        case OFF:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.inactiveIconColor;
          break;
        case ONE_TRACK:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.activeIconColor;
          break;
        case ALL_TRACKS:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          color = this.activeIconColor;
          break;
        default:
          localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          localImageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      localImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service takes the mode through its setter, while the local playlist field is written
   * directly. A missing service or playlist only skips that side; the indicator and preference are
   * updated either way.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        // Stored by enum name under REPEAT_MODE, the key that getRepeatMode reads back with
        // valueOf.
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }

  /**
   * Both buttons report to the same click listener, which tells them apart by BUTTON_POSITIVE.
   * Back or a touch outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible afterwards. Pause shows only when the argument is
   * true and the service holds this playlist, so isPlaying true while the service plays a
   * different playlist still shows play.
   */
  private void updatePlayPauseButtons(boolean paramBoolean) {
    boolean playing = (paramBoolean) && (isPlayingCurrentPlaylist());
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (playing) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (playing) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True only when the cache service is bound and the path is non-empty and exists on disk.
   * Because it touches the file system, CacheSyncTask calls it off the main thread.
   */
  private boolean isCachedFileAvailable(String paramString) {
    return (this.audioCacheService != null) && (paramString != null) && (paramString.length() > 0)
      && (new File(paramString).exists());
  }

  /**
   * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
   */
  private boolean isNewStatusHtml(String paramString) {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }

  /**
   * Stores the pending pair and asks the user before opening the system write-settings screen for
   * this package with request code 50. onActivityResult picks up that code and, if access was
   * granted, continues with the storage step in requestRingtonePermission. Declining or cancelling
   * clears the pair.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex) {
    this.permissionRequestCode = type;
    this.permissionTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
          if (paramAnonymousInt == DialogInterface.BUTTON_POSITIVE) {
            Intent localIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            localIntent.setData(Uri.parse("package:fr.norvivan.paradisislam1"));
            Audio30776.this.startActivityForResult(localIntent, 50);
            return;
          }
          Audio30776.this.permissionRequestCode = -1;
          Audio30776.this.permissionTrackIndex = -1;
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
          Audio30776.this.permissionRequestCode = -1;
          Audio30776.this.permissionTrackIndex = -1;
        }
      });
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping the service's place in it. If the
   * service holds an object other than this.playlist that is still the same playlist as the new
   * one, the current index is carried over. If it holds a different playlist, the method returns
   * and the service keeps its own.
   */
  private void syncServicePlaylist(Playlist paramPlaylist) {
    if ((this.audioService != null) && (paramPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareUpdate();
        if (!servicePlaylist.isSameAs(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          int serviceIndex = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only while it still points at the service's current
          // item. Otherwise the item is looked up in the new playlist, first by item, then by uri.
          // For example, if index 3 no longer matches and the current item now sits at 5, index 5
          // is used; if it is not found, the new list's index is left as is.
          if ((serviceIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(serviceIndex), this.audioService.getCurrentItem()))) {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null) {
              serviceIndex = paramPlaylist.indexOf(localAudioItem);
              if (serviceIndex == -1) {
                serviceIndex = paramPlaylist.indexOf(localAudioItem.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }
          if (paramPlaylist.isValidIndex(serviceIndex)) {
            paramPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        // The player state is copied only when the service has a playlist. With none, the new
        // playlist is handed over unchanged.
        paramPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Empty or null text shows nothing. The first call creates the Toast with empty text, and later
   * calls only change its text.
   */
  private void showToast(String paramString) {
    if ((paramString != null) && (paramString.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * An argument of -1 derives the active color from the toolbar theme attribute, keeping the
   * previous color when the theme has none; any other value is used as is. The inactive color
   * starts equal to the active one and is replaced by the theme's indicator color when a toolbar
   * theme exists.
   */
  private void applyThemeColors(int paramInt) {
    if (paramInt == -1) {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.activeIconColor = ThemeUtils.getControlColor(ThemeUtils.getThemeColor(this, toolbarTheme));
      }
    } else {
      this.activeIconColor = paramInt;
    }
    this.inactiveIconColor = this.activeIconColor;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.inactiveIconColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.activeIconColor);
    }
    ImageView localImageView1 = (ImageView) findViewById(R.id.play);
    if (localImageView1 != null) {
      localImageView1.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView2 = (ImageView) findViewById(R.id.pause);
    if (localImageView2 != null) {
      localImageView2.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView1 = (TextView) findViewById(R.id.track_title);
    if (localTextView1 != null) {
      localTextView1.setTextColor(this.activeIconColor);
    }
    TextView localTextView2 = (TextView) findViewById(R.id.time_current);
    if (localTextView2 != null) {
      localTextView2.setTextColor(this.activeIconColor);
    }
    ImageView localImageView3 = (ImageView) findViewById(R.id.prev);
    if (localImageView3 != null) {
      localImageView3.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView4 = (ImageView) findViewById(R.id.next);
    if (localImageView4 != null) {
      localImageView4.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    // Both indicators get the inactive tint here whatever the current mode; updateShuffleIndicator
    // and updateRepeatIndicator set the mode's tint when they next run.
    ImageView localImageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null) {
      localImageView5.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView localImageView6 = (ImageView) findViewById(R.id.indicator_repeat);
    if (localImageView6 != null) {
      localImageView6.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView3 = (TextView) findViewById(R.id.time_total);
    if (localTextView3 != null) {
      localTextView3.setTextColor(this.activeIconColor);
    }
  }

  private void setAsSound(int trackIndex, int type) {
    // Checks run in this order: external storage mounted, playlist present, item found, not a live
    // stream, and telephony present for a ringtone. Each failure shows a toast and stops.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem localAudioItem = null;
    if (this.playlist != null) {
      if (this.playlist.isValidIndex(trackIndex)) {
        localAudioItem = this.playlist.getItem(trackIndex);
      }
      if (localAudioItem != null) {
        if (localAudioItem.trackType.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds may still be set
        // on devices without a phone.
        if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        // The work itself happens in SetRingtoneService, which receives the item, the playlist's
        // audio folder and the RingtoneManager type. Its outcome arrives as RINGTONE_SET or ERROR
        // broadcasts.
        Intent localIntent = new Intent(this, SetRingtoneService.class);
        localIntent.putExtra("fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_ITEM", localAudioItem);
        localIntent.putExtra("fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
        localIntent.putExtra("fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_TYPE", type);
        startService(localIntent);
        return;
      }
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String paramString) {
    if (this.timeTotalView == null) {
      this.timeTotalView = ((TextView) findViewById(R.id.time_total));
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(paramString);
    }
  }

  /**
   * Moves the local cursor first, then takes the item from the adapter; without an adapter item or
   * a service, nothing is started. The play intent starts the service, so playback outlives
   * unbinding. When the service is not yet bound, the same intent is used to bind, and
   * onServiceConnected then refreshes the controls.
   */
  private void playTrackAt(int paramInt) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(paramInt);
    }
    AudioItem localAudioItem = null;
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (localPlaylistAdapter != null) {
      localAudioItem = localPlaylistAdapter.getItem(paramInt);
    }
    if ((localAudioItem != null) && (this.audioService != null)) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setResumePlayback(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("fr.norvivan.paradisislam1.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Dropping the cached title view makes refreshControls treat the title as unset and fetch
      // the new now-playing text.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  private void setCurrentTime(String paramString) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null) {
      this.timeCurrentView.setText(paramString);
    }
  }

  /**
   * Builds "audio_event" from the lower-cased activity type.
   */
  private static String getAnalyticsEvent() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the ringtone, notification and alarm types are valid. Any other value throws, so callers
   * must map menu types 1/2/3 before calling.
   */
  private String ringtoneTypeName(int paramInt) {
    switch (paramInt) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + paramInt);
    }
  }

  private void setTrackTitle(String paramString) {
    // statusText is updated even when no title view exists, so the saved state and later
    // comparisons still see the latest text.
    this.statusText = paramString;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(paramString);
    }
  }

  /**
   * Starts a full rebuild of the playlist from the resource arrays. The playlist built from the
   * expander, carrying the stored modes and this class as owner, is registered as the manager's
   * current playlist before the EXPAND intent goes out. PLAYLIST_EXPANDED then hides the progress
   * shown here.
   */
  private void expandPlaylist() {
    Intent localIntent = new Intent("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30776_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Audio30776/playlist_280104_266178_30776";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.playMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.ownerClassName = getClass().getName();
    Audio30776_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30776_track_files);
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30776_track_titles);
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30776_track_descriptions);
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30776_track_types);
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", "Audio30776_playlist.json");
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefreshProgress();
  }

  /**
   * Attaches the playlist to the list, creating the adapter on the first call and swapping the
   * playlist on later ones. It then scrolls to the row saved by savePlaybackState and may
   * auto-play. Without a recycler view nothing happens at all, auto-play included.
   */
  private void setupList() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio30776));
    } else {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    // The row position comes from this activity's own preferences (getPreferences), a different
    // file from the one getPrefs opens; it is 0 when nothing was saved.
    SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
    if (localSharedPreferences != null) {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play happens only when the service is stopped, or paused on a different playlist. A
        // request that does not play is still used up.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Shuffle and repeat modes live in this shared file under the PLAYLIST_MODE and REPEAT_MODE
   * keys; the file name is not specific to this activity.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("fr.norvivan.paradisislam1.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored name wins, with OFF as the default. Enum valueOf never returns null and throws on
   * an unknown name, so the playlist and service fallbacks apply only when no SharedPreferences
   * object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode localRepeatMode = null;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null) {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  private Playlist.PlayMode getShuffleMode() {
    Playlist.PlayMode localPlaylistMode = null;
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      localPlaylistMode = Playlist.PlayMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
    }
    if (localPlaylistMode == null) {
      if (this.playlist != null) {
        return this.playlist.playMode;
      }
      if (this.audioService != null) {
        return this.audioService.getPlayMode();
      }
      localPlaylistMode = Playlist.PlayMode.SEQUENTIAL;
    }
    return localPlaylistMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is (an empty list, for example), plus the
   * playlist's player state name and current index. Nothing is written without a layout manager.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(Context.MODE_PRIVATE);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * True whenever the bound service holds the same playlist, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * From API 23 on, writing system settings needs a separate grant that Settings.System.canWrite
   * reports; on older versions this check passes without asking.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE means no phone,
   * which hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * With the menu built, the refresh item's action view expands at once. Otherwise the request is
   * remembered, and onCreateOptionsMenu calls this again once the item exists.
   */
  private void showRefreshProgress() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.refreshInProgress = false;
    } else {
      this.refreshInProgress = true;
    }
  }

  private void resetSeekBar() {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The deferred flag is cleared even when the menu is missing, so a later menu build shows no
   * stale progress.
   */
  private void hideRefreshProgress() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshInProgress = false;
  }

  /**
   * Rebuilds the control bar from the service. If the service holds this playlist, the seek bar is
   * enabled and, for a loaded track, set to its duration and position. Otherwise every control is
   * reset to a blank, disabled state and the rows are redrawn.
   */
  private void refreshControls() {
    this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist())) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isTrackLoaded()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when its view has not been cached, nothing was set yet, or
          // "no track" is showing, so a title set by a broadcast is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String currentTime;
          if (position != -1) {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = this.audioService.getDuration();
          // A duration of -1 shows "0:00"; the same -1 has already been given to the seek bar as
          // its maximum.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressRunnable, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        // Only user drags act. They seek the service when it holds this playlist and update the
        // time text in every case; programmatic setProgress calls pass fromUser false and are
        // ignored.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean) {
            if ((paramAnonymousBoolean) && (Audio30776.this.audioService != null)) {
              if (Audio30776.this.isPlayingCurrentPlaylist()) {
                Audio30776.this.audioService.seekTo(paramAnonymousInt);
              }
              Audio30776.this.setCurrentTime(TimeFormatter.format(paramAnonymousInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Reached when the service is missing or holds another playlist. The blink is stopped and
      // the rows are redrawn along with the reset.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetTimeDisplay();
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager reads the playlist from its static current slot, so the slot is set before the
   * SAVE intent is sent.
   */
  private void savePlaylist() {
    Intent localIntent = new Intent("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.SAVE", null, this, Audio30776_PlaylistManager.class);
    localIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", "Audio30776_playlist.json");
    Audio30776_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  private void startBlinking() {
    if (this.blinker != null) {
      this.blinker.start();
    }
  }

  /**
   * Stopping the blink leaves the time text in whatever phase it was in, so it is forced visible
   * afterwards.
   */
  private void resetTimeDisplay() {
    if ((this.blinker != null) && (this.timeCurrentView != null)) {
      this.blinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative indexes are ignored; any other index goes to playTrackAt.
   */
  @Override
  public final void onTrackSelected(int paramInt) {
    if (paramInt < 0) {
      return;
    }
    playTrackAt(paramInt);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry carries its action as the group id and the track index as the item id, and
   * onContextItemSelected reads both back. Groups 1 to 3 are the menu types that the permission
   * code maps to sound types, 4 is share and 6 is track info. Without a valid index no entries are
   * added.
   */
  @Override
  public final void buildContextMenu(ContextMenu paramContextMenu, int paramInt) {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt))) {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null) {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        // The info entry appears only when the item exists.
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      } else {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio30776_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent) {
    // Request code 50 comes from requestWriteSettingsPermission. If access is now granted and a
    // request is pending, the storage-permission step continues; if not, the pending pair is
    // dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1)) {
          requestRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, paramIntent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches the control bar buttons by view id; unknown ids do nothing.
   */
  @Override
  public void onClick(View paramView) {
    if (paramView != null) {
      int id = paramView.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // Play hands the playlist to the service and asks it to play the current index, or index
          // 0 when there is no playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startPosition = 0;
          Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          playIntent.putExtra("fr.norvivan.paradisislam1.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          playIntent.putExtra("fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service holds this playlist, the service moves to the previous track itself.
        // Otherwise only the local cursor moves and the rows are redrawn, and nothing plays.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.moveToPrevious();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
        // playlist field.
        if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        switch (localRepeatMode) {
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
  }

  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem) {
    // The item id is the track index; -1 and unknown groups go to the superclass. Handled groups
    // return true even when a check inside them fails.
    int trackIndex = paramMenuItem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    switch (paramMenuItem.getGroupId()) {
      case 1:
        // Ringtone, notification and alarm share one flow. Without write-settings access the user
        // is first sent to the system screen; with it, the storage-permission step runs directly.
        if (this.ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, trackIndex);
          } else {
            requestWriteSettingsPermission(1, trackIndex);
          }
        }
        break;
      case 2:
        if (this.notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, trackIndex);
          } else {
            requestWriteSettingsPermission(2, trackIndex);
          }
        }
        break;
      case 3:
        if (this.alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, trackIndex);
          } else {
            requestWriteSettingsPermission(3, trackIndex);
          }
        }
        break;
      case 4:
        if (this.shareEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem localAudioItem = this.playlist.getItem(trackIndex);
            if (localAudioItem != null) {
              String shareText = describeItem(localAudioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppConfig.getAppTitle(this, this.themeIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Track info only records the item and opens progress dialog 3; onPrepareDialog starts the
      // fetch for it.
      case 6:
        if (this.playlist != null) {
          AudioItem infoItem = this.playlist.getItem(trackIndex);
          if (infoItem != null) {
            infoItem.trackType.isLiveStream();
            this.pendingItem = infoItem;
            showDialog(3);
          }
        }
        break;
      // Download then play: a play intent for this track, carrying the playlist id, the manager's
      // action prefix and a PendingIntent that loads the saved playlist, is wrapped in a
      // PendingIntent and handed over with the download. Each PendingIntent takes a fresh code
      // from RequestCodeGenerator, so it is not matched with an earlier one for the same service.
      case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
        if (this.playlist != null) {
          AudioItem playItem = this.playlist.getItem(trackIndex);
          if ((playItem != null) && (playItem.isDownloadable()) && (!playItem.trackType.isLiveStream())) {
            int requestCode = RequestCodeGenerator.next();
            Playlist localPlaylist = this.playlist;
            String title = playItem.title;
            Intent playIntent = new Intent("fr.norvivan.paradisislam1.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("fr.norvivan.paradisislam1.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0);
            if (localPlaylist != null) {
              playIntent.putExtra("fr.norvivan.paradisislam1.extra.PLAYLIST_ID", localPlaylist.id);
            }
            playIntent.putExtra("fr.norvivan.paradisislam1.extra.PLAYLIST_MANAGER_PREFIX", Audio30776_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("fr.norvivan.paradisislam1.extra.TITLE", title);
            }
            Intent loadIntent = Audio30776_PlaylistManager.createLoadIntent(this, "Audio30776_playlist.json");
            // The load PendingIntent targets the manager service with the same JSON file name used
            // everywhere in this class.
            playIntent.putExtra("fr.norvivan.paradisislam1.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
            PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (localPendingIntent != null) {
              // With the cache service bound, the call goes to it directly. Otherwise a DOWNLOAD
              // intent starts it with the same uri and the autoplay intent.
              if (this.audioCacheService != null) {
                this.audioCacheService.download(playItem.uri, false, true, localPendingIntent);
              } else {
                Intent downloadIntent = new Intent("fr.norvivan.paradisislam1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", playItem.uri);
                downloadIntent.putExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY", true);
                downloadIntent.putExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY_INTENT", localPendingIntent);
                startService(downloadIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      // Plain download makes the same bound-or-intent choice, without an autoplay intent.
      case PlaylistAdapter.GROUP_DOWNLOAD:
        if (this.playlist != null) {
          AudioItem downloadItem = this.playlist.getItem(trackIndex);
          if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.trackType.isLiveStream())) {
            if (this.audioCacheService != null) {
              this.audioCacheService.downloadDefault(downloadItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("fr.norvivan.paradisislam1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", downloadItem.uri);
            downloadIntent.putExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      // Cancelling needs the bound cache service; it has no intent fallback.
      case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
        if ((this.playlist != null) && (this.audioCacheService != null)) {
          AudioItem cancelItem = this.playlist.getItem(trackIndex);
          if (cancelItem != null) {
            this.audioCacheService.cancelDownload(cancelItem.uri);
            return true;
          }
        }
        break;
      case PlaylistAdapter.GROUP_PLAY:
      case PlaylistAdapter.GROUP_RESUME:
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      case PlaylistAdapter.GROUP_PAUSE:
        // Pause and stop act only when the service holds this playlist and the track is the
        // current one.
        if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break;
      case PlaylistAdapter.GROUP_STOP:
        if ((this.audioService != null) && (this.playlist != null)
          && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
          this.audioService.startPosition = 0;
          this.audioService.setResumePlayback(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break;
      // When the track is the service's current one, the service also seeks to 0. In both branches
      // the cached progress is set to 0 when the cache service is bound, and the rows redraw only
      // after such a change.
      case PlaylistAdapter.GROUP_RESET_POSITION:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean changed = false;
          if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex))) {
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null) {
              this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
            }
            changed = true;
          } else if (this.audioCacheService != null) {
            this.audioCacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deleting makes the same bound-or-intent choice as downloads.
      case PlaylistAdapter.GROUP_DELETE_CACHED_FILE:
        if (this.playlist != null) {
          AudioItem deleteItem = this.playlist.getItem(trackIndex);
          if (deleteItem != null) {
            if (this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(deleteItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("fr.norvivan.paradisislam1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", deleteItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Builds the screen in this order: control bar, list, restored state and intent extras, then the
   * playlist, taken straight from resources or through the manager service. The volume stream, ad
   * and colors come last.
   */
  @Override
  public void onCreate(Bundle paramBundle) {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio30776_activity_title);
    // The control bar layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the id
    // given in the layout's root. If inflation yields nothing, the stub is hidden.
    ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (localViewStub != null) {
      localViewStub.setLayoutResource(R.layout.music_controls);
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton1 = (ImageButton) findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton) findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }

    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    // Content changes do not alter the RecyclerView's own size, which lets adapter updates skip
    // resizing the view itself.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // -1 marks the theme index as not resolved yet.
    if (this.themeIndex == -1) {
      this.themeIndex = AppConfig.getThemeIndex(this);
    }
    // true when track info was showing or being fetched before the restart
    boolean trackInfoRequested;
    // Restores what onSaveInstanceState wrote. A pending info fetch also counts as requested track
    // info.
    if (paramBundle != null) {
      trackInfoRequested = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoRequested;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.pendingItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
      if (this.pendingItem != null) {
        trackInfoRequested = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshInProgress = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoRequested = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null) {
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    // autoPlayPending starts false on every create.
    this.autoPlayPending = false;
    // When the manager is already loading, its broadcast will deliver the playlist, so nothing new
    // is started; the playlist that it holds shows until then.
    if (!Audio30776_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio30776_track_types, R.array.Audio30776_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // The max age is 86400000 ms (one day) in the normal case, and 0 when track info was
        // showing or being fetched before the restart.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoRequested) ? 86400000L : 0L);
      } else {
        // Without expandable tracks, the playlist is built straight from the resource arrays with
        // the stored modes and shown at once; no manager broadcast follows.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Audio30776/playlist_280104_266178_30776";
        localPlaylistExpander = localPlaylistExpander.fromResources(this, R.array.Audio30776_track_files, R.array.Audio30776_track_titles, R.array.Audio30776_track_descriptions, R.array.Audio30776_track_types);
        localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander.playMode = getShuffleMode();
        localPlaylistExpander.repeatMode = getRepeatMode();
        localPlaylistExpander.ownerClassName = getClass().getName();
        this.playlist = localPlaylistExpander.build();
        setupList();
      }
    } else {
      if (paramBundle == null) {
        this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio30776_track_types, R.array.Audio30776_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      // The playlist that the manager holds shows until its broadcast delivers the new one.
      this.playlist = Audio30776_PlaylistManager.getCurrentPlaylist();
      setupList();
      // An expansion that is still running shows the refresh progress again.
      if (Audio30776_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null) {
      this.displayRotation = localDisplay.getRotation();
    }
    // An argument of -1 derives the icon colors from the toolbar theme; onToolbarSwatchReady may
    // apply a palette color later.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info, and dialog 3 shows indeterminate progress while that info is
   * fetched. Both are managed dialogs, so onPrepareDialog runs before each show.
   */
  @Override
  protected Dialog onCreateDialog(int paramInt) {
    switch (paramInt) {
      case 2:
        // A new view is inflated each time the dialog is created, and it is kept for
        // onPrepareDialog and onSaveInstanceState.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
              Audio30776.this.showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
              Audio30776.this.showingTrackInfo = false;
            }
          })
          .create();
      case 3:
        ProgressDialog localProgressDialog = new ProgressDialog(this);
        localProgressDialog.setMessage(getString(R.string.getting_track_info));
        localProgressDialog.setIndeterminate(true);
        // When a task is running, cancelling the progress stops it and removes the dialog. The
        // next showDialog(3) then creates a fresh dialog, and onPrepareDialog starts a new fetch.
        localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
            if (Audio30776.this.pendingTask != null) {
              Audio30776.this.pendingTask.cancel(true);
              Audio30776.this.pendingTask = null;
              Audio30776.this.pendingItem = null;
              Audio30776.this.removeDialog(3);
            }
          }
        });
        return localProgressDialog;
      default:
        return super.onCreateDialog(paramInt);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu) {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    // When sharing is enabled, the share item is forced into the action bar with its icon;
    // otherwise it is removed.
    if (this.shareMenuEnabled) {
      MenuItem localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null) {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      paramMenu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set. A progress request that arrived
    // before the menu existed is applied now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshInProgress) {
        showRefreshProgress();
      }
    } else {
      this.refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels a running info task and drops the item and service references; unbinding has already
    // happened in onStop.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
    // Items that need a playlist leave handled false without one, which passes them to the
    // superclass.
    boolean handled;
    switch (paramMenuItem.getItemId()) {
      // This entry always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position and state are saved before a full expansion, so setupList can scroll
        // back once the new playlist arrives.
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        // The share text prefers the service's now-playing text when a track is loaded, with the
        // uri appended for web items; otherwise the playlist's current item is described. For
        // example, now-playing "Intro" on a web item gives the listening_to text for "Intro", a
        // space, then the uri. An empty result falls back to the app title.
        String nowPlaying = "";
        if ((this.audioService != null) && (this.audioService.isTrackLoaded())) {
          String nowPlayingText = this.audioService.getNowPlayingText();
          if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem localAudioItem = this.audioService.getCurrentItem();
          if ((localAudioItem != null) && (localAudioItem.isWebUrl())) {
            if (nowPlaying.length() > 0) {
              nowPlaying = nowPlaying + " ";
            }
            nowPlaying = nowPlaying + localAudioItem.uri;
          }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
          nowPlaying = describeItem(this.playlist.getCurrentItem());
        }
        String shareText = nowPlaying.length() == 0
          ? getString(R.string.listening_to, AppConfig.getAppTitle(this, this.themeIndex))
          : nowPlaying;
        Intent localIntent = new Intent(Intent.ACTION_SEND);
        localIntent.setType("text/plain");
        localIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(localIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
        // handled stays false for both shuffle entries, so the superclass also receives them after
        // the mode has changed.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on every pause keeps the list position current for the next setupList.
    savePlaybackState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);
    // For dialog 2, each of the five sections is shown with its heading and divider only when its
    // text is non-empty, and hidden otherwise. For dialog 3, the fetch for pendingItem starts
    // here.
    if (paramInt == 2) {
      if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
        TextView localTextView1 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          String title = this.trackInfoTitle;
          if ((title != null) && (title.length() > 0)) {
            localTextView1.setText(title);
          } else {
            // A missing title gets the track_has_no_title text instead of a hidden section.
            localTextView1.setText(getString(R.string.track_has_no_title));
          }
        }
        View localView1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        String text = this.trackInfoArtist;
        if ((text != null) && (text.length() > 0)) {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null) {
            localTextView2.setText(text);
            localTextView2.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        View localView3 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView4 = this.trackInfoView.findViewById(R.id.album_line);
        TextView localTextView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        text = this.trackInfoAlbum;
        if ((text != null) && (text.length() > 0)) {
          if (localView3 != null) {
            localView3.setVisibility(View.VISIBLE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.VISIBLE);
          }
          if (localTextView3 != null) {
            localTextView3.setText(text);
            localTextView3.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView3 != null) {
            localView3.setVisibility(View.GONE);
          }
          if (localView4 != null) {
            localView4.setVisibility(View.GONE);
          }
          if (localTextView3 != null) {
            localTextView3.setVisibility(View.GONE);
          }
        }
        View localView5 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView6 = this.trackInfoView.findViewById(R.id.year_line);
        TextView localTextView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        text = this.trackInfoYear;
        if ((text != null) && (text.length() > 0)) {
          if (localView5 != null) {
            localView5.setVisibility(View.VISIBLE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.VISIBLE);
          }
          if (localTextView4 != null) {
            localTextView4.setText(text);
            localTextView4.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView5 != null) {
            localView5.setVisibility(View.GONE);
          }
          if (localView6 != null) {
            localView6.setVisibility(View.GONE);
          }
          if (localTextView4 != null) {
            localTextView4.setVisibility(View.GONE);
          }
        }
        View localView7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localTextView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        text = this.trackInfoShoutcast;
        if ((text != null) && (text.length() > 0)) {
          if (localView7 != null) {
            localView7.setVisibility(View.VISIBLE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.VISIBLE);
          }
          if (localTextView5 != null) {
            localTextView5.setText(text);
            localTextView5.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView7 != null) {
            localView7.setVisibility(View.GONE);
          }
          if (localView8 != null) {
            localView8.setVisibility(View.GONE);
          }
          if (localTextView5 != null) {
            localTextView5.setVisibility(View.GONE);
          }
        }
        View localView9 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView10 = this.trackInfoView.findViewById(R.id.description_line);
        TextView localTextView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        text = this.trackInfoDescription;
        if ((text != null) && (text.length() > 0)) {
          if (localView9 != null) {
            localView9.setVisibility(View.VISIBLE);
          }
          if (localView10 != null) {
            localView10.setVisibility(View.VISIBLE);
          }
          if (localTextView6 != null) {
            localTextView6.setText(text);
            localTextView6.setVisibility(View.VISIBLE);
            final ScrollView localScrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              // Posted so the scroll runs after this method returns, with the new description in
              // place; scrolling is restored only when a description is shown.
              localScrollView.post(new Runnable() {
                @Override
                public final void run() {
                  localScrollView.scrollTo(0, Audio30776.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (localView9 != null) {
            localView9.setVisibility(View.GONE);
          }
          if (localView10 != null) {
            localView10.setVisibility(View.GONE);
          }
          if (localTextView6 != null) {
            localTextView6.setVisibility(View.GONE);
          }
        }
      }
    } else if (paramInt == 3) {
      // Live streams fetch stream metadata unless their uri matches lastBadHtml. Assets read tags
      // from the packaged file, and anything else reads tags from its uri. Each path ends in
      // showTrackInfo, directly or through the task listener.
      final AudioItem localAudioItem = this.pendingItem;
      if (localAudioItem != null) {
        if (localAudioItem.trackType.isLiveStream()) {
          if (isNewStatusHtml(localAudioItem.uri)) {
            this.pendingItem = localAudioItem;
            TaskListener localStreamListener = new TaskListener() {
              @Override
              public void onTaskFailed() {
                Audio30776.this.showTrackInfo(localAudioItem, TrackInfo.empty());
              }

              @Override
              public void onTaskCompleted(ArrayList<Parcelable> data) {
                // An empty result list gives empty info; otherwise the first element is the
                // TrackInfo.
                Audio30776.this.showTrackInfo(localAudioItem, data.isEmpty() ? TrackInfo.empty() : (TrackInfo) data.get(0));
              }
            };
            ShoutcastMetadataTask localStreamInfoTask = new ShoutcastMetadataTask(localStreamListener);
            this.pendingTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[]{localAudioItem.uri});
            return;
          }
          showTrackInfo(localAudioItem, TrackInfo.empty());
          return;
        }
        this.pendingItem = localAudioItem;
        // For files the dialog shows title and description only (see fillTrackInfo), whatever the
        // tags hold.
        TaskListener localInfoListener = new TaskListener() {
          @Override
          public void onTaskFailed() {
            Audio30776.this.showTrackInfo(localAudioItem, TrackInfo.empty());
          }

          @Override
          public void onTaskCompleted(ArrayList<Parcelable> data) {
            Audio30776.this.showTrackInfo(localAudioItem, TrackInfo.empty());
          }
        };
        if (localAudioItem.isAsset()) {
          AssetMetadataTask localAudioInfoTask = new AssetMetadataTask(localInfoListener);
          this.pendingTask = localAudioInfoTask;
          try {
            String uri = localAudioItem.uri;
            String audioFolder = this.playlist.audioFolder;
            // Example: audio folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or empty
            // folder opens "a.mp3".
            String assetPath = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + uri : uri;
            localAudioInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          } catch (IOException localIOException) {
            localIOException.printStackTrace();
            this.pendingTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  Audio30776.this.showTrackInfo(localAudioItem, TrackInfo.empty());
                }
              });
            }
          }
          return;
        }
        UriMetadataTask localUrlInfoTask = new UriMetadataTask(localInfoListener);
        this.pendingTask = localUrlInfoTask;
        localUrlInfoTask.execute(new String[]{localAudioItem.uri});
        return;
      }
      // With no pending item, for example after the fetch was cancelled, the progress dialog is
      // removed on the next handler turn.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            Audio30776.this.removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu) {
    // Each time the menu is shown, the submenu entry matching the stored shuffle and repeat modes
    // is checked. The repeat entry defaults to off for any mode other than ONE_TRACK and
    // ALL_TRACKS.
    MenuItem shuffleItem = paramMenu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu localSubMenu = shuffleItem.getSubMenu();
      if (localSubMenu != null) {
        int checkedId;
        if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
          checkedId = R.id.shuffle_mode_off;
        } else {
          checkedId = R.id.shuffle_mode_on;
        }
        MenuItem checkedItem = localSubMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = paramMenu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu localSubMenu = repeatItem.getSubMenu();
      if (localSubMenu != null) {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (localRepeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = localSubMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
    // Denied or empty results do nothing, but the pending pair is still cleared, as it is for
    // codes handled by the superclass.
    switch (paramInt) {
      case 1:
        // Codes 1, 2 and 3 map to the setAsSound types, as in requestRingtonePermission.
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
        break;
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react. A manager status of EXPANDED triggers a new expansion,
    // SAVED reloads with a one-day maximum age, and any other status does nothing.
    if (this.playlistExpandable) {
      AdHelper.resetAdState();
      PlaylistStatus localPlaylistStatus = Audio30776_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is retaining this instance; onPause clears the mark.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);
    // The keys here must match the ones onCreate reads; a renamed key on one side silently loses
    // that value. The dialog scroll is taken from the live view only while the info dialog is
    // showing.
    if (this.pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null) {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    // Binds the player with the START action unless a bind is already done or in flight, starts
    // and binds the cache service, and registers the three local receivers. Each receiver field is
    // null after onStop, so each receiver is registered once per start. The controls are refreshed
    // last, with or without a service.
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent startIntent = new Intent("fr.norvivan.paradisislam1.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0);
      bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      Intent cacheIntent = new Intent("fr.norvivan.paradisislam1.AudioCache.action.START", null, this, AudioCacheService.class);
      // startService before bindService keeps the cache service running after onStop unbinds it.
      startService(cacheIntent);
      bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    IntentFilter localIntentFilter;
    if (this.audioServiceReceiver == null) {
      localIntentFilter = new IntentFilter("fr.norvivan.paradisislam1.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      localIntentFilter = new IntentFilter("fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.SetRingtoneService.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      localIntentFilter = new IntentFilter("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
      }
    }
    refreshControls();
  }

  @Override
  protected void onStop() {
    // Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
    // the sync task, unbinds both services, unregisters the receivers and forgets the cached
    // views.
    super.onStop();
    if ((this.playlistExpandable) && (!Audio30776_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.syncTask != null) {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    if (this.serviceBound || this.serviceBinding) {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int paletteSwatch, int themeColor) {
    // A swatch of -1 means no palette color, so the control bar background is left alone. The
    // theme color still reaches applyThemeColors, where -1 again means the toolbar theme decides.
    if (paletteSwatch != -1) {
      this.toolbarColor = paletteSwatch;
      LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(themeColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String action = paramIntent.getAction();
      if (!"fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "fr.norvivan.paradisislam1.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlists delivered by the manager service. LOADED and EXPANDED replace the playlist
   * with the manager's current one, reapply the stored modes, hand it to the service and rebuild
   * the list. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String action = paramIntent.getAction();
      if ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean needSync = true;
        // needSync is decided before the playlist is replaced. It is true when a service is bound
        // and holds either no playlist or the same playlist as the old one. For example, a service
        // playing a different playlist gives false, so that list is not replaced here.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          needSync = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.PlayMode localShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio30776_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playMode = localShuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          updateModeIndicators();
          // A loaded playlist is saved back at once. An expanded one is not, because the EXPAND
          // intent from expandPlaylist carries SAVE_AFTER_EXPANDING.
          savePlaylist();
          if (needSync) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshControls();
          if ((audioService != null) && (isPlayingCurrentPlaylist())
            && (audioService.getState() == AudioService.State.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
        return;
      }
      if ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean needSync = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          needSync = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.PlayMode localShuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio30776_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playMode = localShuffleMode;
          syncServicePlaylist(playlist);
          setupList();
          updateModeIndicators();
          if (needSync) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshProgress();
        return;
      }
      if ((!"fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.ERROR".equals(action))) {
        // The STATUS extra names a PlaylistStatus; valueOf throws on an unknown name.
        String statusString = paramIntent.getStringExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
    }
  }

  /**
   * Mirrors service events into the controls, but only while the service holds this playlist;
   * events for other playlists are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String action = paramIntent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("fr.norvivan.paradisislam1.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = paramIntent.getStringExtra("fr.norvivan.paradisislam1.extra.STATE");
        paramIntent.getIntExtra("fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and name a State. valueOf throws on null or
        // unknown names.
        switch (AudioService.State.valueOf(stateString)) {
          // Preparing shows the new title and the pause button at once, and resets the time to
          // zero before playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            resetTimeDisplay();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets the seek bar and time and blanks a real title, while "no track" is
          // kept.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            resetTimeDisplay();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // Playing refreshes everything from the service, which also restarts the progress loop,
          // and ends any blink.
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            resetTimeDisplay();
            break;
          // Paused keeps the position shown and starts the blinking time text.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // The cache marks follow the player's new state.
        syncTask = new CacheSyncTask(Audio30776.this);
        syncTask.execute();
        // The rows also redraw at once, without waiting for the sync task.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("fr.norvivan.paradisislam1.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION counts as 0.
          int seekPosition = paramIntent.getIntExtra("fr.norvivan.paradisislam1.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
        return;
      }
      if ("fr.norvivan.paradisislam1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = paramIntent.getStringExtra("fr.norvivan.paradisislam1.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes "no track". A real text that arrives while the service
        // is stopped and a title other than "no track" is shown becomes empty instead.
        if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            nowPlayingText = "";
          }
        } else {
          nowPlayingText = getString(R.string.no_track);
        }
        setTrackTitle(nowPlayingText);
        return;
      }
      // TRACK_CHANGED has no handling here; ERROR shows its message in the title.
      if ((!"fr.norvivan.paradisislam1.broadcast.TRACK_CHANGED".equals(action))
        && ("fr.norvivan.paradisislam1.broadcast.ERROR".equals(action))) {
        String errorMessage = paramIntent.getStringExtra("fr.norvivan.paradisislam1.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's entries with files on disk and with the player's state, in the
   * background. It reads the activity's fields directly and returns whether any entry changed;
   * onPostExecute then redraws the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio30776 activity;

    CacheSyncTask(Audio30776 audio) {
      this.activity = audio;
    }

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject) {
      Playlist localPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.activity.audioCacheService != null)) {
        boolean cacheAvailable = CacheSettings.isCacheAvailable();
        boolean downloadAllowed = CacheSettings.isDownloadAllowed();
        // With a bound player, the loop also corrects play marks; without one, only the flag and
        // file checks run.
        if (this.activity.audioService != null) {
          boolean playingSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // For another playlist the comparison item is AudioItem.empty(), and the PLAYING or
          // STREAMING reset below also checks playingSamePlaylist.
          AudioItem localAudioItem = playingSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int i = this.activity.playlist.size();
          changed = false;
          // isCancelled is checked before each item, so a cancel from onStop ends the walk early;
          // changes already made stay.
          for (int k = 0; (k < i) && (!isCancelled()); k++) {
            AudioItem item = this.activity.playlist.getItem(k);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(localAudioItem);
              if (this.activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // A flagged entry keeps its flag only while the cache is available and its cached file
                // still exists. In every other case the flag is cleared.
                if (cacheItem.flagged) {
                  if (!((cacheAvailable) && (this.activity.isCachedFileAvailable(cacheItem.filePath)))) {
                    this.activity.audioCacheService.setFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  if ((cacheAvailable) && (this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                    this.activity.audioCacheService.setFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cacheItem.status;
                // With downloads allowed, a QUEUED entry starts a default download. Live or
                // uncacheable items are skipped and stay queued.
                if ((downloadAllowed) && (status == CacheItem.CacheStatus.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                    this.activity.audioCacheService.downloadDefault(item.uri);
                  }
                } else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!playingSamePlaylist) || (!isCurrentItem))) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // The service's current item gets STREAMING, PLAYING or PAUSED from the player,
              // whether or not the cache tracks it. A player that is neither playing nor paused
              // leaves the mark as it is.
              if ((playingSamePlaylist) && (isCurrentItem)) {
                CacheItem.CacheStatus newStatus;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheStatus.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheStatus.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheStatus.PAUSED;
                }
                this.activity.audioCacheService.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // With no player bound, only the flag and file checks run. Any tracked entry that is
          // flagged with a missing file, or unflagged and DOWNLOADED, counts as a change.
          int i = this.activity.playlist.size();
          changed = false;
          for (int k = 0; (k < i) && (!isCancelled()); k++) {
            AudioItem item = this.activity.playlist.getItem(k);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.flagged) {
                  if ((cacheAvailable) && (this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                    continue;
                  }
                  this.activity.audioCacheService.setFlag(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheAvailable) && (this.activity.isCachedFileAvailable(cacheItem.filePath))) {
                    this.activity.audioCacheService.setFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Boxed to fit AsyncTask's Object result type; onPostExecute unboxes it.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object paramObject) {
      Boolean localBoolean = (Boolean) paramObject;
      // Runs on the main thread and redraws only when the task was not cancelled, something
      // changed and the list still exists.
      if ((!isCancelled()) && (localBoolean.booleanValue()) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
