/*
 * Drives an Android screen that lists one playlist, built from this screen's resource arrays, in a
 * RecyclerView, with play, pause, previous, next, shuffle and repeat controls, a seek bar,
 * sharing, ringtone setting and a track info dialog. Playback runs in AudioService and downloads
 * in AudioCacheService; onStart binds both and registers local broadcast receivers, onStop unbinds
 * and unregisters them, and the connection callbacks fill in audioService and audioCacheService.
 * The playlist comes from Audio30779_PlaylistManager, which loads, expands and saves it in the
 * background and answers with broadcasts that replace the playlist field and redraw the list.
 * Setting a ringtone parks the request in pendingRequestType and pendingTrackIndex across the
 * write-settings screen and the storage permission prompt. Track info is fetched by a metadata
 * task started from the progress dialog's onPrepareDialog, whose callbacks fill the trackInfo
 * fields and open the info dialog.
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
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons and as the track click and track menu
 * listener handed to PlaylistAdapter, so taps and long presses on rows come back to
 * onTrackSelected, buildContextMenu and onContextItemSelected.
 */
public class Audio30779 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	private static boolean enabled = true;

	// used to decide whether the parent activity can be reached
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	// index into the theme arrays
	int themeIndex = -1;

	// retained instance state keys
	private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * The stored value is the uri of the last live stream whose status lookup returned no data;
	 * isNewStatusHtml compares against it to skip a repeat lookup, and it survives recreation
	 * through this key.
	 */
	private final static String KEY_BAD_SHOUTCAST_METADATA_HTML = "LastBad7Html";
	private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String KEY_START_PROGRESS_WHEN_ACTION_BUTTON_READY = "StartProgressWhenActionReady";
	private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String KEY_STATUS_TEXT = "StatusText";

	// pending request types, also used as context menu groups
	private static final int REQ_RINGTONE = 1;
	/**
	 * Each value is used three ways: as a context menu group, as the parked request type, and as
	 * the permission request code that onRequestPermissionsResult switches on. They must stay
	 * distinct from groups 4 and 6 and from the PlaylistAdapter group ids, since all of them are
	 * case labels in one switch in onContextItemSelected.
	 */
	private static final int REQ_NOTIFICATION = 2;
	private static final int REQ_ALARM = 3;

	// dialog ids
	private static final int GET_TRACK_INFO = 2;
	/**
	 * Used with the managed dialog calls showDialog and removeDialog; GET_TRACK_INFO_PROGRESS is
	 * shown first, and its onPrepareDialog starts the lookup that ends by showing GET_TRACK_INFO.
	 */
	private static final int GET_TRACK_INFO_PROGRESS = 3;

	// track info dialog state
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Written by showTrackInfo or the metadata callbacks and read by onPrepareDialog;
	 * trackInfoScrollY is refreshed from the dialog's scroll view in onSaveInstanceState so a
	 * recreated dialog reopens at the same place.
	 */
	int trackInfoScrollY;

	// progress dialog state
	AudioItem pendingTrackInfoItem;
	/**
	 * The item whose info is being fetched and the task fetching it; both are cleared when the
	 * lookup ends, fails or is cancelled, and a non-null item saved in the bundle makes onCreate
	 * treat track info as requested.
	 */
	LoaderTask trackInfoTask;
	/**
	 * Declared volatile so a write made on one thread is visible to later reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onCreate when the resource arrays contain expandable tracks; onStop saves the
	 * playlist and onRestart reloads or re-expands it only while this is true.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	// activity state
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, expanded by setRefreshVisible and collapsed by clearRefreshing; null
	 * before the menu is built and when the menu drops the item.
	 */
	private MenuItem refreshItem;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * progressWhenReady remembers a spinner request made before refreshItem existed, so
	 * onCreateOptionsMenu can apply it later; needRefreshAction decides whether the menu keeps the
	 * refresh item at all. Both are saved across recreation.
	 */
	private boolean progressWhenReady, needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	boolean showingTrackInfo;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Playlist playlist;
	/**
	 * The latest cache sync; a new one replaces the field on each player state change and each
	 * cache connection, and onStop cancels the one held.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheConnectionState;
	/**
	 * Set true in cacheConnection and false on disconnect or in onStop; onStart binds the cache
	 * service again only while it is false.
	 */
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 in either field means no ringtone request is waiting; otherwise they hold a REQ_ value
	 * and a playlist row until the permission round trip finishes.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;


	/**
	 * Maps the three RingtoneManager types to their display names for error toasts; any other
	 * value throws IllegalArgumentException, so setRingtone must only be called with
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName( int type )
	{
		int nameResource;
		switch ( type )
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResource = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResource = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResource = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}

		return getString( nameResource );
	}

	/**
	 * Builds the share text for one track. With a title, any present album, artist and year go in
	 * parentheses after it, joined by commas; for a web url the uri is appended after a space.
	 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 * Without a title the uri alone is used, and a null item leaves the text empty; in every case
	 * the result is passed through the listening_to string.
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String nowPlaying = "";

		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// An empty string counts as absent, so title "Song" with album "" and no artist or
				// year stays "Song" with no parentheses.
				if ( hasAlbum || hasArtist || hasYear )
				{
					title += " (";
					if ( hasAlbum )
					{
						title += album;
						if ( hasArtist )
						{
							title += ", " + artist;
						}
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasArtist )
					{
						title += artist;
						if ( hasYear )
						{
							title += ", " + year;
						}
					}
					else if ( hasYear )
					{
						title += year;
					}
					title += ")";
				}

				if ( item.isWebUrl() )
				{
					if ( title.length() > 0 )
					{
						title += " ";
					}

					title += item.uri;
				}

				nowPlaying = title;
			}
			else
			{
				String uri = item.uri;
				if ( uri != null && uri.length() > 0 )
				{
					nowPlaying = item.uri;
				}
			}
		}

		return getString( R.string.listening_to, nowPlaying );
	}


	/**
	 * Receives playback broadcasts from AudioService through the local broadcast manager; it is
	 * registered in onStart and dropped in onStop, so nothing here runs while the screen is
	 * stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// ignore notifications about other playlists
			if ( !isPlayingCurrentPlaylist() )
			{
				return;
			}

			if ( "fr.norvivan.paradisislam1.broadcast.STATE_CHANGED".equals( action ) )
			{
				// get the new state
				String stateName = intent.getStringExtra( "fr.norvivan.paradisislam1.extra.STATE" );
				intent.getIntExtra( "fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0 );
				// Enum.valueOf throws when the extra is missing or names no State constant, so a
				// missing or unknown state name ends in an exception here.
				AudioService.State state = AudioService.State.valueOf( stateName );
				switch ( state )
				{
					// While a new track prepares, the pause button shows and the position resets
					// to 0:00 before any duration is known.
					case Preparing:
						if ( audioService != null )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}

						updatePlayPauseButtons( true );
						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;

					// updatePlaybackControls reads duration and position from the service and
					// schedules progressRunnable, which then ticks once a second while playing.
					case Playing:
						updatePlaybackControls();
						updatePlayPauseButtons( true );
						stopBlinking();
						break;

					// Pausing leaves the position in place and makes the current time blink until
					// another state stops it.
					case Paused:
						updatePlayPauseButtons( false );
						if ( blinkTask != null )
						{
							blinkTask.start();
						}
						break;

					case Stopped:
						// onStop clears seekBar, so a stop that arrives after a restart looks the
						// view up again before resetting it.
						if ( seekBar == null )
						{
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayPauseButtons( false );
						stopBlinking();

						// The title is blanked only when it shows something other than the
						// no_track text; a null or no_track status is left as it is.
						if ( statusText == null || statusText.equals( getString( R.string.no_track ) ) )
						{
						}
						else
						{
							setTrackTitle( "" );
						}

						break;
				}

				// the cache marks follow the player's new state
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio30779.this;
				cacheSyncTask.execute();

				// Redraws every row so the play, pause and cache marks in the list follow the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "fr.norvivan.paradisislam1.broadcast.POSITION_CHANGED".equals( action ) )
			{
				// show the new track position
				int seekPosition;

				// Position broadcasts can arrive after onStop cleared seekBar; with no bar there
				// is nothing to move, and the time label is left alone too.
				if ( seekBar == null )
				{
					return;
				}

				// The value is in the same units as getDuration, which updatePlaybackControls sets
				// as the bar's maximum, and TimeFormatter turns it into the label text.
				seekPosition = intent.getIntExtra( "fr.norvivan.paradisislam1.extra.SEEK_POSITION", 0 );
				seekBar.setProgress( seekPosition );
				setCurrentTime( TimeFormatter.format( seekPosition ) );
			}
			else if ( "fr.norvivan.paradisislam1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "fr.norvivan.paradisislam1.extra.NOW_PLAYING_TEXT" );
				// A null or empty text shows the no_track string. Otherwise, if the service is
				// stopped and statusText is neither null nor no_track, the new text becomes "", so
				// a stopped player does not show a stale title; e.g. status "Song A" and text
				// "Song B" while stopped leave the title blank.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString( R.string.no_track );
				}
				else
				{
					if ( audioService != null && audioService.getState() == AudioService.State.Stopped )
					{
						if ( statusText == null || statusText.equals( getString( R.string.no_track ) ) )
						{
						}
						else
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle( nowPlayingText );
			}
			else if ( "fr.norvivan.paradisislam1.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "fr.norvivan.paradisislam1.broadcast.ERROR".equals( action ) )
			{
				// An error broadcast without a message changes nothing; with one, the message
				// takes the title slot and becomes statusText.
				String errorMessage = intent.getStringExtra( "fr.norvivan.paradisislam1.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
				{
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "fr.norvivan.paradisislam1.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Receives results from Audio30779_PlaylistManager. LOADED and EXPANDED swap in the manager's
	 * current playlist while keeping the repeat and shuffle choice from preferences; NOT_LOADED
	 * means no usable saved file came back, so the list is rebuilt through expandPlaylist, which
	 * also asks the manager to save the result. Of the errors, only an expansion error changes the
	 * screen, by stopping the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// flag the need to update the service's playlist
				boolean updateServicePlaylist = audioService != null && (
						audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

				// preserve the user's repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Both modes are read from preferences before the playlist is replaced, because
				// the loaded playlist's own modes are overwritten with them just below.
				Playlist.PlayMode shuffleMode = getShuffleMode();

				// refresh the playlist
				Playlist loadedPlaylist = Audio30779_PlaylistManager.getCurrentPlaylist();
				// When the manager holds no current playlist, the screen keeps the one it had.
				if ( loadedPlaylist != null )
				{
					// set this as the current playlist for the activity
					playlist = loadedPlaylist;

					// restore repeat and shuffle controls
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					// refreshPlaylistFrom runs before the adapter sees the new object, so the
					// current index and player state copied from the service show on the first
					// redraw.
					refreshPlaylistFrom( playlist );
					refreshTrackList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Writes the playlist back with the restored modes; savePlaylist also makes it
					// the manager's current playlist.
					savePlaylist();

					// update the service with the user's shuffle and repeat settings
					if ( updateServicePlaylist )
					{
						// updateServicePlaylist was computed against the old activity playlist
						// before it was replaced, so the service is switched only if it had no
						// playlist or was playing this same list.
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					updatePlaybackControls();
					// A paused player reloaded into this screen resumes blinking the time so the
					// paused state stays visible after the reload.
					if ( audioService != null && isPlayingCurrentPlaylist() )
					{
						if ( audioService.getState() == AudioService.State.Paused )
						{
							if ( blinkTask != null )
							{
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// generate and save an expanded playlist
				expandPlaylist();
			}
			else if ( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// flag the need to update the service's playlist
				boolean updateServicePlaylist = audioService != null && (
						audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );

				// preserve the user's repeat and shuffle settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode shuffleMode = getShuffleMode();

				// refresh the playlist
				Playlist loadedPlaylist = Audio30779_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					// set this as the current playlist for the activity
					playlist = loadedPlaylist;

					// restore repeat and shuffle controls
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					refreshPlaylistFrom( playlist );
					refreshTrackList();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// update the service with the user's shuffle and repeat settings
					if ( updateServicePlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}

				// Runs even when no playlist came back, so the spinner started by expandPlaylist
				// stops in both cases.
				clearRefreshing();
			}
			else if ( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra uses a key without the Audio30779 part that the action names
				// carry; an unknown status name makes PlaylistStatus.valueOf throw.
				String typeName = intent.getStringExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.STATUS" );
				if ( typeName != null )
				{
					switch ( PlaylistStatus.valueOf( typeName ) )
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						// Only expansion shows the refresh spinner, so only its error needs to
						// stop it; load and save errors leave the screen unchanged.
						case ERROR_EXPANDING:
							clearRefreshing();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * SHUFFLE tints the current image with controlColor; any other mode resets the shuffle
	 * drawable and tints it with indicatorColor, so the two colors mark on and off. A missing view
	 * is skipped.
	 */
	private void updateShuffleIndicator( Playlist.PlayMode shuffle )
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			switch ( shuffle )
			{
				case SHUFFLE:
					shuffleIndicator.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
					break;

				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies a play mode in three places: the activity playlist, the service's playlist and the
	 * PLAYLIST_MODE preference. Choosing SHUFFLE reshuffles the activity playlist each time, but
	 * reshuffles the service's copy only when hasSameOrder reports it differs from the activity
	 * playlist or there is no activity playlist. A null or empty message skips the toast, which
	 * the options menu items rely on.
	 */
	private void setPlaylistMode( Playlist.PlayMode mode, String message )
	{
		// update the activity's playlist
		if ( playlist != null )
		{
			playlist.playMode = mode;
			if ( mode == Playlist.PlayMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		// get the currently active playlist, if any
		Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
		if ( servicePlaylist != null )
		{
			// update it with the new mode and indices for shuffle play
			servicePlaylist.playMode = mode;
			if ( mode == Playlist.PlayMode.SHUFFLE )
			{
				if ( playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true )
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator( mode );

		// save the preference
		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				// commit writes before returning, so a getShuffleMode call right after already
				// reads the new name.
				editor.commit();
			}
		}

		// show a toast
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS differ by icon and share controlColor, while OFF and any other
	 * value use the plain repeat icon with indicatorColor.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeat )
	{
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			switch ( repeat )
			{
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeUtils.getAttributeColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( controlColor, PorterDuff.Mode.SRC_IN );
					break;

				case OFF:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then to the activity playlist, the indicator and the
	 * REPEAT_MODE preference that getRepeatMode reads; with no service or playlist those steps are
	 * skipped and the preference still changes.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message )
	{
		// send this to the service
		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		// update the loaded playlist
		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator( mode );

		// save the preference
		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		// show a toast
		if ( message != null && message.length() > 0 )
		{
			showToast( message );
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside touches, which reach neither button.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
	                                DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Parks the request, then offers the system screen for the write-settings permission. The OK
	 * button launches it with request code 50, and onActivityResult resumes through
	 * setRingtoneWithPermission when the permission is now granted; cancelling or the negative
	 * button clear the parked request.
	 */
	private void requestWriteSettingsPermission( int requestType, int trackIndex )
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		String message = getString( R.string.write_settings_permission_request );

		showConfirmDialog( message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								// The package uri makes the settings screen open on this app's own
								// entry.
								intent.setData( Uri.parse( "package:fr.norvivan.paradisislam1" ) );
								startActivityForResult( intent, 50 );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the result is true; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if ( Build.VERSION.SDK_INT >= 23 )
		{
			result = Settings.System.canWrite( this );
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
	 * without telephony, returns false. The result gates only the ringtone type, not notification
	 * or alarm sounds.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tmgr = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in this order, that external storage is mounted, a playlist exists, the index names
	 * an item, the item is not a live stream and, for the ringtone type, the device has telephony;
	 * the first failing check shows a long toast and returns. Otherwise SetRingtoneService does
	 * the work, given the item, the playlist's audio folder and the type.
	 */
	private void setRingtone( int trackIndex, int type )
	{
		if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			String message = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( playlist == null )
		{
			String message = getString( R.string.error_no_playlist );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
		if ( audioItem == null )
		{
			String message = getString( R.string.error_could_not_get_selected_item );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( audioItem.trackType.isLiveStream() )
		{
			String message = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE )
		{
			String message = getString( R.string.unable_to_set_ringtone_on_wifi );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
			return;
		}

		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_ITEM", audioItem );
		intent.putExtra( "fr.norvivan.paradisislam1.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder );
		intent.putExtra( "fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_TYPE", type );
		startService( intent );
	}

	/**
	 * Parks the request, then needs WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog
	 * asks first or the system prompt opens at once, with the REQ_ type as request code, and the
	 * method returns with the request still parked for onRequestPermissionsResult. With the
	 * permission it maps the REQ_ type to a RingtoneManager type, calls setRingtone and clears the
	 * parked request.
	 */
	private void setRingtoneWithPermission( int type, int trackIndex )
	{
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		if ( ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				String message = getString( R.string.file_save_permission_request );

				showConfirmDialog( message,

						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestType still holds the type set at the top
										// of the method, so the request code matches the REQ_ case
										// that onRequestPermissionsResult expects.
										ActivityCompat.requestPermissions( Audio30779.this,
												new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestType );
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;

									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}

			// Returning here leaves the parked fields set, because onRequestPermissionsResult
			// reads pendingTrackIndex to know which row to use.
			return;
		}

		switch ( type )
		{
			case REQ_RINGTONE:
				setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case REQ_NOTIFICATION:
				setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case REQ_ALARM:
				setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
				break;
		}

		// clear pending state
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the largest age
	 * it may accept in milliseconds; the answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent intent = new Intent( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.action.LOAD",
				null, this, Audio30779_PlaylistManager.class );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", "Audio30779_playlist.json" );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Starts a rebuild of the playlist by the manager service. A playlist built from the path and
	 * modes alone, without the resource arrays, becomes the manager's current playlist; the ids of
	 * the four resource arrays then go with the EXPAND intent, the manager is told to save after
	 * expanding, and the result comes back as PLAYLIST_EXPANDED. The spinner is shown last and
	 * stopped by the expanded or error broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio30779_PlaylistManager.class );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.path = "Audio30779/playlist_280104_266178_30779";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist expandedPlaylist = expander.build();

		// Set before startService, so the manager already holds a playlist when the request is
		// queued.
		Audio30779_PlaylistManager.setCurrentPlaylist( expandedPlaylist );

		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30779_track_files );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30779_track_titles );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30779_track_descriptions );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30779_track_types );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", "Audio30779_playlist.json" );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( intent );

		setRefreshVisible();
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist itself reaches the manager as
	 * its current playlist, set before the service is started; the file name matches the one
	 * loadPlaylist reads.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.action.SAVE", null, this, Audio30779_PlaylistManager.class );
		intent.putExtra( "fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", "Audio30779_playlist.json" );
		Audio30779_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Shows the playlist, restores the scroll position, then handles auto-play. The adapter is
	 * created once and afterwards only given the new playlist. A pending autoPlayTrack plays only
	 * when the service is stopped, or paused on another playlist, and is cleared either way so it
	 * runs once; if the service is not bound yet, the request waits for onServiceConnected.
	 */
	private void refreshTrackList()
	{
		if ( recyclerView == null )
		{
			return;
		}

		if ( recyclerView.getAdapter() == null )
		{
			// This activity is passed as context, click listener and menu listener, so row taps
			// and context menus come back to onTrackSelected and buildContextMenu.
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio30779 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
			}
		}

		// listIndex is written by savePlaybackState into the activity's own preferences, not into
		// getAppPreferences; the first run reads 0.
		SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
		if ( settings != null )
		{
			int listIndex = settings.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( listIndex );
			}
		}

		if ( playlist != null && audioService != null )
		{
			// check to see if a track should be playing
			if ( autoPlayTrack >= 0 )
			{
				boolean playingSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !playingSamePlaylist ) )
				{
					playTrack( autoPlayTrack );
				}

				autoPlayTrack = -1;
			}
			else
			{
				if ( !autoPlayPending )
				{
					return;
				}

				boolean playingSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !playingSamePlaylist ) )
				{
					playTrack( 0 );
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The menu item id is the row position and the group picks the action, which is how
	 * onContextItemSelected recovers both. Items are added only for a valid position, and the
	 * ringtone item also needs telephony. Groups 4 and 6 are local literals, distinct from the
	 * REQ_ groups.
	 */
	@Override
	public void buildContextMenu( ContextMenu menu, int position )
	{
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem audioItem = playlist.getItem( position );
			if ( audioItem != null )
			{
				menu.setHeaderTitle( audioItem.title );
				// group 6 shows the track info
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneEnabled && hasPhoneService() )
			{
				menu.add( REQ_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled )
			{
				menu.add( REQ_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled )
			{
				menu.add( REQ_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
			}

			if ( shareEnabled )
			{
				// group 4 shares the track
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * The item id carries the row index and the group id the action; an id of -1 and unknown
	 * groups go to the superclass. Most branches return true whether or not they acted.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int trackIndex = item.getItemId();
		if ( trackIndex == -1 )
		{
			return super.onContextItemSelected( item );
		}

		int groupId = item.getGroupId();

		switch ( groupId )
		{
			// track info
			case 6:
				// Showing the progress dialog triggers onPrepareDialog, which reads
				// pendingTrackInfoItem and starts the lookup, so the field must be set first.
				if ( playlist != null )
				{
					AudioItem pendingItem = playlist.getItem( trackIndex );
					if ( pendingItem != null )
					{
						pendingItem.trackType.isLiveStream();
						pendingTrackInfoItem = pendingItem;
						showDialog( GET_TRACK_INFO_PROGRESS );
					}
				}
				break;

			case REQ_RINGTONE:
				if ( ringtoneEnabled )
				{
					// Write-settings access comes first, then the storage permission inside
					// setRingtoneWithPermission; without write access the request is parked and
					// resumed from onActivityResult.
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( REQ_RINGTONE, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( REQ_RINGTONE, trackIndex );
					}
				}
				break;

			case REQ_NOTIFICATION:
				if ( notificationEnabled )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( REQ_NOTIFICATION, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( REQ_NOTIFICATION, trackIndex );
					}
				}
				break;

			case REQ_ALARM:
				if ( alarmEnabled )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( REQ_ALARM, trackIndex );
					}
					else
					{
						requestWriteSettingsPermission( REQ_ALARM, trackIndex );
					}
				}
				break;

			// share
			case 4:
				// Shares the text from buildNowPlayingText; if the playlist or item is missing, a
				// toast names the problem instead of opening the chooser.
				if ( shareEnabled )
				{
					Intent intent = null;
					String message;

					int messageId = 0;
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( trackIndex );
						if ( audioItem != null )
						{
							message = buildNowPlayingText( audioItem );
							if ( message.length() == 0 )
							{
								message = getString( R.string.listening_to, AppConfig.getAppTitle( this, themeIndex ) );
							}

							// build the sharing activity intent
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, message );
						}
						else
						{
							messageId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						messageId = R.string.error_no_playlist;
					}

					if ( intent != null )
					{
						// start the share activity
						startActivity( intent );
					}
					else
					{
						Toast.makeText( this, messageId, Toast.LENGTH_LONG ).show();
					}
				}
				break;

			// play the track
			case PlaylistAdapter.GROUP_PLAY:
			case PlaylistAdapter.GROUP_RESUME:
				// Play and resume both go through playTrack, which sets startPosition to 0 and
				// turns resume off.
				playTrack( trackIndex );

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				break;

			// pause the track
			case PlaylistAdapter.GROUP_PAUSE:
			{
				// Only the row the service is playing from this same playlist can be paused; a tap
				// on any other row does nothing.
				if ( audioService != null && playlist != null )
				{
					boolean playingSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean playingSameTrack = playingSamePlaylist ? playlist.isCurrentIndex( trackIndex ) : false;
					if ( playingSamePlaylist && playingSameTrack )
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback( false );

						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			}

			// stop the track
			case PlaylistAdapter.GROUP_STOP:
			{
				if ( audioService != null && playlist != null )
				{
					boolean playingSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean playingSameTrack = playingSamePlaylist ? playlist.isCurrentIndex( trackIndex ) : false;
					if ( playingSamePlaylist && playingSameTrack )
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback( false );

						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
				}
				break;
			}

			// reset the track position
			case PlaylistAdapter.GROUP_RESET_POSITION:
			{
				if ( audioService != null && playlist != null )
				{
					// For the playing row the player seeks to 0 and the cached progress is
					// cleared; for another row only the cached progress is cleared, and only while
					// the cache service is bound. The list is redrawn when either happened.
					boolean resetUi = false;

					boolean playingSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean playingSameTrack = playingSamePlaylist ? playlist.isCurrentIndex( trackIndex ) : false;
					if ( playingSamePlaylist && playingSameTrack )
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback( false );

						audioService.seekTo( 0 );

						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getItemUri( trackIndex ), 0 );
						}

						resetUi = true;
					}
					else
					{
						if ( audioCacheService != null )
						{
							audioCacheService.setItemProgress( playlist.getItemUri( trackIndex ), 0 );
							resetUi = true;
						}
					}

					if ( resetUi )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// download and play
			case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
			{
				// Downloads a track and asks for playback afterwards. A PLAY PendingIntent for
				// AudioService carries the track index, playlist id, manager prefix, title and a
				// PendingIntent that reloads the saved playlist file; it goes to the cache service
				// as the autoplay intent, through the bound service or a DOWNLOAD intent when
				// unbound. Live streams and items that are not downloadable are ignored.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null && audioItem.isDownloadable() )
					{
						if ( !audioItem.trackType.isLiveStream() )
						{
							// Each PendingIntent takes its own RequestCodeGenerator.next() value,
							// because with flags 0 PendingIntent.getService hands back an existing
							// PendingIntent, with its old extras, whenever action, component and
							// request code match.
							int requestCode = RequestCodeGenerator.next();
							Playlist owner = playlist;
							String name = audioItem.title;

							Intent serviceIntent = new Intent( "fr.norvivan.paradisislam1.audio.action.PLAY", null, this, AudioService.class );
							serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.TRACK_INDEX", trackIndex );
							serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0 );

							if ( owner != null )
							{
								serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.PLAYLIST_ID", owner.id );
							}

							serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.PLAYLIST_MANAGER_PREFIX", Audio30779_PlaylistManager.getActionPrefix() );
							if ( name != null && !name.isEmpty() )
							{
								serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.TITLE", name );
							}
							Intent intent = Audio30779_PlaylistManager.buildLoadIntent( this, "Audio30779_playlist.json" );
							serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService( this, RequestCodeGenerator.next(), intent, 0 ) );
							PendingIntent audioServiceIntent = PendingIntent.getService(
									this, requestCode, serviceIntent, 0 );

							if ( audioServiceIntent != null )
							{
								if ( audioCacheService != null )
								{
									audioCacheService.download( audioItem.uri, false, true, audioServiceIntent );
								}
								else
								{
									serviceIntent = new Intent( "fr.norvivan.paradisislam1.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class );
									serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.FROM_URI", audioItem.uri );
									serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.AUTOPLAY", true );
									serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.AUTOPLAY_INTENT", audioServiceIntent );
									startService( serviceIntent );
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
								return true;
							}
						}
					}
				}
				break;
			}

			// download
			case PlaylistAdapter.GROUP_DOWNLOAD:
			{
				// Plain download without autoplay, through the bound cache service or a DOWNLOAD
				// intent when unbound.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null && audioItem.isDownloadable() )
					{
						if ( !audioItem.trackType.isLiveStream() )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.downloadDefault( audioItem.uri );
							}
							else
							{
								Intent serviceIntent = new Intent( "fr.norvivan.paradisislam1.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class );
								serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.FROM_URI", audioItem.uri );
								serviceIntent.putExtra( "fr.norvivan.paradisislam1.extra.AUTOPLAY", false );
								startService( serviceIntent );
							}
						}
					}
				}
				break;
			}

			// cancel the download
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling needs the bound cache service; unlike download and delete there is no
				// intent route.
				if ( playlist != null && audioCacheService != null )
				{
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null )
					{
						audioCacheService.cancelDownload( audioItem.uri );
					}
				}
				break;
			}

			// delete the cached file
			case PlaylistAdapter.GROUP_DELETE_CACHED_FILE:
			{
				// Deletes through the bound cache service, or through a DELETE intent that starts
				// the cache service when it is not bound.
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem( trackIndex );
					if ( audioItem != null )
					{
						if ( audioCacheService != null )
						{
							audioCacheService.deleteCachedFile( audioItem.uri );
						}
						else
						{
							Intent intent = new Intent( "fr.norvivan.paradisislam1.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "fr.norvivan.paradisislam1.extra.FROM_URI", audioItem.uri );
							startService( intent );
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected( item );
		}

		return true;
	}

	/**
	 * Marks the row current in the activity playlist, hands the playlist to the service and starts
	 * the PLAY action for that index from position 0. The item is read through the adapter, so
	 * with no adapter or no service nothing is started, though the index is still set.
	 */
	private void playTrack( int trackIndex )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( trackIndex );
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem( trackIndex ) : null;
		if ( audioItem != null )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;
				audioService.setResumePlayback( false );

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "fr.norvivan.paradisislam1.extra.TRACK_INDEX", trackIndex );
				startService( intent );

				// Cleared so that updatePlaybackControls finds no cached view and writes the new
				// title whatever statusText holds.
				trackTitleView = null;

				if ( !serviceBound )
				{
					serviceBinding = true;
					// The play intent doubles as the bind intent only when the service is not yet
					// bound; when it is, the controls are refreshed at once.
					bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
				}
				else
				{
					updatePlaybackControls();
				}
			}
		}
	}

	/**
	 * Example: ACTIVITY_TYPE "Audio" gives "audio_event".
	 */
	private static String getAnalyticsEvent()
	{
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	@Override
	public void onTrackSelected( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if ( position < 0 )
		{
			return;
		}

		playTrack( position );

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isParentReachable( this, "material" );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in the activity's own preferences. Nothing is written before
	 * layoutManager exists.
	 */
	private void savePlaybackState()
	{
		// save the list index
		if ( layoutManager != null )
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( firstVisible == -1 )
			{
				firstVisible = 0;
			}
			SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
			if ( settings != null )
			{
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", firstVisible );

					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same list as this screen's by
	 * isSamePlaylist; most playback broadcasts and controls hinge on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * A path counts only while the cache service is bound and the file exists on disk;
	 * CacheSyncTask calls this from its background thread.
	 */
	private boolean cacheFileExists( String path )
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File( path ).exists();
	}

	/**
	 * Reconciles a newly loaded playlist with the service before handing it over. When the service
	 * holds another copy of the same list, the current index carries over: the service's index is
	 * kept if its item is still the service's current item, else the current item is looked up in
	 * source, first as an object and then by uri. Example: service index -1 while playing an item
	 * found at 2 in source sets source's index to 2. If the service plays another list, the method
	 * returns and leaves the service alone.
	 */
	private void refreshPlaylistFrom( Playlist source )
	{
		if ( audioService != null && source != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.prepareUpdate();
				if ( !servicePlaylist.isSameAs( playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( source ) )
					{
						return;
					}

					// carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = source.indexOf( currentItem );
							if ( index == -1 )
							{
								index = source.indexOf( currentItem.uri );
							}
						}
						else
						{
							index = -1;
						}
					}

					if ( source.isValidIndex( index ) )
					{
						source.setCurrentIndex( index );
					}
				}

				// The player state is copied even when the service already holds this same object,
				// so rows drawn from source show whether it plays.
				source.playerState = audioService.getState();
			}

			audioService.setPlaylist( source );
			audioService.startPosition = 0;
		}
	}

	/**
	 * Before the menu exists, the request is remembered in progressWhenReady and applied by
	 * onCreateOptionsMenu.
	 */
	private void setRefreshVisible()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.expandActionView( refreshItem );
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void clearRefreshing()
	{
		if ( refreshItem != null )
		{
			MenuItemCompat.collapseActionView( refreshItem );
		}
		progressWhenReady = false;
	}

	/**
	 * A named preference file, separate from the per-activity file used for listIndex; it holds
	 * REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences( "fr.norvivan.paradisislam1.AudioActivity", MODE_PRIVATE );
	}

	/**
	 * The stored name wins, with OFF as default, so the playlist and service fallbacks apply only
	 * if no preferences object is returned. Example: after one tap on the repeat button from OFF
	 * the file holds ONE_TRACK, and that is returned. A stored name that matches no constant makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			// use the value last stored by the user
			String modeName = settings.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeName );
		}

		// fall back when no preferences are available
		if ( mode == null )
		{
			// use the value from the activity's playlist
			if ( playlist != null )
			{
				mode = playlist.repeatMode;
			}
			// use the value from the service's playlist
			else if ( audioService != null )
			{
				mode = audioService.getRepeatMode();
			}
			// use the ultimate default value
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
	 */
	private Playlist.PlayMode getShuffleMode()
	{
		Playlist.PlayMode mode = null;

		SharedPreferences settings = getAppPreferences();
		if ( settings != null )
		{
			// use the value last stored by the user
			String modeName = settings.getString( "PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name() );
			mode = Playlist.PlayMode.valueOf( modeName );
		}

		// fall back when no preferences are available
		if ( mode == null )
		{
			// use the value from the activity's playlist
			if ( playlist != null )
			{
				mode = playlist.playMode;
			}
			// use the value from the service's playlist
			else if ( audioService != null )
			{
				mode = audioService.getPlayMode();
			}
			// use the ultimate default value
			else
			{
				mode = Playlist.PlayMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Binds AudioService with a START intent, starts and binds AudioCacheService, and registers
	 * the three receivers with the local broadcast manager that onCreate created. serviceBinding
	 * blocks a second bind while the first is pending. Each receiver field is null after onStop,
	 * which lets a restart register a fresh receiver.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// start the audio service
		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;
			Intent startIntent = new Intent( "fr.norvivan.paradisislam1.audio.action.START", null, this, AudioService.class );
			startIntent.putExtra( "fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0 );
			bindService( startIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}

		// bind the audio cache service
		if ( !cacheBound )
		{
			Intent cacheIntent = new Intent( "fr.norvivan.paradisislam1.AudioCache.action.START", null, this, AudioCacheService.class );
			// Started as well as bound, so the cache service keeps running after onStop unbinds,
			// as a started service does until it is stopped.
			startService( cacheIntent );
			bindService( cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// register to receive playback state changes
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "fr.norvivan.paradisislam1.broadcast.STATE_CHANGED" );
			filter.addAction( "fr.norvivan.paradisislam1.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "fr.norvivan.paradisislam1.broadcast.POSITION_CHANGED" );
			filter.addAction( "fr.norvivan.paradisislam1.broadcast.TRACK_CHANGED" );
			filter.addAction( "fr.norvivan.paradisislam1.broadcast.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		// register to get ringtone set result broadcasts
		if ( ringtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "fr.norvivan.paradisislam1.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "fr.norvivan.paradisislam1.SetRingtoneService.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		// register to get the playlist load/save result broadcast
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.broadcast.ERROR" );

			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// show and update playback controls if a track is playing
		updatePlaybackControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is saving or expanding. The service is unbound,
	 * the receivers are dropped and the cached views are cleared, so the next start looks them up
	 * again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// save the playlist
		if ( playlistExpandable && !Audio30779_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}

		// Stops a sync in flight, whose loop checks isCancelled between items.
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still pending, since bindService was already called for
		// this connection.
		if ( serviceBound || serviceBinding )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if ( cacheBound )
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		clearRefreshing();
	}


	/**
	 * Starting tints for the controls and indicators; applyThemeColors replaces them when the
	 * theme supplies a toolbar_theme attribute or a swatch callback passes a color.
	 */
	private int controlColor = -536870913;
	private int indicatorColor = -536870913;

	// activity state
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not bind again
	 * while a bind is under way.
	 */
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int swatchColor;
	private int rotation = -1;

	/**
	 * Each run flips the current time between shown and hidden. blinkVisible starts false, so the
	 * first run hides the label and sets the flag, the next shows it, and so on; stopBlinking
	 * forces it visible again. Nothing happens before currentTimeView has been looked up.
	 */
	private BlinkController blinkTask = new BlinkController( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is built on the main thread, so posted runnables run there;
	 * dialog work from task callbacks goes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position and moves the bar and time label, then reposts itself after 1000
	 * ms while the service is playing; once playback stops the chain ends. A position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTime( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( this, 1000L );
					}
				}
			}
		}
	};

	/**
	 * One Toast is reused, so quick repeated taps on shuffle or repeat replace its text instead of
	 * queuing toasts.
	 */
	private void showToast( String message )
	{
		if ( message != null && message.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * True for a non-null uri other than lastBadHtml. Example: after a stream's status page gave
	 * no data, lastBadHtml holds its uri, and the next info request for it goes straight to
	 * showTrackInfo without a lookup.
	 */
	private boolean isNewStatusHtml( String uri )
	{
		return uri != null && !uri.equals( lastBadHtml );
	}

	/**
	 * Looks the seek bar up again each time, since onStop clears it. When the service plays this
	 * playlist, the bar gets the duration as maximum and the current position, the title is
	 * refreshed if the view was not cached or the status is null or no_track, and ticks start
	 * while playing. Otherwise everything resets to 0:00 and no_track, and the list is redrawn.
	 */
	private void updatePlaybackControls()
	{
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled( true );

				String position;
				if ( audioService.isTrackLoaded() )
				{
					seekBar.setMax( audioService.getDuration() );
					if ( trackTitleView != null )
					{
						if ( statusText == null || statusText.equals( getString( R.string.no_track ) ) )
						{
							setTrackTitle( audioService.getNowPlayingText() );
						}
					}
					else
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int currentPosition = audioService.getPosition();
					if ( currentPosition != -1 )
					{
						seekBar.setProgress( currentPosition );
						position = TimeFormatter.format( currentPosition );
					}
					else
					{
						seekBar.setProgress( 0 );
						position = "0:00";
					}

					// show the current time
					setCurrentTime( position );

					// show the track length
					int streamLength = audioService.getDuration();
					setTotalTime( streamLength != -1 ? TimeFormatter.format( streamLength ) : "0:00" );

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( progressRunnable, 1000L );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// Only user drags seek the player; the code's own setProgress calls arrive with
				// fromUser false, so ticks do not seek back into the service. The label follows a
				// drag even when another playlist plays, but the player seeks only when this
				// playlist is playing.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onStartTrackingTouch( SeekBar seekBar )
							{
							}

							@Override
							public void onStopTrackingTouch( SeekBar seekBar )
							{
							}

							@Override
							public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
							{
								if ( fromUser && audioService != null )
								{
									if ( isPlayingCurrentPlaylist() )
									{
										audioService.seekTo( progress );
									}

									setCurrentTime( TimeFormatter.format( progress ) );
								}
							}
						}
				);

				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				updatePlayPauseButtons( false );

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * -1 means no auto-play; onCreate fills it from the AutoPlayTrack extra, and it is cleared
	 * once the track starts or the request is turned down.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Exactly one of the play and pause buttons is visible; pause shows only when playing is true
	 * and the service plays this playlist. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons( boolean playing )
	{
		// show the pause button only while this playlist is playing
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}


	private AudioService audioService;

	/**
	 * On connection the binder's service reference gives the AudioService. The controls are
	 * refreshed, blinking resumes if this playlist is paused, the playlists are reconciled and a
	 * pending auto-play starts. A service with no playlist, or an empty one, gets this screen's; a
	 * service holding the same list makes the screen adopt the service's object, so index changes
	 * made by the service are seen here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackControls();

			if ( audioService != null )
			{
				// blink the time if the active playlist is paused
				if ( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused )
				{
					if ( blinkTask != null )
					{
						blinkTask.start();
					}
				}
			}

			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// hand the activity playlist to the service if the service has none
				if ( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );

					// must be a new track
					audioService.startPosition = 0;
					audioService.setResumePlayback( false );
				}
				// adopt the service's copy of the same playlist
				else if ( playlist.isSamePlaylist( servicePlaylist ) )
				{
					playlist = servicePlaylist;

					// must be a new track
					audioService.startPosition = 0;
					audioService.setResumePlayback( false );

					// The adapter holds its own playlist reference, so it is switched to the
					// service's object too.
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.setPlaylist( servicePlaylist );
					}
				}

				// play the given track
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			serviceBound = false;
		}
	};

	/**
	 * The shared cache index is selected, and this screen's old cache file merged into it, on every
	 * connect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder binder = (ServiceBinder)service;

			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache( "audio_cache.dat" );
			audioCacheService.loadCache( "Audio30779_cache.dat" );

			// mark the rows against the loaded cache
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio30779.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			cacheBound = false;
			cacheConnectionState = null;
		}
	};

	/**
	 * Acts only once currentTimeView has been looked up; the label is made visible so blinking
	 * never stops with it hidden.
	 */
	private void stopBlinking()
	{
		if ( blinkTask != null && currentTimeView != null )
		{
			blinkTask.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * statusText mirrors whatever the title shows, so other code can test it against the no_track
	 * text and onSaveInstanceState can restore it.
	 */
	private void setTrackTitle( String title )
	{
		statusText = title;

		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( title );
		}
	}

	private void setCurrentTime( String time )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( time );
		}
	}

	private void setTotalTime( String time )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( time );
		}
	}

	private String statusText;


	/**
	 * Handles the control buttons by view id. Prev and next go to the service when it plays this
	 * playlist; otherwise they only move the playlist's current index and redraw the rows. Shuffle
	 * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF, each with a toast.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v == null )
		{
			return;
		}

		int id = v.getId();

		if ( id == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.startPosition = 0;

				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				// With no playlist the index sent is 0.
				intent.putExtra( "fr.norvivan.paradisislam1.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "fr.norvivan.paradisislam1.extra.PLAYER_TYPE", 0 );
				startService( intent );

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			return;
		}

		if ( id == R.id.pause )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			return;
		}

		if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			return;
		}

		if ( id == R.id.prev )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.moveToPrevious();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}

			return;
		}

		if ( id == R.id.next )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			else if ( playlist != null )
			{
				playlist.moveToNext( Playlist.AdvanceReason.MANUAL );

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}

			return;
		}

		if ( id == R.id.indicator_shuffle )
		{
			if ( getShuffleMode() == Playlist.PlayMode.SEQUENTIAL )
			{
				setPlaylistMode( Playlist.PlayMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setPlaylistMode( Playlist.PlayMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}

			return;
		}

		if ( id == R.id.indicator_repeat )
		{
			Playlist.RepeatMode mode = getRepeatMode();

			switch ( mode )
			{
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;

				default:
					break;
			}

			return;
		}
	}

	/**
	 * Sets up views, restores saved state, then loads or builds the playlist.
	 * localBroadcastManager must be set here because onStart registers receivers with it without a
	 * null check.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// initialize the broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio30779_activity_title );

		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			// View.NO_ID as the inflated id lets the inflated layout keep its own id.
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate() == null )
			{
				stub.setVisibility( View.GONE );
			}
		}
		playButton = (ImageButton)findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		pauseButton = (ImageButton)findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		// the indicator buttons
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );


		// The layout must contain R.id.recycler; it is used without a null check here and
		// elsewhere.
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// initialize the theme index
		if ( themeIndex == -1 )
		{
			themeIndex = AppConfig.getThemeIndex( this );
		}

		// restore any retained instance data
		boolean trackInfoRequested = false;
		// Restores the dialog state, status text and refresh flags. A saved pendingTrackInfoItem
		// also counts as a track info request, which changes the max age passed to loadPlaylist
		// below.
		if ( savedInstanceState != null )
		{
			trackInfoRequested = savedInstanceState.getBoolean( KEY_SHOWING_TRACK_INFO );
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString( KEY_BAD_SHOUTCAST_METADATA_HTML );
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( KEY_GETTING_TRACK_INFO );
			if ( pendingTrackInfoItem != null )
			{
				trackInfoRequested = true;
			}

			// get any saved track info to re-populate the dialog
			trackInfoTitle = savedInstanceState.getString( KEY_TRACK_INFO_TITLE );
			trackInfoAlbum = savedInstanceState.getString( KEY_TRACK_INFO_ALBUM );
			trackInfoArtist = savedInstanceState.getString( KEY_TRACK_INFO_ARTIST );
			trackInfoYear = savedInstanceState.getString( KEY_TRACK_INFO_YEAR );
			trackInfoShoutcast = savedInstanceState.getString( KEY_TRACK_INFO_SHOUTCAST );
			trackInfoDescription = savedInstanceState.getString( KEY_TRACK_INFO_DESCRIPTION );
			trackInfoScrollY = savedInstanceState.getInt( KEY_TRACK_INFO_SCROLL_Y, 0 );

			// show the saved status
			statusText = savedInstanceState.getString( KEY_STATUS_TEXT );
			if ( statusText != null )
			{
				// Runs before the service binds, so the saved title shows at once.
				setTrackTitle( statusText );
			}

			progressWhenReady = savedInstanceState.getBoolean( KEY_START_PROGRESS_WHEN_ACTION_BUTTON_READY );
			needRefreshAction = savedInstanceState.getBoolean( KEY_NEED_REFRESH_ACTION );

			playlistExpandable = savedInstanceState.getBoolean( KEY_PLAYLIST_IS_EXPANDABLE );
		}

		// check for a play request from the startup intent
		Intent intent = getIntent();
		if ( intent != null )
		{
			// -1 when the extra is absent; refreshTrackList or onServiceConnected plays the track,
			// whichever finds the service bound.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

			intent.getBooleanExtra( "fromNotification", false );
		}

		// load or expand the playlist
		autoPlayPending = false;
		// There are three paths. With the manager idle and expandable tracks, the saved file is
		// loaded, and a failed load leads to an expansion through PLAYLIST_NOT_LOADED. With no
		// expandable tracks, the playlist is built from the resource arrays at once. While the
		// manager is loading or expanding, the flags are set, the manager's playlist shows and its
		// broadcast delivers the new one.
		boolean managerBusy = Audio30779_PlaylistManager.isLoadingOrExpanding( this );
		if ( !managerBusy )
		{
			playlistExpandable = Playlist.hasExpandableTracks( this,
					R.array.Audio30779_track_types, R.array.Audio30779_track_files );
			if ( playlistExpandable )
			{
				needRefreshAction = true;

				// accept a saved playlist up to a day old unless track info is being restored
				loadPlaylist( !showingTrackInfo && !trackInfoRequested ? 86400000L : 0L );
			}
			else
			{
				// Built synchronously from the resource arrays, so the list shows at once and no
				// manager broadcast is awaited.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.path = "Audio30779/playlist_280104_266178_30779";
				expander = expander.fromResources( this, R.array.Audio30779_track_files,
						R.array.Audio30779_track_titles, R.array.Audio30779_track_descriptions,
						R.array.Audio30779_track_types );

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.playMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				// update the list view
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were restored
			// from the bundle above.
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.hasExpandableTracks( this,
						R.array.Audio30779_track_types, R.array.Audio30779_track_files );
				needRefreshAction = playlistExpandable;
			}

			// the playlist that the manager holds shows until its broadcast delivers the new one
			playlist = Audio30779_PlaylistManager.getCurrentPlaylist();
			refreshTrackList();

			// show the refresh spinner while the playlist manager expands
			if ( Audio30779_PlaylistManager.isExpanding( this ) )
			{
				setRefreshVisible();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );

		// The window service result is cast and used without a null check; only the Display is
		// checked.
		Display defaultDisplay = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( defaultDisplay != null )
		{
			rotation = defaultDisplay.getRotation();
		}

		// set up the control colors
		applyThemeColors( -1 );
	}


	/**
	 * A controlColor of -1 asks for the color to be derived from the theme's toolbar_theme
	 * attribute; any other value is used as given, as onToolbarSwatchReady does. indicatorColor
	 * starts as the control color and is replaced by ThemeUtils.getIndicatorColor when the
	 * attribute exists. Every control found is then tinted.
	 */
	private void applyThemeColors( int controlColor )
	{
		if ( controlColor == -1 )
		{
			// set the color based on the theme attribute
			int attr = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
			if ( attr != 0 )
			{
				controlColor = ThemeUtils.getControlColor( ThemeUtils.getThemeColor( this, attr ) );
				this.controlColor = controlColor;
			}
		}
		else
		{
			this.controlColor = controlColor;
		}

		indicatorColor = this.controlColor;

		int attr = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme );
		if ( attr != 0 )
		{
			int toolbarColor = ThemeUtils.getThemeColor( this, attr );
			indicatorColor = ThemeUtils.getIndicatorColor( toolbarColor, this.controlColor );
		}

		// play
		ImageView play = (ImageView)findViewById( R.id.play );
		if ( play != null )
		{
			play.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}

		// pause
		ImageView pause = (ImageView)findViewById( R.id.pause );
		if ( pause != null )
		{
			pause.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}

		// track title
		TextView trackTitleView = (TextView)findViewById( R.id.track_title );
		if ( trackTitleView != null )
		{
			trackTitleView.setTextColor( this.controlColor );
		}

		// current time
		TextView currentTimeView = (TextView)findViewById( R.id.time_current );
		if ( currentTimeView != null )
		{
			currentTimeView.setTextColor( this.controlColor );
		}

		// prev
		ImageView prevButton = (ImageView)findViewById( R.id.prev );
		if ( prevButton != null )
		{
			prevButton.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}

		// next
		ImageView nextButton = (ImageView)findViewById( R.id.next );
		if ( nextButton != null )
		{
			nextButton.setColorFilter( this.controlColor, PorterDuff.Mode.SRC_IN );
		}

		// shuffle
		ImageView shuffleIndicator = (ImageView)findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null )
		{
			// This tint applies to whichever shuffle image is current; updateShuffleIndicator
			// later picks the color by mode.
			shuffleIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
		}

		// repeat
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null )
		{
			repeatIndicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
		}

		// total time
		TextView totalTimeView = (TextView)findViewById( R.id.time_total );
		if ( totalTimeView != null )
		{
			totalTimeView.setTextColor( this.controlColor );
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	// inflate the menu; add items to the action bar if it is present
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Keeps or removes the share and refresh items; a spinner requested before the menu
		// existed is applied once refreshItem is found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if ( shareMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				// set the share item to always show as an action button
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// keep the refresh item only when the playlist can be refreshed
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );

			// setRefreshVisible now finds refreshItem set and clears progressWhenReady.
			if ( progressWhenReady )
			{
				setRefreshVisible();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}


		return super.onCreateOptionsMenu( inflater, menu, false );
	}


	/**
	 * Ends a lookup and shows the info dialog. The dialog calls are posted to the handler so they
	 * run on the main thread whichever thread the task callback used. With real stream info the
	 * title gains the current song after a blank line and a block lists status, listeners and
	 * bitrate; otherwise the title is the item's alone. Artist, album and year are blanked, so
	 * those sections hide.
	 */
	private void showTrackInfo( final AudioItem item, final TrackInfo info )
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@SuppressWarnings( "deprecation" )
				@Override
				public void run()
				{
					removeDialog( GET_TRACK_INFO_PROGRESS );

					String shoutcastInfo = "";
					if ( info != null && info != TrackInfo.empty() )
					{
						String newline = System.getProperty( "line.separator" );

						String title = item.title;
						String songTitle = info.getSongTitle();
						if ( songTitle.length() > 0 )
						{
							title += newline + newline + info.getSongTitle();
						}
						trackInfoTitle = title;

						// A non-zero streamStatus reads as online, zero as offline.
						String connectionStatus = getString( info.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline );
						shoutcastInfo = connectionStatus + newline +
								getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + newline +
								getString( R.string.metadata_peak_listeners, info.peakListeners ) + newline +
								getString( R.string.metadata_max_listeners, info.maxListeners ) + newline +
								getString( R.string.metadata_bitrate, info.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( GET_TRACK_INFO );

					isNewStatusHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Handles the options menu. Refresh saves the scroll position first, then rebuilds the
	 * playlist. Share prefers the service's now-playing text when a track is loaded, then the
	 * playlist's current item, then the app title.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		switch ( item.getItemId() )
		{
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.stop:
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode( Playlist.PlayMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode( Playlist.PlayMode.SEQUENTIAL, null );
				break;

			case R.id.repeat_mode_all:
				// The repeat items act only with a playlist loaded.
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.share:
			{
				String nowPlaying = "";

				if ( audioService != null && audioService.isTrackLoaded() )
				{
					// get the current track title
					String nowPlayingTitle = audioService.getNowPlayingText();
					if ( nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
							!nowPlayingTitle.equals( getString( R.string.no_track ) ) )
					{
						nowPlaying = getString( R.string.listening_to, nowPlayingTitle );
					}

					// get the current track url
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if ( nowPlayingItem != null && nowPlayingItem.isWebUrl() )
					{
						if ( nowPlaying.length() > 0 )
						{
							nowPlaying += " ";
						}
						nowPlaying += nowPlayingItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					nowPlaying = buildNowPlayingText( playlist.getCurrentItem() );
				}

				if ( nowPlaying.length() == 0 )
				{
					nowPlaying = getString( R.string.listening_to,
							AppConfig.getAppTitle( this, themeIndex ) );
				}

				// build the sharing activity intent
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );

				// start the share activity
				startActivity( intent );

				handled = true;
				break;
			}
		}

		if ( !handled )
		{
			if ( !super.onOptionsItemSelected( item ) )
			{
				return false;
			}
		}

		return true;
	}

	// check the current shuffle and repeat mode menu items
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// set shuffle mode
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		// SEQUENTIAL checks the off item and any other play mode the on item; for repeat each mode
		// maps to its own item, with off as the starting choice.
		if ( shuffleItem != null )
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if ( shuffleMenu != null )
			{
				Playlist.PlayMode mode = getShuffleMode();
				int id = mode == Playlist.PlayMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem modeItem = shuffleMenu.findItem( id );
				if ( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		// set repeat mode
		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if ( repeatItem != null )
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if ( repeatMenu != null )
			{
				Playlist.RepeatMode mode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch ( mode )
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
				}

				MenuItem modeItem = repeatMenu.findItem( id );
				if ( modeItem != null )
				{
					modeItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * The request code is the REQ_ type passed to requestPermissions, and the row comes from
	 * pendingTrackIndex. The parked request is cleared whether or not permission was granted. The
	 * parked fields are not saved in the bundle, so after recreation they hold -1 when the result
	 * arrives.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case REQ_RINGTONE:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case REQ_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case REQ_ALARM:
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// clear pending state
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the scroll position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// save the current list position for the active playlist
		savePlaybackState();

		retainedInstance = false;
	}

	/**
	 * Brings an expandable playlist up to date on return: a file marked EXPANDED is expanded
	 * again, a SAVED one is loaded if at most a day old, and other statuses leave the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if ( playlistExpandable )
		{
			AdHelper.resetAdState();

			// get info about the playlist in the file
			PlaylistStatus status = Audio30779_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				// load the saved playlist if it is at most a day old
				loadPlaylist( 86400000L );
			}
		}
	}


	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * The scroll position is read from the live dialog only while it shows; otherwise no scroll
	 * key is written and onCreate reads 0. The pending item is saved only while a lookup waits,
	 * which makes onCreate treat track info as requested.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( pendingTrackInfoItem != null )
		{
			outState.putParcelable( KEY_GETTING_TRACK_INFO, pendingTrackInfoItem );
		}

		// save track info to be restored if a configuration change occurs while showing track info
		outState.putString( KEY_BAD_SHOUTCAST_METADATA_HTML, lastBadHtml );
		outState.putBoolean( KEY_SHOWING_TRACK_INFO, showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt( KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
			}
		}
		outState.putString( KEY_TRACK_INFO_TITLE, trackInfoTitle );
		outState.putString( KEY_TRACK_INFO_ALBUM, trackInfoAlbum );
		outState.putString( KEY_TRACK_INFO_ARTIST, trackInfoArtist );
		outState.putString( KEY_TRACK_INFO_YEAR, trackInfoYear );
		outState.putString( KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
		outState.putString( KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription );
		outState.putBoolean( KEY_START_PROGRESS_WHEN_ACTION_BUTTON_READY, progressWhenReady );
		outState.putBoolean( KEY_NEED_REFRESH_ACTION, needRefreshAction );
		outState.putBoolean( KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
		outState.putString( KEY_STATUS_TEXT, statusText );
	}

	private View trackInfoView;

	/**
	 * Builds the two managed dialogs. The activity caches each created dialog by id, so the info
	 * view is inflated once per creation and filled by onPrepareDialog on every show, while
	 * removeDialog drops a cached dialog. OK and cancel on the info dialog clear showingTrackInfo
	 * so recreation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case GET_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

				return new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();

			case GET_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling interrupts the task and removes the dialog; with no task
						// running, the cancel only dismisses it and pendingTrackInfoItem stays
						// set.
						if ( trackInfoTask != null )
						{
							// cancel the task
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// close this dialog
							removeDialog( GET_TRACK_INFO_PROGRESS );
						}
					}
				} );
				return progressDialog;

			default:
				return super.onCreateDialog( id );
		}
	}

	/**
	 * Runs on each showDialog call: fills the info dialog, or starts the lookup for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case GET_TRACK_INFO:

				// Each of the five sections shows its heading, divider and text only when its
				// value is non-empty and hides all three otherwise; the title falls back to
				// track_has_no_title.
				if ( showingTrackInfo && trackInfoView != null )
				{
					TextView text;

					TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
					if ( titleText != null )
					{
						String title = trackInfoTitle;
						if ( title == null || title.length() == 0 )
						{
							title = getString( R.string.track_has_no_title );
						}

						titleText.setText( title );
					}

					// show any metadata found for this track

					View artistHeader = trackInfoView.findViewById( R.id.artist_heading );
					View artistDivider = trackInfoView.findViewById( R.id.artist_line );
					text = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						if ( artistHeader != null )
						{
							artistHeader.setVisibility( View.VISIBLE );
						}
						if ( artistDivider != null )
						{
							artistDivider.setVisibility( View.VISIBLE );
						}
						if ( text != null )
						{
							text.setText( trackInfoArtist );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeader != null )
						{
							artistHeader.setVisibility( View.GONE );
						}
						if ( artistDivider != null )
						{
							artistDivider.setVisibility( View.GONE );
						}
						if ( text != null )
						{
							text.setVisibility( View.GONE );
						}
					}

					View albumHeader = trackInfoView.findViewById( R.id.album_heading );
					View albumDivider = trackInfoView.findViewById( R.id.album_line );
					text = (TextView)trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						if ( albumHeader != null )
						{
							albumHeader.setVisibility( View.VISIBLE );
						}
						if ( albumDivider != null )
						{
							albumDivider.setVisibility( View.VISIBLE );
						}
						if ( text != null )
						{
							text.setText( trackInfoAlbum );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeader != null )
						{
							albumHeader.setVisibility( View.GONE );
						}
						if ( albumDivider != null )
						{
							albumDivider.setVisibility( View.GONE );
						}
						if ( text != null )
						{
							text.setVisibility( View.GONE );
						}
					}

					View yearHeader = trackInfoView.findViewById( R.id.year_heading );
					View yearDivider = trackInfoView.findViewById( R.id.year_line );
					text = (TextView)trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						if ( yearHeader != null )
						{
							yearHeader.setVisibility( View.VISIBLE );
						}
						if ( yearDivider != null )
						{
							yearDivider.setVisibility( View.VISIBLE );
						}
						if ( text != null )
						{
							text.setText( trackInfoYear );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeader != null )
						{
							yearHeader.setVisibility( View.GONE );
						}
						if ( yearDivider != null )
						{
							yearDivider.setVisibility( View.GONE );
						}
						if ( text != null )
						{
							text.setVisibility( View.GONE );
						}
					}

					View shoutcastHeader = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastDivider = trackInfoView.findViewById( R.id.shoutcast_line );
					text = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						if ( shoutcastHeader != null )
						{
							shoutcastHeader.setVisibility( View.VISIBLE );
						}
						if ( shoutcastDivider != null )
						{
							shoutcastDivider.setVisibility( View.VISIBLE );
						}
						if ( text != null )
						{
							text.setText( trackInfoShoutcast );
							text.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeader != null )
						{
							shoutcastHeader.setVisibility( View.GONE );
						}
						if ( shoutcastDivider != null )
						{
							shoutcastDivider.setVisibility( View.GONE );
						}
						if ( text != null )
						{
							text.setVisibility( View.GONE );
						}
					}

					View descriptionHeader = trackInfoView.findViewById( R.id.description_heading );
					View descriptionDivider = trackInfoView.findViewById( R.id.description_line );
					text = (TextView)trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						if ( descriptionHeader != null )
						{
							descriptionHeader.setVisibility( View.VISIBLE );
						}
						if ( descriptionDivider != null )
						{
							descriptionDivider.setVisibility( View.VISIBLE );
						}
						if ( text != null )
						{
							text.setText( trackInfoDescription );
							text.setVisibility( View.VISIBLE );

							// restore the scroll position of the track info
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								// Posted so the scroll runs after the dialog has laid out its
								// text, when the saved offset is reachable.
								scrollView.post( new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( descriptionHeader != null )
						{
							descriptionHeader.setVisibility( View.GONE );
						}
						if ( descriptionDivider != null )
						{
							descriptionDivider.setVisibility( View.GONE );
						}
						if ( text != null )
						{
							text.setVisibility( View.GONE );
						}
					}
				}


				break;

			case GET_TRACK_INFO_PROGRESS:
			{
				final AudioItem item = pendingTrackInfoItem;
				// With nothing pending, as after a recreation where no lookup was waiting, the
				// dialog is removed from a posted runnable rather than inside its own preparation.
				if ( item == null )
				{
					if ( handler != null )
					{
						handler.post( new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( GET_TRACK_INFO_PROGRESS );
							}
						} );
					}
					break;
				}

				// Live streams ask for status data through ShoutcastMetadataTask unless this uri
				// already gave none; other tracks read album metadata from the asset file or the
				// uri.
				if ( item.trackType.isLiveStream() )
				{
					if ( isNewStatusHtml( item.uri ) )
					{
						pendingTrackInfoItem = item;

						TaskListener listener = new TaskListener()
						{
							@Override
							public void onTaskFailed()
							{
								showTrackInfo( item, TrackInfo.empty() );
							}

							@Override
							public void onTaskCompleted( ArrayList<Parcelable> data )
							{
								if ( data.isEmpty() )
								{
									// not a status page: the next request for this stream skips the lookup
									lastBadHtml = item.uri;
									onTaskFailed();
								}
								else
								{
									showTrackInfo( item, (TrackInfo)data.get( 0 ) );
								}
							}
						};

						// trackInfoTask is stored so cancelling the progress dialog or onDestroy
						// can cancel it.
						ShoutcastMetadataTask task = new ShoutcastMetadataTask( listener );
						trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
					}
					else
					{
						// show track info without shoutcast metadata
						showTrackInfo( item, TrackInfo.empty() );
					}
				}
				else
				{
					// Set again so the item is saved if the screen is recreated while the lookup
					// runs.
					pendingTrackInfoItem = item;

					TaskListener listener = new TaskListener()
					{
						// On failure the progress dialog closes with a toast and no info dialog
						// opens.
						@Override
						public void onTaskFailed()
						{
							if ( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog( GET_TRACK_INFO_PROGRESS );
										trackInfoTask = null;
										pendingTrackInfoItem = null;
										// Closes the progress dialog without opening the info dialog.
										Toast.makeText( Audio30779.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
									}
								} );
							}
						}

						@Override
						public void onTaskCompleted( ArrayList<Parcelable> data )
						{
							if ( data.isEmpty() )
							{
								onTaskFailed();
							}
							else
							{
								AlbumInfo albumInfo = (AlbumInfo)data.get( 0 );
								removeDialog( GET_TRACK_INFO_PROGRESS );
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// Every field is set before showDialog, so the info dialog reads this
								// item's values and nothing from an earlier track.
								trackInfoTitle = item.title;
								trackInfoArtist = albumInfo.artist;
								trackInfoAlbum = albumInfo.album;
								trackInfoYear = albumInfo.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog( GET_TRACK_INFO );
							}
						}
					};

					if ( item.isAsset() )
					{
						AssetMetadataTask task = new AssetMetadataTask( listener );
						trackInfoTask = task;
						try
						{
							// Example: uri "track1.mp3" with audioFolder "audio" opens
							// "audio/track1.mp3"; a null or empty folder opens the uri as it
							// stands.
							String name = item.uri;
							String folder = playlist.audioFolder;

							if ( folder != null && !"".equals( folder ) )
							{
								name = folder + "/" + name;
							}

							// AssetManager.openFd throws an IOException when the asset cannot be
							// opened as a descriptor, for example when it is stored compressed.
							task.execute( new AssetFileDescriptor[]{ getAssets().openFd( name ) } );
						}
						catch ( IOException e )
						{
							// On failure the info dialog still opens with the title and
							// description alone, posted to the handler, and showTrackInfo removes
							// the progress dialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if ( handler != null )
							{
								handler.post( new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo( item, TrackInfo.empty() );
									}
								} );
							}
						}
					}
					else
					{
						UriMetadataTask task = new UriMetadataTask( listener );
						trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
					}
				}

				break;
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Code 50 is the write-settings screen from requestWriteSettingsPermission. The result code is
	 * not used: the permission is checked again, and when granted the parked request resumes only
	 * if both fields are set; when not, it is dropped.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestType != -1 && pendingTrackIndex != -1 )
				{
					setRingtoneWithPermission( pendingRequestType, pendingTrackIndex );
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Cancels a running lookup, drops the pending item and releases the service reference before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * A palette swatch of -1 means none came, so the background stays; the theme color is passed
	 * on, where -1 again means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady( int paletteSwatch, int themeColor )
	{
		if ( paletteSwatch != -1 )
		{
			swatchColor = paletteSwatch;
			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
			if ( musicControls != null )
			{
				musicControls.setBackgroundColor( swatchColor );
			}
		}

		applyThemeColors( themeColor );
	}


	private static final String ACTIVITY_TYPE = "Audio";

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio30779_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ACTIVITY_TYPE;
	}

	// checks the cache state of every playlist item against the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Every pass reads playlist, audioService and audioCacheService through this reference, so
		 * it must be set before execute.
		 */
		Audio30779 activity;

		/**
		 * Reconciles cache marks for every row on a background thread and reports whether anything
		 * changed. Flagged entries whose file is gone or whose cache is unavailable are unflagged;
		 * unflagged DOWNLOADED entries are flagged when the file exists and reset to NONE when
		 * not. With the player bound it also starts QUEUED downloads when allowed, turns PLAYING
		 * or STREAMING marks on rows other than the current one into STOPPED, and marks the
		 * current row STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean changed = false;

			if ( activity.playlist != null && activity.audioCacheService != null )
			{
				boolean cacheAvailable = CacheSettings.isCacheAvailable();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();

				if ( activity.audioService != null )
				{
					boolean playingSamePlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// When the player is on another playlist, AudioItem.empty() is used as the
					// current item and playingSamePlaylist is false, so no row here is marked as
					// playing.
					AudioItem currentItem = playingSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled each step so a cancel from onStop ends it early.
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null )
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs( currentItem );

							if ( activity.audioCacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if ( cacheItem.flagged )
								{
									if ( !( cacheAvailable && activity.cacheFileExists( cacheItem.filePath ) ) )
									{
										activity.audioCacheService.setFlag( uri, false );
										changed = true;
									}
								}
								else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED )
								{
									if ( cacheAvailable && activity.cacheFileExists( cacheItem.filePath ) )
									{
										activity.audioCacheService.setFlag( uri, true );
									}
									else
									{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								if ( downloadAllowed && status == CacheItem.CacheStatus.QUEUED )
								{
									if ( audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() )
									{
										activity.audioCacheService.downloadDefault( audioItem.uri );
									}
								}
								else if ( ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING )
										&& ( !playingSamePlaylist || !isCurrentItem ) )
								{
									activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
									changed = true;
								}
							}

							// This runs for the current row whether or not the cache tracks its
							// uri.
							if ( playingSamePlaylist && isCurrentItem )
							{
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.STREAMING );
									}
									else
									{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.PLAYING );
									}
									changed = true;
								}
								else if ( activity.audioService.isPaused() )
								{
									activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.PAUSED );
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ )
					{
						AudioItem audioItem = activity.playlist.getItem( i );
						if ( audioItem != null )
						{
							String uri = audioItem.uri;
							if ( activity.audioCacheService.isTracked( uri ) )
							{
								CacheItem cacheItem = activity.audioCacheService.getItem( uri );
								if ( cacheItem.flagged )
								{
									if ( cacheAvailable && activity.cacheFileExists( cacheItem.filePath ) )
									{
										// In the unbound pass only file presence matters: a
										// flagged entry with its file stays as is, and an
										// unflagged entry that is not DOWNLOADED is skipped.
										continue;
									}
									activity.audioCacheService.setFlag( uri, false );
								}
								else
								{
									if ( cacheItem.status != CacheItem.CacheStatus.DOWNLOADED )
									{
										continue;
									}
									if ( cacheAvailable && activity.cacheFileExists( cacheItem.filePath ) )
									{
										activity.audioCacheService.setFlag( uri, true );
									}
									else
									{
										activity.audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return new Boolean( changed );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean changed = (Boolean)result;
			// Redraws the list on the main thread only when a mark changed and the task was not
			// cancelled.
			if ( !isCancelled() && changed && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
