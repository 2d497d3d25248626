/*
 * Plays a playlist's tracks through one MediaPlayer, created lazily. Screens bind to it, hand it a
 * playlist and start it with intents for play, pause, stop, previous and next. A PLAY for another
 * playlist first fires the manager's load PendingIntent and plays when that manager broadcasts
 * PLAYLIST_LOADED. Each state change goes through setState, which updates playlist.playerState and
 * broadcasts STATE_CHANGED. Tracks are looked up in the "audio_cache.dat" cache map for a
 * downloaded copy and a saved position. Preparation is asynchronous: play sets Preparing, and
 * onPrepared seeks and starts unless pause happened in the meantime.
 */
package fr.norvivan.paradisislam1;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of its playlist with a MediaPlayer. The screens bind to it, hand it
 * their playlist and send it the actions of getPlayAction() and the others; it tells them what it
 * does by local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED
 * and ERROR). A finished track is followed by the next one as the playlist's repeat and play modes
 * say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * setState copies every change into playlist.playerState and broadcasts its name.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Screens fetch these strings through the getters instead of naming them.
     */
    private static final String ACTION_PLAY     = "fr.norvivan.paradisislam1.audio.action.PLAY";
    private static final String ACTION_PAUSE    = "fr.norvivan.paradisislam1.audio.action.PAUSE";
    private static final String ACTION_STOP     = "fr.norvivan.paradisislam1.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "fr.norvivan.paradisislam1.audio.action.PREVIOUS";
    private static final String ACTION_NEXT     = "fr.norvivan.paradisislam1.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED            = "fr.norvivan.paradisislam1.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED         = "fr.norvivan.paradisislam1.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "fr.norvivan.paradisislam1.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED            = "fr.norvivan.paradisislam1.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR                    = "fr.norvivan.paradisislam1.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX             = "fr.norvivan.paradisislam1.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID             = "fr.norvivan.paradisislam1.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "fr.norvivan.paradisislam1.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT    = "fr.norvivan.paradisislam1.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE                   = "fr.norvivan.paradisislam1.extra.STATE";
    private static final String EXTRA_SEEK_POSITION           = "fr.norvivan.paradisislam1.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT        = "fr.norvivan.paradisislam1.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE           = "fr.norvivan.paradisislam1.extra.ERROR_MESSAGE";
    /** The playlist id that the PlaylistManagers put in their broadcasts. */
    private static final String EXTRA_MANAGER_PLAYLIST_ID     = "fr.norvivan.paradisislam1.PlaylistManager.extra.PLAYLIST_ID";

    /** The cache index that the screens select in AudioCacheService; its map knows the downloaded files. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The playlist a PlaylistManager loaded last. The manager reports it from its worker thread
     * just before it broadcasts PLAYLIST_LOADED, which a pending PLAY waits for.
     */
    private static volatile Playlist loadedPlaylist;

    /** Offset in ms at which the next track that is prepared starts; used once, then back to 0. */
    public int startPosition;

    /** Kept as the screens set it (always false when they take over playback); the service never resumes by itself. */
    private boolean resumePlayback;

    /**
     * All of these fields are used on the main thread: commands, player callbacks and local
     * broadcasts.
     */
    private Playlist              playlist;
    private State                 state = State.Stopped;
    private MediaPlayer           mediaPlayer;
    private AudioItem             currentItem;
    private boolean               trackLoaded;
    private boolean               streaming;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY for a playlist the service did not hold: it plays once the manager has loaded it. */
    private String                pendingPlaylistId;
    private int                   pendingTrackIndex;
    /**
     * At most one registered at a time; loadAndPlay drops any earlier one.
     */
    private BroadcastReceiver     playlistLoadedReceiver;

    /**
     * Called from the manager's worker thread; volatile makes the value visible to the receiver on
     * the main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** The playlist was expanded again: the expanded playlist replaces the copy loaded earlier from its file. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Read once into a local, so the check and the swap use the same value.
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSamePlaylist(playlist))
            loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index arrives as -1, which play turns into 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Example: holding "a", a PLAY for "b" with a load intent loads first, while a PLAY
            // for "a", or any PLAY without a load intent, plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
                loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            else
                play(index, false);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Previous and next pass restart, so even a paused track that happens to be the same
            // starts again from its beginning.
            if (playlist != null && playlist.moveToPrevious())
                play(playlist.getCurrentIndex(), true);
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex(), true);
        }
        // "fr.norvivan.paradisislam1.audio.action.START" only starts the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending-load receiver goes first, so no late broadcast reaches a destroyed service.
        unregisterPlaylistLoadedReceiver();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist gets the current state at once, before any change comes through
        // setState.
        if (playlist != null)
            playlist.playerState = state;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the current track plays from the network rather than from an asset or a cached file. */
    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    /** Position in ms in the loaded track, -1 when no track is loaded. */
    public int getPosition() {
        // Reading the player only once prepared keeps a reset or unprepared player from being
        // asked for its position.
        return trackLoaded ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Length in ms of the loaded track, -1 when no track is loaded or its length is unknown. */
    public int getDuration() {
        return trackLoaded ? mediaPlayer.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the current track, its uri when it has none, "" with no track. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        return !TextUtils.isEmpty(currentItem.title) ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position) {
        if (trackLoaded)
            mediaPlayer.seekTo(position);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (the first one for an invalid index). The paused current track
     * goes on from where it was, unless restart is set.
     */
    private void play(int index, boolean restart) {
        // An empty or missing playlist plays nothing, and the state is left as it is.
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: index -1 or past the end plays the first track.
        if (!playlist.isValidIndex(index))
            index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // Resume path: the same track, paused and not restarted, continues from its position
        // instead of loading again.
        if (!restart && state == State.Paused && AudioItem.areSame(item, currentItem)) {
            if (trackLoaded) {
                mediaPlayer.start();
                setState(State.Playing);
            } else {
                // still preparing: onPrepared starts it
                setState(State.Preparing);
            }
            return;
        }

        // The outgoing track's position is saved before currentItem changes, because saveProgress
        // reads both the player and currentItem.
        saveProgress(getPosition());
        currentItem = item;
        trackLoaded = false;
        streaming = false;
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcast(trackChanged);
        Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textChanged);
        setState(State.Preparing);

        MediaPlayer player = getMediaPlayer();
        // reset lets setDataSource work whatever state the reused player was left in.
        player.reset();
        try {
            if (item.isAsset()) {
                // Asset tracks are looked up under the playlist's folder, for example "audio" +
                // "/" + "t1.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // setDataSource has already taken the descriptor, so it is closed right away.
                descriptor.close();
            } else {
                String cachedPath = getCachedPath(item.uri);
                if (cachedPath != null) {
                    // A downloaded copy is used before the network, and then the track does not
                    // count as streaming.
                    player.setDataSource(cachedPath);
                } else {
                    streaming = true;
                    player.setDataSource(this, Uri.parse(item.uri));
                }
            }
            // prepareAsync returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failing to open the source stops the player and reports the track, just as a player
            // error does.
            playbackFailed();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            mediaPlayer.pause();
            // The position is saved as soon as playback pauses, so it survives the service ending.
            saveProgress(getPosition());
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared leaves a track paused while it loaded
            setState(State.Paused);
        }
    }

    private void stop() {
        // Saved before reset, because after reset no position can be read.
        saveProgress(getPosition());
        if (mediaPlayer != null)
            mediaPlayer.reset();
        trackLoaded = false;
        streaming = false;
        setState(State.Stopped);
        // stopSelf ends the started service; bound screens still keep it alive.
        stopSelf();
    }

    /** The track cannot be played: the player stops and the screens get the reason. */
    private void playbackFailed() {
        // The message names the track that failed; stop leaves currentItem in place.
        String title = getNowPlayingText();
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.player_unable_to_play, title));
        broadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        trackLoaded = true;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A saved position from the cache takes the place of startPosition. Example: saved 30000
        // seeks to 30 s, while 0 starts from the top.
        if (keepsProgress(cache))
            startPosition = cache.getItem(currentItem.uri).progress;
        if (startPosition > 0)
            player.seekTo(startPosition);
        // startPosition applies to one preparation only.
        startPosition = 0;
        // Playback starts only if nothing paused or stopped it while it loaded.
        if (state == State.Preparing) {
            player.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // the next start of the ended track is from its beginning
        saveProgress(0);
        trackLoaded = false;
        // moveToNext applies the repeat and play modes; when no track follows, the service stops.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex(), true);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        playbackFailed();
        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // Screens learn the settled position only after the seek completes.
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcast(intent);
    }

    private MediaPlayer getMediaPlayer() {
        if (mediaPlayer == null) {
            // Built once and then reused with reset; the listeners are attached only here.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The partial wake lock keeps the CPU running while playing with the screen off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        }
        return mediaPlayer;
    }

    /** The file of a track downloaded into the offline cache, null when it has none. */
    private String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            // A downloaded entry whose file is gone falls back to the network.
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    /** True when cache tracks the current track, one that is not a live stream, so it keeps its position. */
    private boolean keepsProgress(AudioCacheMap cache) {
        // Live streams never keep a position, and neither do tracks the cache has no entry for.
        return cache != null && !currentItem.trackType.isLiveStream() && cache.hasItem(currentItem.uri);
    }

    /** Stores position as the current track's in the offline cache when the cache keeps it; -1 (no track loaded) stores nothing. */
    private void saveProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Example: getPosition gives -1 when nothing is loaded, so stop with no track saves
        // nothing.
        if (position >= 0 && keepsProgress(cache))
            cache.setProgress(currentItem.uri, position);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, as do the filters this service registers.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Asks the playlist's manager to load it (the PendingIntent from the PLAY), then plays the track. */
    private void loadAndPlay(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        // Only one load is pending at a time; a newer PLAY replaces an older one.
        unregisterPlaylistLoadedReceiver();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Each manager broadcasts under its own prefix, so only this playlist's manager is heard.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadedReceiver = new PlaylistLoadedReceiver();
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            // A cancelled load intent drops the pending play, and nothing starts.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterPlaylistLoadedReceiver();
        }
    }

    private void unregisterPlaylistLoadedReceiver() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        // Cleared on every exit from a pending load, so a stale broadcast cannot start playback.
        pendingPlaylistId = null;
    }

    private class PlaylistLoadedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded = loadedPlaylist;
            String id = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
            // The broadcast's id and the last loaded playlist must both match the pending id, so
            // another manager's load is ignored.
            if (pendingPlaylistId != null && pendingPlaylistId.equals(id) && loaded != null && pendingPlaylistId.equals(loaded.id)) {
                // The index is copied first, because unregistering clears the pending id.
                int index = pendingTrackIndex;
                unregisterPlaylistLoadedReceiver();
                setPlaylist(loaded);
                play(index, true);
            }
        }
    }
}
