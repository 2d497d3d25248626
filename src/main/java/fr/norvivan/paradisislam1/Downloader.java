/*
 * Downloads one HTTP resource into a local file, writing it through a temporary ".part" file and
 * reporting progress to a callback that can stop the transfer. The response code and content type
 * are checked before anything is written. The target is replaced only when the whole body has
 * arrived and the rename succeeds.
 */
package fr.norvivan.paradisislam1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a uri into a file over HTTP. */
public class Downloader {
    public interface ProgressCallback {
        /** Bytes between two progress reports; asked after setTotalBytes. */
        int getThreshold();

        /** The bytes received so far; returning true stops the download. */
        boolean onProgress(long bytes);

        /** The size announced by the server, 0 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * GETs uri into file. A failed request, a response other than 200 or a Content-Type in
     * unacceptableMimeTypes throws an IOException. The data goes to a ".part" file next to file that
     * becomes file once complete, so a failed or stopped download leaves no partial file.
     */
    public static void download(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
        File part = new File(file.getPath() + ".part");
        // Set only after the rename succeeds. The outer finally deletes the part file in every
        // other case, including exceptions and a stop requested by the callback.
        boolean complete = false;
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Keeps only the lowercased media type, so "Audio/MPEG; charset=x" becomes
                // "audio/mpeg". The set must therefore hold lowercase types without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
            }
            // getContentLength() gives -1 when the length is unknown, and max turns that into the
            // 0 the callback expects.
            callback.setTotalBytes(Math.max(0, connection.getContentLength()));
            int threshold = callback.getThreshold();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Reports whenever at least threshold bytes have arrived since the last
                    // report. With a threshold of 10000 and 8192-byte reads, reports come at
                    // 16384, 32768, and so on; a threshold of 0 reports every read.
                    if (bytes - reported >= threshold) {
                        reported = bytes;
                        if (stopped = callback.onProgress(bytes))
                            break;
                    }
                }
                // A last report covers the tail received since the previous report, unless the
                // download already stopped; its answer can still cancel the rename.
                if (!stopped && reported != bytes)
                    stopped = callback.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
            if (!stopped) {
                // Removes any previous file first, because File.renameTo does not promise to
                // replace an existing target.
                file.delete();
                if (!part.renameTo(file))
                    throw new IOException("Unable to write " + file);
                complete = true;
            }
        } finally {
            connection.disconnect();
            if (!complete)
                part.delete();
        }
    }
}
