/*
 * Runs playlist work off the main thread: an IntentService takes LOAD, EXPAND and SAVE Intents one
 * at a time on its worker thread, while CANCEL is handled right away in onStartCommand on the main
 * thread. LOAD reads a Playlist through a PlaylistStore, checks its age, and on success stores it
 * in the static currentPlaylist. EXPAND builds a new Playlist from currentPlaylist plus
 * string-array resources, and can then save it. SAVE writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, where the static helpers can
 * read it, and results go out as local broadcasts.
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

/**
 * Gestionnaire de playlist (en Service de type IntentService). Créez des Intents avec les "builders" de cette classe, et
 * passez les à la méthode Context.startService().
 * Puisque le PlaylistManager est de type IntentService, tous les Intents que vous passez au PlaylistManager sont ajoutés
 * à la fin d'une file d'attente, et sont traités l'un après l'autre par le PlaylistManager, de <b>manière séquentielle</b>.
 * Cependant vous pouvez stopper le traitement d'un Intent de LOAD ou d'EXPAND, en passant sans attendre un Intent de CANCEL
 * au PlaylistManager.
 */
public class Audio30779_PlaylistManager extends IntentService {

    /**
     * Les différentes opérations que peut faire le PlaylistManager. C'est une liste d'Actions d'Intents.
     */
    private static final String ACTION_LOAD    = Audio30779_PlaylistManager.getActionPrefix() + "action.LOAD";
    /**
     * These action strings are matched with equals() in onHandleIntent and onStartCommand.
     * buildLoadIntent is the only builder in this class, so the other actions must be set on an
     * Intent by hand, with the extras below.
     */
    private static final String ACTION_EXPAND  = Audio30779_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE    = Audio30779_PlaylistManager.getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL  = Audio30779_PlaylistManager.getActionPrefix() + "action.CANCEL";

    /**
     * Les Actions des Intents diffusés par le PlaylistManager.
     */
    private static final String ACTION_PLAYLIST_LOADED     = Audio30779_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process receive it.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = Audio30779_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = Audio30779_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      = Audio30779_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * An ERROR broadcast carries the current status name, plus the file name or the playlist id
     * when the caller has one.
     */
    private static final String ACTION_PLAYLIST_ERROR      = Audio30779_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    /**
     * Les clés des extras des Intents.
     */
    private static final String EXTRA_FILENAME              = "fr.norvivan.paradisislam1.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses a default of 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = "fr.norvivan.paradisislam1.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                = "fr.norvivan.paradisislam1.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID           = "fr.norvivan.paradisislam1.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID          = "fr.norvivan.paradisislam1.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "fr.norvivan.paradisislam1.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID          = "fr.norvivan.paradisislam1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID          = "fr.norvivan.paradisislam1.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by EXPAND. It has an effect only when the Intent also holds a file name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "fr.norvivan.paradisislam1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Les préférences où est conservé l'état du PlaylistManager.
     */
    private static final String PREFERENCES_NAME  = "fr.norvivan.paradisislam1.Audio30779.PlaylistManager";
    /**
     * The stored value is PlaylistStatus.name(), and readStatus turns it back into the enum with
     * valueOf.
     */
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * This static field is shared by every instance of the service and by the static accessors. A
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE both read it.
     */
    private static Playlist currentPlaylist;

