/*
 * Runs queued download jobs one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast (DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR) carrying
 * the starting intent's extras plus the source URI. onHandleIntent reads the job's extras and
 * calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands a
 * DownloadProgressListener to Downloader.download. Cancel requests are handled in onStartCommand
 * on the main thread and set the shared cancelled flags on the service and on the active listener,
 * which is why those fields are volatile. broadcastManager is set in onCreate and is needed before
 * any job runs.
 */
package fr.norvivan.paradisislam1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * fromUri and timestamp identify the running job, so onStartCommand can tell whether a cancel
     * request is aimed at it.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced for each job; the main thread reaches it to
     * signal a cancel.
     */
    DownloadProgressListener activeTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded file, the already existing file when overwrite is off, or null on
     * null arguments or an IOException, after broadcasting ERROR for the latter.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent original) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URL appended, so the final path is
        // the directory plus that name.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // An existing file is reused with no network work and no DOWNLOADING broadcast, yet the
        // caller still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        // acquire wifi lock
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // the acquire went.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toPathFull = file.getAbsolutePath();
            Intent downloading = new Intent();
            downloading.setAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (original != null)
                downloading.putExtras(original.getExtras());
            downloading.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", fromUri);
            downloading.putExtra("fr.norvivan.paradisislam1.extra.TO_PATH", toPathFull);
            broadcastManager.sendBroadcast(downloading);
            // The listener keeps a copy of the job intent so every PROGRESS broadcast repeats its
            // extras.
            activeTask = new DownloadProgressListener(fromUri, new Intent(original));
            // perform download
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, activeTask);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), original);
        } finally {
            // Runs on every exit path, including the successful return and any exception.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent original) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent original) {
        Intent intent = new Intent();
        intent.setAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", fromUri);
        intent.putExtra("fr.norvivan.paradisislam1.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still in progress see the cancel through its
        // listener.
        cancelled = true;
        if (activeTask != null)
            activeTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on a cancel; it is queued only so that the service stops
        // once the last intent it was given has been handled.
        if ("fr.norvivan.paradisislam1.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // A cancel of an earlier job does not carry over to this one.
        cancelled = false;
        fromUri = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI");
        // A missing timestamp reads as 0, which switches off the ordering check in onStartCommand.
        timestamp = intent.getLongExtra("fr.norvivan.paradisislam1.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("fr.norvivan.paradisislam1.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("fr.norvivan.paradisislam1.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("fr.norvivan.paradisislam1.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("fr.norvivan.paradisislam1.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel outranks the result: even a file returned after the cancel is reported as
        // CANCELLED, not DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file with no cancel means downloadFile already broadcast ERROR, so nothing more
        // is sent.
        if (file != null) {
            Intent downloaded = new Intent();
            downloaded.setAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.DOWNLOADED");
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloaded.putExtras(intent.getExtras());
            downloaded.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", fromUri);
            downloaded.putExtra("fr.norvivan.paradisislam1.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the queue, so a cancel can reach a job
        // that is still downloading.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("fr.norvivan.paradisislam1.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("fr.norvivan.paradisislam1.extra.FROM_URI");
                long timestampNew = intent.getLongExtra("fr.norvivan.paradisislam1.extra.TIMESTAMP", 0);
                // A zero on either side skips the check; otherwise a cancel stamped 900 is ignored
                // by a job stamped 1000, so an older cancel cannot stop a newer job.
                boolean timestampsOk =
                        timestampNew == 0 || timestamp == 0 || timestampNew >= timestamp;
                // A cancel with no URI stops whatever job is running; an empty URI never matches;
                // any other URI must equal the running job's fromUri.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampsOk)) {
                    cancelled = true;
                    if (activeTask != null)
                        activeTask.cancelled = true;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Progress callback for one download: it forwards byte counts as PROGRESS broadcasts and
     * returns the cancel flag to Downloader.
     */
    private final class DownloadProgressListener implements Downloader.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent originalIntent;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getThreshold() {
            // The step is 5% of the total but at least 2 MiB: a total of 104,857,600 bytes gives
            // 5,242,880, while 10,485,760 bytes or an unknown total of 0 gives 2,097,152.
            return Math.max((int) (0.05*totalBytes), 2048*1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After a cancel, no more progress is broadcast, and the true return value passes the
            // cancel back to the downloader.
            if (!cancelled) {
                Intent progress = new Intent();
                progress.setAction("fr.norvivan.paradisislam1.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    progress.putExtras(originalIntent.getExtras());
                progress.putExtra("fr.norvivan.paradisislam1.extra.FROM_URI", fromUri);
                progress.putExtra("fr.norvivan.paradisislam1.extra.PROGRESS_BYTES", bytes);
                progress.putExtra("fr.norvivan.paradisislam1.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progress);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
