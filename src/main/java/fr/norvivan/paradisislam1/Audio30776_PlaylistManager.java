/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, records each
 * step's status in private SharedPreferences and reports results through local broadcasts. LOAD
 * reads a stored playlist through a PlaylistStore and checks its age; if it is accepted, it
 * becomes the static current playlist. EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, then optionally saves it. SAVE writes the
 * current playlist to a file. A CANCEL request sets volatile flags from the main thread, and the
 * worker checks them after each long step.
 */
package fr.norvivan.paradisislam1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30776_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy on the main
     * thread may set it to CANCELLED.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last persisted status, read when a broadcast needs to carry the reason
     * for an outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request in onStartCommand and checked by LOAD after loading and by EXPAND
     * before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast path can use it.
     */
    private LocalBroadcastManager broadcaster;


    public Audio30776_PlaylistManager()
    {
        // The name is given to the IntentService base class for its worker thread.
        super("Audio30776_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for startService; without the max-age extra, onHandleIntent would fall
     * back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent playlistLoaderIntent = new Intent("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.LOAD", null, context, Audio30776_PlaylistManager.class);
        playlistLoaderIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", filename);
    
        // A max age of 0 disables the staleness check
        playlistLoaderIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
        return playlistLoaderIntent;
    }

    /**
     * Returns the loaded playlist or null and sets the status that explains a null. With
     * maxAgeMillisecs 86400000 and a stored timestamp 90000000 ms before now, the age exceeds the
     * limit, so the result is STALE and null. A timestamp in the future gives a negative age and
     * is also STALE. A max age of 0 or less skips this check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore == null)
            return null;

        try
        {
            // Taken before the read, so time spent loading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();

            playlistStore.load(this, filename);
            // A failed load is reported as ERROR_LOADING. A cancelled load returns null with no
            // status change, so onHandleIntent can report CANCELLED_LOADING.
            if (playlistStore.isFailed())
                updateStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistStore.isCancelled() || playlistStore.isFailed())
                return null;

            long ageMillisecs = now - playlistStore.timestamp;

            if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)))
            {
                updateStatus(PlaylistStatus.STALE);
                playlist = null;
            }
            else
            {
                playlist = playlistStore.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);

                // AudioService learns of the playlist before this method returns, which is before
                // currentPlaylist is set and PLAYLIST_LOADED is broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fileNotFoundException)
        {
            // FileNotFoundException is caught before IOException because it is a subclass; in the
            // reverse order, NOT_FOUND could never be recorded.
            playlist = null;
            updateStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioException)
        {
            playlist = null;

            ioException.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Lets other components query progress without binding to the service. A missing key gives
     * UNKNOWN, and a stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("fr.norvivan.paradisislam1.Audio30776.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS"))
        {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Matches the start of every action and broadcast name used in this class.
     */
    public static String getActionPrefix()
    {
        return "fr.norvivan.paradisislam1.Audio30776.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Sets the field first so broadcasts sent afterwards carry the new status. commit writes
     * synchronously, so readStatus in another component sees the value at once.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences("fr.norvivan.paradisislam1.Audio30776.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Carries the current status as the error reason; the filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) errorIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers treat an expansion as still busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as saving too, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store is left alone while status is SAVING so an in-progress write can finish.
        // Otherwise a loading or saving store is marked CANCELLED, and a pending or running
        // expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
            (playlistStore.isLoading() || playlistStore.isSaving()))
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents arrive here one at a time on the worker thread, in the order they were started.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.LOAD".equals(action))
        {
            updateStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME");
            // Without the extra, loads older than 86400000 ms (24 hours) are rejected as STALE.
            long maxAgeMillisecs = intent.getLongExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename fails before any store is created; the error broadcast
            // may then carry no filename.
            if ((filename == null) || "".equals(filename))
            {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
            if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                ((playlistExpander != null) && playlistExpander.isCancelled()) )
            {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null)
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(notLoadedIntent);

                return;
            }

            if (playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast so receivers that call getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                broadcaster.sendBroadcast(loadedIntent);
            }
        }
        else
        if ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.EXPAND".equals(action))
        {
            updateStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;

            // Expansion starts from the static current playlist, so a successful LOAD or
            // setCurrentPlaylist must come first.
            Playlist playlist = currentPlaylist;
            if (playlist == null)
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // Each id defaults to 0, which is not a valid resource id, so callers are expected to
            // supply all four arrays.
            int filesResId = intent.getIntExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                                         intent.getBooleanExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled)
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else
            if (playlist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copies the current playlist's metadata so the expanded playlist keeps
                        // its description, artwork, author and category.
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.author = playlist.author;
                        expander.category = playlist.category;

                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand is reported as CANCELLED_EXPANDING even if a
            // playlist was built.
            if ((playlistExpander != null) && playlistExpander.isCancelled())
            {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                updateStatus(PlaylistStatus.EXPANDED);

                // Order: AudioService is told first, then currentPlaylist is replaced and
                // PLAYLIST_EXPANDED is broadcast, then the optional save runs and overwrites the
                // EXPANDED status.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcaster.sendBroadcast(expandedIntent);
                }

                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else
        if ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.SAVE".equals(action))
        {
            updateStatus(PlaylistStatus.SAVING);

            // Saves whatever the static current playlist is at the moment this intent is handled.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
        }
        else
        if ("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Rejects a null playlist or a missing filename with ERROR_SAVING before any file access.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);

        // Replaces any earlier load store, so a later cancel or onDestroy acts on this save.
        playlistStore = new Playlist.PlaylistStore(playlist);
        if (playlistStore == null)
            return;

        try
        {
            playlistStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction("fr.norvivan.paradisislam1.Audio30776.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME", filename);

            broadcaster.sendBroadcast(savedIntent);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may be busy, so setting the flags here stops
        // the current task instead of waiting in the queue. stopSelf then asks the service to
        // stop, and onDestroy cancels anything still running.
        if ((intent != null) && "fr.norvivan.paradisislam1.Audio30776.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }

        // The CANCEL intent is still queued by the base class; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