    /**
     * L'état du Service de chargement en cours.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Le stockage qui permet de charger et de sauvegarder des objets Playlist.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Le controlleur des tâches d'expansion des Playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Le gestionnaire de diffusion d'Intents locaux, à atteindre des composants locaux.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Indicateur mis à "vrai" si une annulation est demandée.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit Intent that targets this service. Its max age is 0, so a load started
     * this way never becomes STALE, whereas a LOAD Intent without that extra gets the 24-hour
     * default.
     */
    static Intent      buildLoadIntent(Context c, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audio30779_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Chargement d'une playlist d'un fichier.
     *
     * @param fileName nom du fichier d'où charger la Playlist.
     *
     * @return une Playlist chargée, ou null si le traitement a échoué.
     */
    private Playlist loadPlaylist(String fileName, long maxAge_millisecs) {
        // Returns the Playlist only when the load is neither cancelled nor failed and the data is
        // fresh enough. In every other case it returns null and leaves the reason in status, which
        // onHandleIntent then passes on in its broadcast.
        Playlist   result   = null;
        // The new store is put in the volatile field before loading starts, so onStartCommand and
        // onDestroy can mark this very load as cancelled from the main thread.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                // The clock is read before load() runs, so the time spent loading is not counted
                // in the age.
                final long now_millisecs = System.currentTimeMillis();

                playlistStore.load(this, fileName);
                // A cancelled load returns null without setting a status here, and onHandleIntent
                // decides what to report. A failed load is reported as ERROR_LOADING.
                if (playlistStore.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load does not change status here, because onHandleIntent sets
                // CANCELLED_LOADING itself.
                if (playlistStore.isCancelled() || playlistStore.isFailed())
                    return result;

                // Example: a timestamp 90,000,000 ms before now gives an age of 90,000,000. With
                // the 24-hour maximum of 86,400,000 that age is over the limit, so the playlist is
                // STALE and is not returned.
                final long age_millisecs = now_millisecs - playlistStore.timestamp;

                // A negative age, meaning a timestamp later than now, is also treated as STALE
                // whenever a maximum is set.
                if (maxAge_millisecs > 0 && (age_millisecs < 0 ||
                        age_millisecs > maxAge_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, which comes before the
                    // cancellation check and the broadcast in onHandleIntent.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it. This lets a missing file be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the last persisted status, so any component can call it without a reference to the
     * service. Without a stored value it returns UNKNOWN.
     */
    static PlaylistStatus        readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        if (preferences != null && preferences.contains(PREFERENCE_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * The static action fields are initialised through this method, so changing the prefix changes
     * every action and broadcast name at once.
     */
    public static String         getActionPrefix() {
        return "fr.norvivan.paradisislam1.Audio30779.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audio30779_PlaylistManager.currentPlaylist = newPlaylist;
    }

    /**
     * Sauvegarde d'une Playlist dans un fichier. Diffuse un Intent de type PLAYLIST_SAVED si la sauvegarde a réussi.
     *
     * @param playlistToSave Playlist à sauvegarder dans un fichier
     * @param fileName       nom de fichier dans lequel sauvegarder la Playlist
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // A null playlist, or a null or empty file name, gives ERROR_SAVING and an ERROR broadcast
        // without touching the file system.
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The store is rebuilt from the playlist to be saved, and it replaces any store left over
        // from an earlier load.
        playlistStore = new Playlist.PlaylistStore(playlistToSave);

        if (playlistStore == null) {
            return;
        }

        try {
            // If save() throws an IOException, the catch below reports ERROR_SAVING, and no SAVED
            // broadcast is sent.
            playlistStore.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
            // The SAVED broadcast carries only the file name.
            broadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value. The persisted value stays as last written even after the service stops.
     */
    private void                 setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status put in the Intent is the current field, so callers set the error status first and
     * broadcast afterwards.
     */
    private void                 broadcastError(String errorFileName, String expandedPlaylistIdOrNull) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(ACTION_PLAYLIST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (errorFileName != null)
            playlistErrorIntent.putExtra(EXTRA_FILENAME, errorFileName);
        if (expandedPlaylistIdOrNull != null)
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistIdOrNull);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, not a live service, so they return the status last
     * written by setStatus.
     */
    static boolean               isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean               isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean               isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio30779_PlaylistManager() {
        super("Audio30779_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is needed before any Intent is handled, because every result path
        // sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, a running store is not marked CANCELLED, so destroying the
        // service does not flag a save in progress.
        if (status != PlaylistStatus.SAVING     && playlistStore             != null && (playlistStore.isLoading() || playlistStore.isSaving()))
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;

        // An expander that is running or waiting is cancelled so it stops when the service goes
        // away.
        if  (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void           onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one queued Intent at a time. Each branch sets a
        // starting status, does its work, and ends with exactly one result broadcast, or with two
        // when an EXPAND is saved as well.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String  fileName      = intent.getStringExtra     (EXTRA_FILENAME);
                // The default of 86,400,000 ms applies only when the extra is missing.
                final long    maxAgeMillis  = intent.getLongExtra       (EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (fileName != null && !"".equals(fileName)) {
                    final Playlist loaded = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation can come from three places: the service flag, the store, or an
                    // expander left from an earlier EXPAND. Any one of them turns the result into
                    // CANCELLED_LOADING. cancelled is set only by onStartCommand, and nothing in
                    // this class sets it back to false for the same instance.
                    if (!cancelled  && (   playlistStore  == null || ! playlistStore.isCancelled())
                            && (playlistExpander == null || ! playlistExpander.isCancelled())) {
                        if (loaded != null) {
                            Intent loadedIntent = loaded != null ? new Intent() : null;
                            if (loadedIntent != null) {
                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after the cancellation
                                // check, so a cancelled load leaves the previous one in place.
                                currentPlaylist = loaded;// Assignation statique de la Playlist courante
                                loadedIntent.putExtra(EXTRA_FILENAME,    fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null result that was not cancelled lands here, with a status of
                            // NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS,   status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A missing or empty file name is reported as a loading error, and no store is
                    // created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works only from the playlist already loaded or set. Without one, it ends
                // with ERROR_EXPANDING and sends no playlist id.
                final Playlist toExpand      = getCurrentPlaylist();
                if (toExpand != null) {
                    final String   playlistId    = toExpand.id;
                    // A resource id missing from the Intent defaults to 0. getStringArray then
                    // throws Resources.NotFoundException, because 0 is not a valid resource id.
                    final int      filesResId    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int      titlesResId   = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int      descsResId    = intent.getIntExtra(EXTRA_DESCS_RES_ID,  0);
                    final int      typesResId    = intent.getIntExtra(EXTRA_TYPES_RES_ID,  0);
                    final String   fileName      = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test. If saving is requested with
                    // no name, savePlaylist then reports ERROR_SAVING.
                    final boolean  mustSave      = ! "".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // The cancelled flag is checked before any work starts, so a CANCEL that
                    // arrived earlier stops the expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is published in the volatile field before it runs, so a
                            // CANCEL on the main thread can reach it during expand().
                            playlistExpander = new Playlist.PlaylistExpander(
                                    toExpand.id, toExpand.name);

                            if (playlistExpander != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] trackTypes   = resources.getStringArray(typesResId);

                                // The expander is seeded with the current playlist's arrays. The
                                // resource arrays are then passed to expand(), and build() returns
                                // the new Playlist.
                                playlistExpander.files        =    toExpand.files;
                                playlistExpander.titles       =    toExpand.titles;
                                playlistExpander.descriptions =    toExpand.descriptions;
                                playlistExpander.trackTypes   =    toExpand.trackTypes;

                                expanded =
                                        playlistExpander
                                                .expand(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // The check happens after build() returns, so an expansion cancelled during
                    // the work is reported as cancelled even if it produced a playlist.
                    final boolean cancelledBeforeResult =
                            playlistExpander != null && playlistExpander.isCancelled();

                    if (cancelledBeforeResult) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the EXPANDED broadcast is sent and
                        // before the shared playlist is replaced.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent expandedIntent = expanded != null ? new Intent() : null;
                        if (expandedIntent != null) {
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;// Assignation statique de la Playlist courante
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs right away on this thread instead of being queued, so no
                        // other Intent can change currentPlaylist between the expansion and the
                        // save.
                        if (mustSave) {// Execution immédiate de SAVE si demandée
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        // A null result that was not cancelled, for example when getResources()
                        // returned null, is reported as an expansion error for this playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here, and savePlaylist then either sets SAVING again or sets
                // ERROR_SAVING if its arguments are invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // L'annulation est traitée dans onStartCommand()
            }
        }
    }

    @Override
    public int             onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may be busy, so CANCEL acts here
        // instead of waiting its turn in the queue. It raises the flag, marks the current store as
        // CANCELLED and cancels the expander.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistStore     != null)
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;

            if (playlistExpander  != null)
                playlistExpander.cancel();

            // stopSelf() asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        // Every Intent, CANCEL included, is still passed to IntentService, which queues it. When
        // CANCEL reaches onHandleIntent it matches no handled action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
