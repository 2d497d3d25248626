/*
 * Runs as a LoaderTask whose one parameter is the stream uri. doInBackground builds the status
 * page URL from the stream's protocol, host and port, reads a bounded part of the body, and hands
 * it to parseStatusPage. The result is null after an IOException, and otherwise a list holding the
 * TrackInfo or nothing.
 */
package fr.norvivan.paradisislam1;

import android.os.Parcelable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast status page /7.html of the server that serves a stream uri. Its body is one
 * line "current listeners,stream status,peak,max,unique listeners,bitrate,song title". Such a
 * page completes with a TrackInfo, any other answer with an empty list; no answer is a failure.
 */
public class ShoutcastMetadataTask extends LoaderTask<String> {
    private static final Pattern STATUS_LINE =
            Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public ShoutcastMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected ArrayList<Parcelable> doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // The stream's path and query are dropped; the port is kept, e.g. a stream on port
            // 8000 gives /7.html on port 8000, and -1 means the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // A Shoutcast server answers a non-browser client with the stream, not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            ArrayList<Parcelable> data = new ArrayList<>();
            // A reply other than 200, such as 404, yields an empty list, not a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return data;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                char[] buffer = new char[1024];
                int count;
                // Stops at end of stream, on cancel, or after the read that brings the page to
                // 8192 chars or more, so up to 8192 + 1023 chars are kept and a partial page is
                // still parsed.
                while (page.length() < 8192 && !isCancelled() && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            TrackInfo info = parseStatusPage(page.toString());
            if (info != null) {
                data.add(info);
            }
            return data;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The TrackInfo of a status page, or null when the page holds no status line. */
    static TrackInfo parseStatusPage(String page) {
        Matcher m = STATUS_LINE.matcher(page);
        // find allows any markup around the body, and DOTALL lets the title span line breaks.
        if (!m.find()) {
            return null;
        }
        try {
            return new TrackInfo(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6)), m.group(7).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
