/*
 * Keeps an in-memory map of audio download state, keyed by source URI, for one named cache file at
 * a time, and drives separate downloader, loader, saver and updater services by intents. Their
 * outcomes come back as local broadcasts, handled by four inner receivers that update the map and
 * rebroadcast under this service's own action names. Every status change in the active map stamps
 * lastChangeMillis, and a completed save stamps lastSaveMillis; saveIfChanged compares the two to
 * decide whether to start a saver. Each started download raises activeDownloads and puts the
 * service in the foreground, and replies that end a pending download lower it; at zero the map is
 * saved if changed and the notification removed. Receivers are registered in onCreate and
 * unregistered in onDestroy before the final save.
 */
package fr.norvivan.paradisislam1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Keys of downloads this service started or that the downloader reported as downloading. It is
   * null until the first add and is set back to null whenever a removal empties it, so every
   * reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * saveStartMillis is taken when a saver starts and copied into lastSaveMillis only on its SAVED
   * reply, so changes made while the save runs remain unsaved. For example, a save starts at 1000,
   * a change lands at 1005 and SAVED then sets lastSaveMillis to 1000; 1005 > 1000, so the next
   * check still saves.
   */
  private long lastChangeMillis, lastSaveMillis, saveStartMillis;
  /**
   * Package-private so the inner receivers and listeners can send through it; set in onCreate, so
   * nothing may broadcast before that.
   */
  LocalBroadcastManager broadcaster;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * currentFile names the cache file the active map belongs to. nextFile is a file to load once
   * the running save ends. loadingFile and savingFile name the file a loader or saver is working
   * on and are "" when idle; they drop repeated start requests and stale replies.
   */
  private String currentFile = "", nextFile = "", loadingFile, savingFile;
  /**
   * Number of downloads the foreground notification covers; each decrement clamps it back to zero
   * if it would go negative.
   */
  private int activeDownloads;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Static, so registered maps outlive a service instance within the process. Created lazily by
   * putCache; a ConcurrentHashMap takes no null values, which is why putCache removes the entry
   * instead of storing null.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * When set, receives each status change after the local STATUS_CHANGE broadcast has gone out.
   */
  private AudioCacheApi.StatusListener externalListener;

  /**
   * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
   * localized message; it is reattached to every map that becomes current.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onFileDeleted(String key, String path, boolean success) {
      if(success)
        broadcastDeleted(key, path);
      else
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  /**
   * Built when the instance is constructed; onCreate replaces it only if it is null or the EMPTY
   * sentinel, then attaches statusListener.
   */
  AudioCacheMap cache = new AudioCacheMap(deleteListener);

  /**
   * Each status change stamps lastChangeMillis first, which is what later makes saveIfChanged
   * start a saver. It then broadcasts the status as its enum name together with the item key.
   */
  private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
      lastChangeMillis = System.currentTimeMillis();
      Intent intent = new Intent();
      intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("fr.norvivan.paradisislam1.extra.STATUS", status.name());
      intent.putExtra("fr.norvivan.paradisislam1.extra.FILE", key);
      broadcaster.sendBroadcast(intent);
      if(externalListener != null)
        externalListener.onStatusChanged(key, status);
    }
  };

  /**
   * Sets up the broadcaster, network helper and notification channel, then registers one receiver
   * per helper service. Each registration is guarded by a null check, so a receiver is never
   * registered twice while the previous registration is still held.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
    NetworkUtils.init(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26; the id "audio_cache" must match the one passed
    // to the builder in getNotificationBuilder, or notifications posted on newer systems have no
    // channel.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel mDownloadChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      mDownloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mDownloadChannel.setShowBadge(false);
      mDownloadChannel.enableLights(false);
      mDownloadChannel.enableVibration(false);
      notificationManager.createNotificationChannel(mDownloadChannel);
    }
    if(cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap(deleteListener);
    cache.statusListener = statusListener;
    if(downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("fr.norvivan.paradisislam1.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.PROGRESS");
      filter.addAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.CANCELLED");
      filter.addAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null)
        broadcaster.registerReceiver(downloaderReceiver, filter);
    }
    // Registering the saver receiver also resets savingFile to "", so a save recorded before
    // registration cannot block a new one in startSaver.
    if(saverReceiver == null) {
      IntentFilter filter = new IntentFilter("fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        savingFile = "";
      }
    }
    // Likewise, loadingFile is reset so that startLoader does not skip a file left over as
    // "loading".
    if(loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if(updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null)
        broadcaster.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
   * and the service returns START_NOT_STICKY, so the system does not recreate it on its own after
   * killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction(), filename;
    if(action.equals("fr.norvivan.paradisislam1.AudioCache.action.START")) {
    } else if(action.equals("fr.norvivan.paradisislam1.AudioCache.action.SAVE_CACHE")) {
      // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
      // receives "" and returns without saving.
      filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;
      // With ONLY_IF_CHANGED absent or false the save is unconditional; with it true, the save
      // runs only when a change is newer than the last completed save.
      if(intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.ONLY_IF_CHANGED", false) == false || hasChangedSinceSave())
        saveCache(filename);
    } else if(action.equals("fr.norvivan.paradisislam1.AudioCache.action.LOAD_CACHE")) {
      filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
        filename = currentFile;
      startLoader(filename);
    } else if(action.equals("fr.norvivan.paradisislam1.AudioCache.action.SET_ITEM")) {
    } else if(action.equals("fr.norvivan.paradisislam1.AudioCache.action.DOWNLOAD")) {
      // OVERWRITE and AUTOPLAY default to false when the extras are missing; the pending intent
      // may be null.
      download(intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI"), intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.OVERWRITE", false),
        intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY", false), intent.getParcelableExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY_INTENT"));
    } else if(action.equals("fr.norvivan.paradisislam1.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true; // let rebind
  }

  /**
   * Receivers are removed first, so replies arriving during teardown are no longer handled.
   */
  @Override
  public void onDestroy() {
    if(downloaderReceiver != null) {
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if(saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing savingFile here matters: saveIfChanged below would otherwise be skipped by
      // startSaver if a save of currentFile were still recorded as running.
      savingFile = "";
    }
    if(loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if(updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // Detaching both listeners from the map stops a map still held in the static registry from
    // calling back into this destroyed instance; with cache null, the getters below fall back to
    // their defaults.
    if(cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  /**
   * Each bind returns a new binder wrapping this instance; onUnbind returns true, so later clients
   * get onRebind instead of onBind.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * Registers a map under a file name, or removes that name's entry when cache is null. Empty or
   * null names are ignored, so an unnamed map is never registered.
   */
  public static void putCache(String filename, AudioCacheMap cache) {
    if(filename == null || filename.length() <= 0)
      return;
    if(cacheMaps == null)
      cacheMaps = new ConcurrentHashMap<>();
    if(cacheMaps != null) {
      if (cache != null)
        cacheMaps.put(filename, cache);
      else
        cacheMaps.remove(filename);
    }
  }

  /**
   * Returns null for an empty name, before any map has been registered, or when the name has no
   * entry.
   */
  public static AudioCacheMap getCache(String filename) {
    if(filename == null || filename.length() <= 0)
      return null;
    if(cacheMaps != null)
      return cacheMaps.get(filename);
    return null;
  }

  /**
   * lastChangeMillis moves on every status change and after each load. lastSaveMillis moves only
   * when a SAVED reply arrives for the file being saved, and then to the time that save started.
   */
  private void saveIfChanged() {
    // Saves under currentFile; startSaver returns without doing anything when currentFile is empty
    // or the map is null.
    if(hasChangedSinceSave() == false)
      return;
    startSaver(currentFile, cache);
  }

  private boolean hasChangedSinceSave() {
    // Strictly greater: a change stamped in the same millisecond as the save's start counts as
    // saved.
    return lastChangeMillis > lastSaveMillis;
  }

  /**
   * Built once and reused, so each progress update rewrites the same notification;
   * setOnlyAlertOnce keeps those updates from sounding again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true) // don't swipe away!
        .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Stores a "notfound_" + filename flag in the private "AudioCacheService" preferences. loadCache
   * reads the flag and no longer merges that file; apply writes in the background and does not
   * report failure.
   */
  private static void markNotFound(Context context, String filename) {
    if(filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  /**
   * Ignores an empty name, a null map, or a file whose save is already running. The intent carries
   * only the file name, so the map is first registered under that name. A save of a different file
   * replaces savingFile, after which replies for the earlier file are ignored by the saver
   * receiver.
   */
  private void startSaver(String filename, AudioCacheMap cache) {
    if (filename == null|| filename.length() <= 0 || cache == null)
      return;
    if(filename.equals(savingFile))
      return;
    Intent intent = new Intent(this, AudioCacheSaver.class);
    putCache(filename, cache);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
    savingFile = filename;
    // Stamped here rather than on completion, so that changes made during the save stay newer than
    // lastSaveMillis.
    saveStartMillis = System.currentTimeMillis();
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * If nothing is registered under filename, a fresh empty map becomes current, is registered, and
   * a loader is started to fill it. Otherwise the registered map is reused with both listeners
   * reattached, and when merge is true the previous current map is merged into it. currentFile is
   * updated last in both branches.
   */
  private void switchToFile(String filename, boolean merge) {
    AudioCacheMap loaded = getCache(filename);
    if (loaded == null) {
      cache = new AudioCacheMap(deleteListener);
      cache.statusListener = statusListener;
      putCache(filename, cache);
      startLoader(filename);
    } else {
      loaded.deleteListener = deleteListener;
      loaded.statusListener = statusListener;
      if (merge && cache != null && loaded != cache)
        loaded.merge(cache);
      cache = loaded;
    }
    currentFile = filename;
  }

  /**
   * Returns true when the key is already pending, already cached with its file on disk, or a
   * download was started. It returns false for an empty key, a null map, or no network. For
   * example, with overwrite false, a key marked cached whose file has been deleted falls through
   * to a fresh download.
   */
  public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if(isPending(key))
      return true;
    if(cache != null && key != null && key.length() > 0) {
      if (overwrite == false && cache.isCached(key) == true) {
        String path = cache.getPath(key);
        if (new File(path).exists()) {
          // An item found on disk is marked READY and announced as ALREADY_IN_CACHE with its path,
          // without any network access.
          cache.setStatus(key, CacheItem.CacheStatus.READY);
          Intent intent = new Intent();
          intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", key);
          intent.putExtra("fr.norvivan.paradisislam1.extra.TO_PATH", path);
          broadcaster.sendBroadcast(intent);
          return true;
        }
      }
      if(NetworkUtils.isAvailable()) {
        Intent intent;
        cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
        // Creates the cache directory if needed; the mkdirs result is not checked, so a failure
        // only shows later as a downloader error.
        new File(cache.getDirectory()).mkdirs();
        String path = cache.createPath(key);
        cache.setPath(key, path);
        intent = new Intent(this, FileDownloader.class);
        intent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", key);
        intent.putExtra("fr.norvivan.paradisislam1.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("fr.norvivan.paradisislam1.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY", autoplay);
        // Tags the request with the current cache file, so the downloader receiver can tell
        // whether a reply arrives after a switch to another file.
        intent.putExtra("fr.norvivan.paradisislam1.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("fr.norvivan.paradisislam1.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
          intent.putExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is always sent false here; the overwrite argument only decides whether
        // the cached check above is skipped.
        intent.putExtra("fr.norvivan.paradisislam1.extra.OVERWRITE", false);
        ArrayList<String> excluded = new ArrayList<>();
        // Responses of type text/html are passed to the downloader as unacceptable.
        excluded.add("text/html");
        intent.putStringArrayListExtra("fr.norvivan.paradisislam1.extra.UNACCEPTABLE_MIME_TYPES", excluded);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter is raised before going to the foreground; the downloader and updater
        // receivers lower it again when the download ends.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        startService(intent);
        // Marking the key pending makes a repeat call return true at the top instead of queuing a
        // second download.
        addPending(key);
        return true;
      }
    }
    return false;
  }

  final void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", key);
    intent.putExtra("fr.norvivan.paradisislam1.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Creates the set lazily; adding a key that is already present changes nothing.
   */
  private void addPending(String id) {
    if(pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(id);
  }

  final boolean isPending(String id) {
    return pendingDownloads != null && id != null && pendingDownloads.contains(id);
  }

  /**
   * filename must not be null. Selecting the current file does nothing. On the first selection,
   * while currentFile is empty, the switch merges, so items tracked before any file was chosen are
   * kept. Otherwise the current map is registered and saved under its old name before switching
   * without a merge. With a null map the switch happens directly.
   */
  public final void selectCache(String filename) {
    if (filename.length() <= 0)
      return;
    if(cache != null) {
      if(filename.equals(currentFile))
        return;
      if(currentFile == null || currentFile.length() <= 0) {
        switchToFile(filename, true);
        return;
      }
      putCache(currentFile, cache);
      saveCache(currentFile);
    }
    switchToFile(filename, false);
  }

  /**
   * A file that is already loading is not requested again; starting it also clears a matching
   * nextFile so it is not loaded a second time after a save.
   */
  final void startLoader(String filename) {
    if(filename != null && filename.length() > 0 && filename.equals(loadingFile) == false) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);
      if (filename.equals(nextFile))
        nextFile = "";
    }
  }

  /**
   * Starts a merge-mode load of another file into the current map. The LOADED reply is handled by
   * the MERGE_AND_DELETE branch of the loader receiver. loadingFile is not set here, so each call
   * starts its own loader.
   */
  public final void loadCache(String filename) {
    if (filename.length() <= 0)
      return;
    boolean notFound = false;
    // Files flagged by markNotFound, because an earlier merge consumed them or the loader could
    // not find them, are skipped.
    if (filename.length() > 0) {
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if(prefs != null)
        notFound = prefs.getBoolean("notfound_" + filename, false);
    }
    if(notFound)
      return;
    if(filename.equals(currentFile))
      return;
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
    intent.putExtra("fr.norvivan.paradisislam1.extra.MERGE_AND_DELETE", true);
    startService(intent);
  }

  private void saveCache(String filename) {
    startSaver(filename, cache);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();
    intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", key);
    intent.putExtra("fr.norvivan.paradisislam1.extra.TO_PATH", path);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Returns false for a null map, an empty key, no network, or an item not marked cached.
   * Otherwise it returns true, even if the path is empty and nothing changes. When the file exists
   * it is deleted in the background and the item is reset in the callback. When the file is
   * already gone the item is reset at once.
   */
  public final boolean deleteCachedFile(final String item) {
    if(cache == null || item == null || item.length() <= 0)
      return false;
    if(NetworkUtils.isAvailable() == false)
      return false;
    if(cache != null && cache.isCached(item)) {
      final String path = cache.getPath(item);
      if (path != null && path.length() > 0) {
        if (new File(path).exists() == true) {
          FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
              if (success) {
                // The callback reads the cache field when the deletion finishes, so it updates
                // whichever map is current at that moment.
                cache.setDownloaded(item, false);
                cache.setStatus(item, CacheItem.CacheStatus.READY);
                broadcastDeleted(item, path);
              } else
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
            }
          });
          deleteTask.execute(path);
          return true;
        }
        cache.setDownloaded(item, false);
        cache.setStatus(item, CacheItem.CacheStatus.READY);
      }
      return true;
    }
    return false;
  }

  /**
   * Generic error with an empty FILE extra and no message, used when no better detail is at hand.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String key, String message) {
    Intent intent = new Intent();
    intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("fr.norvivan.paradisislam1.extra.ERROR_MESSAGE", message);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FILE", key);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Only items still QUEUED or DOWNLOADING are cancelled. The result comes back as a CANCELLED
   * broadcast from the downloader, where the status and counters are updated.
   */
  public final void cancelDownload(String key) {
    if (cache == null || key == null || key.length() <= 0)
      return;
    CacheItem.CacheStatus status = cache.getStatus(key);
    if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
      Intent intent = new Intent("fr.norvivan.paradisislam1.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      intent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", key);
      intent.putExtra("fr.norvivan.paradisislam1.extra.TIMESTAMP", System.currentTimeMillis());
      intent.putExtra("fr.norvivan.paradisislam1.extra.AUDIO_CACHE_FILENAME", currentFile);
      startService(intent);
    }
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Like the getters below, this falls back to a neutral value (false, an empty item, or "") when
   * no map is active, such as after onDestroy.
   */
  public final boolean isCached(String key) {
    return cache != null ? cache.isCached(key) : false;
  }

  public final boolean isTracked(String key) {
    return cache != null ? cache.hasItem(key) : false;
  }

  public final CacheItem getItem(String key) {
    return cache != null ? cache.getItem(key) : CacheItem.empty();
  }

  public final String getFilePath(String key) {
    return cache != null ? cache.getPath(key) : "";
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sets the item's downloaded flag, not its status.
   */
  public final void setFlag(String key, boolean value) {
    if (cache != null)
      cache.setDownloaded(key, value);
  }

  public final void setStatus(String key, CacheItem.CacheStatus status) {
    if (cache != null)
      cache.setStatus(key, status);
  }

  public final void setItemProgress(String key, int progress) {
    if (cache != null)
      cache.setProgress(key, progress);
  }

  /**
   * Shorthand for a download without overwrite or autoplay.
   */
  public final boolean downloadDefault(String key) {
    return download(key, false, false, null);
  }

  /**
   * Handles downloader replies. A reply counts as the current file's when its AUDIO_CACHE_FILENAME
   * tag equals currentFile; otherwise it touches the active map only if the key is already tracked
   * there.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrentFile = filename != null && filename.equals(currentFile);
      if("fr.norvivan.paradisislam1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI");
        // Marks the key pending even if this instance did not start it, so its later DOWNLOADED,
        // CANCELLED or ERROR reply releases the foreground counter.
        if (key != null && key.length() > 0 && (isCurrentFile || cache.hasItem(key))) {
          String path = intent.getStringExtra("fr.norvivan.paradisislam1.extra.TO_PATH");
          cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
          addPending(key);
          Intent broadcast = new Intent();
          broadcast.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", key);
          broadcast.putExtra("fr.norvivan.paradisislam1.extra.TO_PATH", path);
          broadcaster.sendBroadcast(broadcast);
        }
      }
      if("fr.norvivan.paradisislam1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI");
        if (key != null && key.length() > 0) {
          if (isCurrentFile || cache.hasItem(key)) {
            String path = intent.getStringExtra("fr.norvivan.paradisislam1.extra.TO_PATH");
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            if(intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY", false)) {
              PendingIntent playIntent = intent.getParcelableExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY_INTENT");
              if(playIntent != null) {
                try {
                  playIntent.send();
                } catch(PendingIntent.CanceledException ignored) {
                }
              }
            }
            // Computed before the key is removed below, since removal would make isPending false.
            // For example, with currentFile "a": a reply tagged "a" decrements, a reply tagged "b"
            // for a pending key decrements, and a reply tagged "b" for a tracked but not pending
            // key does not.
            boolean slowUpdate = isCurrentFile == false && isPending(key) == false;
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            if(slowUpdate == false) {
              --activeDownloads;
              if(activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A download finished for another cache file is written to that file by the updater
          // service. All original extras are copied, including AUTOPLAY, and the updater receiver
          // handles its reply.
          if (isCurrentFile == false) {
            String path = intent.getStringExtra("fr.norvivan.paradisislam1.extra.TO_PATH");
            if (filename == null || filename.isEmpty() ||
                    key == null || key.isEmpty() ||
                    path == null || path.isEmpty()) {
            } else {
              Intent updaterIntent = new Intent("fr.norvivan.paradisislam1.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              if(intent != null)
                updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("fr.norvivan.paradisislam1.extra.AUDIO_CACHE_FILENAME", filename);
              updaterIntent.putExtra("fr.norvivan.paradisislam1.extra.KEY", key);
              updaterIntent.putExtra("fr.norvivan.paradisislam1.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      if("fr.norvivan.paradisislam1.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI");
        if (key != null && key.length() > 0 && (isCurrentFile || cache.hasItem(key))) {
          long bytes_received = intent.getLongExtra("fr.norvivan.paradisislam1.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("fr.norvivan.paradisislam1.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("fr.norvivan.paradisislam1.extra.TO_PATH");
          int index;
          String abbreviated = "";
          // Shows only the last path segment, split on '/' or else '\'; for example,
          // "/data/cache/song.mp3" becomes "song.mp3".
          if(path != null) {
            abbreviated = path;
            index = path.lastIndexOf('/');
            if(index < 0)
              index = path.lastIndexOf('\\');
            if(index >= 0)
              abbreviated = path.substring(index + 1);
          }
          NotificationCompat.Builder builder = getNotificationBuilder();
          builder.setContentText(abbreviated);
          // Byte counts are narrowed to int for the progress bar, so values above
          // Integer.MAX_VALUE do not keep their value.
          builder.setProgress((int)total, (int)bytes_received, false);
          Notification notification = builder.build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }

      }
      if("fr.norvivan.paradisislam1.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI");
        if (key != null && key.length() > 0 && (isCurrentFile || cache.hasItem(key))) {
          cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
          // Releases the pending key and counter only for the current file's downloads or keys
          // pending here, matching the DOWNLOADED branch.
          if (isCurrentFile || isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if("fr.norvivan.paradisislam1.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI");
        if (key != null && key.length() > 0 && (isCurrentFile || cache.hasItem(key))) {
          cache.setStatus(key, CacheItem.CacheStatus.ERROR);
          String message = intent.getStringExtra("fr.norvivan.paradisislam1.extra.ERROR_MESSAGE");
          // A message from the downloader is forwarded with the key; without one, a generic error
          // is broadcast instead.
          if (message != null && message.length() > 0) {
            Intent broadcast = new Intent();
            broadcast.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("fr.norvivan.paradisislam1.extra.ERROR_MESSAGE", message);
            broadcast.putExtra("fr.norvivan.paradisislam1.extra.FILE", key);
            broadcaster.sendBroadcast(broadcast);
          } else {
            broadcastError();
          }
          if (isCurrentFile || isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if(activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles saver replies. Any reply for a file other than savingFile is ignored. Each of the
   * three outcomes clears savingFile and then starts the loader for a queued nextFile.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          lastSaveMillis = saveStartMillis;
          Intent broadcast = new Intent();
          broadcast.setAction("fr.norvivan.paradisislam1.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("fr.norvivan.paradisislam1.extra.FILENAME", filename);
          broadcaster.sendBroadcast(broadcast);
          // Cleared before the next load starts, so a later save of the same file is not rejected
          // as already running.
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      }
      if("fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastCancelled(filename);
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      }
      if("fr.norvivan.paradisislam1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (nextFile != null && nextFile.length() > 0) {
            startLoader(nextFile);
            nextFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader replies. Merge-mode replies fold another file into the current map; plain
   * replies install a loaded map for the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        if(filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.MERGE_AND_DELETE", false) == true) {
            if (filename.length() <= 0)
              return;
            if(filename.equals(currentFile))
              return;
            // The loaded map is taken from the static registry under the file's name; if nothing
            // is registered there, the reply is dropped.
            AudioCacheMap loaded = getCache(filename);
            if (loaded != null) {
              loaded.deleteListener = deleteListener;
              loaded.statusListener = statusListener;
              if (loaded != cache && cache != null)
                loaded.merge(cache);
              cache = loaded;
              // After the merge, the combined map stays registered under the current file's name.
              putCache(currentFile, cache);
              // Resolves the name inside the app's private files directory; once merged, that file
              // is deleted in the background and its result is not used.
              File file = getFileStreamPath(filename);
              String path = file.getAbsolutePath();
              if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                  @Override
                  public void onComplete(boolean success) {
                  }
                });
                deleteTask.execute(path);
              }
              // Flagging the name and removing its registry entry keep loadCache from merging the
              // same file again.
              markNotFound(AudioCacheService.this, filename);
              if(filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);
              // Stamping a change marks the merged map as unsaved, so the next saveIfChanged
              // writes it.
              lastChangeMillis = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // A plain load is applied only while its file is still current; a result for another
            // file is ignored, but it still ends that file's load.
            if(filename.equals(currentFile)) {
              // Reuses the registered map and merges any items tracked meanwhile into it. If
              // nothing is registered, switchToFile installs an empty map, and its startLoader
              // call is skipped while loadingFile still names this file.
              switchToFile(filename, true);
              if (filename.equals(nextFile))
                nextFile = "";
              lastChangeMillis = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFile = "";
            } else if(filename.equals(loadingFile))
              loadingFile = "";
          }
        }
      }
      if("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        if(filename != null && filename.equals(loadingFile)) {
          broadcastCancelled(filename);
          loadingFile = "";
        }
      }
      // In merge mode a missing file is flagged so loadCache stops asking for it; in plain mode an
      // error is broadcast only for the file being loaded.
      if("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        if(intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.MERGE_AND_DELETE", false) == true) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
      if("fr.norvivan.paradisislam1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FILENAME");
        // Merge-mode loader errors produce no broadcast and leave loadingFile unchanged.
        if(intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.MERGE_AND_DELETE", false) == true) {
        } else {
          if (filename != null && filename.equals(loadingFile)) {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles updater replies for downloads finished after a switch to another file. Only keys
   * pending in this instance lower the foreground counter.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if("fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("fr.norvivan.paradisislam1.extra.PATH");
          // Autoplay fires after the other file's record has been updated, using the pending
          // intent carried over from the original download extras.
          if (intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY", false) == true) {
            PendingIntent playIntent = intent.getParcelableExtra("fr.norvivan.paradisislam1.extra.AUTOPLAY_INTENT");
            if(playIntent != null) {
              try {
                playIntent.send();
              } catch(PendingIntent.CanceledException ignored) {
              }
            }
          }
          if (isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            // DOWNLOADED is broadcast in both branches; the pending branch also releases the key
            // and may end the foreground state.
            broadcastDownloaded(key, path);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else
            broadcastDownloaded(key, path);
        }
      }
      if("fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.KEY");
        if (key != null && key.length() > 0) {
          // Cancelled and failed updates release pending keys in the same way, but do not
          // broadcast anything.
          if (isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      if("fr.norvivan.paradisislam1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("fr.norvivan.paradisislam1.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if(pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
