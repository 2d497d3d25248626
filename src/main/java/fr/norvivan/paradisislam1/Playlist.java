/*
 * Models an ordered list of audio tracks with a current index, a sequential or shuffled play order
 * and repeat rules, plus two helpers. PlaylistExpander turns a screen's parallel string arrays
 * into tracks and can replace podcast entries with the enclosures of their RSS feeds on a worker
 * thread before building the Playlist. PlaylistStore writes a Playlist and its save time to a
 * private JSON file and reads it back. Navigation maps play positions to track indices through the
 * order array, so currentIndex holds a track index or -1, never a position.
 */
package fr.norvivan.paradisislam1;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen, with the current index, the play mode (and its shuffle order) and
 * the repeat mode. A screen builds it with a PlaylistExpander from its four string arrays; its
 * PlaylistManager expands podcast entries and keeps it in a file through a PlaylistStore.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: MANUAL (next button) or TRACK_ENDED (the player finished it). */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";

    /** The track type word of an entry that stands for an RSS feed of tracks. */
    static final String PODCAST = "podcast";

    /** Same id = same logical playlist (the screen's storage path). */
    public String id;
    public String name;
    /** Asset folder of the asset tracks: the folder part of the playlist's path. */
    public String audioFolder;
    public PlayMode   playMode   = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistStore does not write this field, so a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /** The string arrays this playlist was built from. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    public String description;
    public String artwork;
    public String author;
    public String category;

    /**
     * Filled only in the constructor, so the length of order always matches size().
     */
    private final ArrayList<AudioItem> items = new ArrayList<>();
    /** Shuffle order: order[k] is the index of the k-th track played in SHUFFLE mode. */
    private int[] order = new int[0];
    /**
     * -1 means there is no current track; setCurrentIndex maps any out-of-range index to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id   = id;
        this.name = name;
        this.items.addAll(items);
        // Starts as the identity order, so SHUFFLE mode before any shuffle() plays the tracks in
        // list order.
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // On a 3-track list, both 5 and -2 clear the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** Called before a track is carried over to a new playlist; playlists share no state to reset. */
    public static void prepareUpdate() {
    }

    /** Same logical playlist (same id); other may be null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists built from the same path match even when their tracks differ, and two null
        // ids also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** Same shuffle order as other. */
    public boolean hasSameOrder(Playlist other) {
        // Compares only the order arrays, not the tracks; the array exists and is compared in
        // SEQUENTIAL mode too.
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    /** Draws a new shuffle order; the current track, if any, comes first. */
    public void shuffle() {
        // Collects every index except the current one, shuffles them, then puts the current track
        // at position 0. For example, with 4 tracks and current 2, [0,1,3] might shuffle to
        // [3,0,1] and become [2,3,0,1]. With no current track, all indices are shuffled.
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                list.add(i);
        Collections.shuffle(list, new Random());
        if (isValidIndex(currentIndex))
            list.add(0, currentIndex);
        // The list always has exactly size() entries, so it fills order completely.
        for (int k = 0; k < list.size(); k++)
            order[k] = list.get(k);
    }

    /** Index of the track at play position k in the current play mode. */
    private int trackAt(int k) {
        // In SEQUENTIAL mode a position is the index itself; in SHUFFLE mode it is looked up in
        // order.
        return playMode == PlayMode.SHUFFLE ? order[k] : k;
    }

    /** Play position of the current track, -1 when there is none. */
    private int currentPosition() {
        if (!isValidIndex(currentIndex))
            return -1;
        if (playMode != PlayMode.SHUFFLE)
            return currentIndex;
        for (int k = 0; k < order.length; k++)
            if (order[k] == currentIndex)
                return k;
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track, ALL_TRACKS starts over and otherwise the playlist stays where it is.
     *
     * @return false when there is no next track to play.
     */
    public boolean moveToNext(AdvanceReason reason) {
        // An empty list has nothing to move to and keeps currentIndex at -1.
        if (items.isEmpty())
            return false;
        int position = currentPosition();
        // With no current track, the first play position is chosen, whatever the reason or repeat
        // mode.
        if (position == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // Under ONE_TRACK, an ended track keeps its index so the player plays it again, while the
        // next button still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
            return true;
        // In SHUFFLE with order [2,0,3,1] and current 0, the position is 1, so the next track is
        // order[2] = 3.
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        // Past the last position, only ALL_TRACKS wraps to position 0; otherwise false is returned
        // and the last track stays current.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; before the first one, ALL_TRACKS wraps to the
     * last track and otherwise the playlist stays where it is.
     *
     * @return false when there is no previous track.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty())
            return false;
        int position = currentPosition();
        // As in moveToNext, with no current track the first play position is chosen, not the last.
        if (position == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps to the last play position, which in SHUFFLE is order[size()-1] rather than the
            // last item.
            currentIndex = trackAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /** True when the arrays hold a podcast entry (with a feed address), which must be expanded. */
    public static boolean hasExpandableTracks(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Scans only entries present in both arrays. Types are trimmed and compared without case,
        // so " Podcast " also counts.
        for (int i = 0; i < types.length && i < files.length; i++)
            if (PODCAST.equalsIgnoreCase(types[i].trim()) && !TextUtils.isEmpty(files[i]))
                return true;
        return false;
    }

    /** The folder part of a path: "Audio30779/playlist_x" gives "Audio30779". */
    static String folderOf(String path) {
        // "a/b/c" gives "a/b"; a path with no '/', a path whose only '/' is at 0, or null gives
        // null.
        int slash = path == null ? -1 : path.lastIndexOf('/');
        return slash > 0 ? path.substring(0, slash) : null;
    }

    /**
     * Makes Playlists from the four string arrays of a screen (files, titles, descriptions, track
     * types). expand() runs on a worker thread and replaces each podcast entry by the enclosures of
     * its RSS feed; cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until expand() starts, RUNNING while it works, then DONE or CANCELLED. No code
         * leaves CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** Storage path "AudioNNNNN/playlist_..."; the playlist id, its folder the audio folder. */
        public String     path;
        public String     name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayMode   playMode   = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the screen that owns the playlist. */
        public String     ownerClassName;

        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        public String description;
        public String artwork;
        public String author;
        public String category;

        /**
         * volatile because cancel() writes state and reads connection from another thread while
         * expand() checks them.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;
        /**
         * Set by expand() even when it is cancelled midway, so build() then gives the tracks
         * gathered so far. While it is null, build() makes one track per array entry.
         */
        private ArrayList<AudioItem> expandedItems;

        public PlaylistExpander(Context context) {
            // Uses the activity title as the playlist name; any other context leaves name null.
            if (context instanceof Activity && ((Activity) context).getTitle() != null)
                name = ((Activity) context).getTitle().toString();
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            files        = resources.getStringArray(filesResId);
            titles       = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            trackTypes   = resources.getStringArray(trackTypesResId);
            return this;
        }

        /** The playlist: the expanded tracks after expand(), else one track per array entry. */
        public Playlist build() {
            ArrayList<AudioItem> list = expandedItems;
            if (list == null) {
                list = new ArrayList<>();
                // files decides the count; titles, descriptions or trackTypes arrays that are
                // shorter give null values through at().
                int count = files == null ? 0 : files.length;
                for (int i = 0; i < count; i++)
                    list.add(entry(i, files, titles, descriptions, trackTypes));
            }
            Playlist playlist = new Playlist(path, name, list);
            playlist.audioFolder  = folderOf(path);
            playlist.playMode     = playMode;
            playlist.repeatMode   = repeatMode;
            playlist.files        = files;
            playlist.titles       = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes   = trackTypes;
            playlist.description  = description;
            playlist.artwork      = artwork;
            playlist.author       = author;
            playlist.category     = category;
            // Shuffles after playMode is copied. currentIndex is still -1 here, so every track is
            // shuffled.
            if (playMode == PlayMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        private static String at(String[] array, int i) {
            // A missing array or an index past its end gives null.
            return array != null && i < array.length ? array[i] : null;
        }

        private static AudioItem entry(int i, String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // files[i] is read without a bounds check, so callers keep i within files.
            return new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioItem.TrackType.parse(at(trackTypes, i)));
        }

        /**
         * Makes one track of each entry, and one track of each enclosure of a podcast entry's
         * feed. A feed that cannot be read adds no track. Stops early when cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // A cancel before the start wins: nothing is expanded and expandedItems keeps its
            // earlier value.
            if (state == State.CANCELLED)
                return this;
            state = State.RUNNING;
            this.files        = files;
            this.titles       = titles;
            this.descriptions = descriptions;
            this.trackTypes   = trackTypes;

            ArrayList<AudioItem> list = new ArrayList<>();
            // Cancellation is checked before each entry, so a cancel stops the loop once the
            // current entry ends.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem item = entry(i, files, titles, descriptions, trackTypes);
                if (item.trackType != AudioItem.TrackType.PODCAST) {
                    list.add(item);
                    continue;
                }
                try {
                    // A feed that fails adds no tracks, but the remaining entries are still
                    // expanded. The warning is skipped when the failure came from a cancel.
                    list.addAll(readFeed(item.uri));
                } catch (IOException | XmlPullParserException | RuntimeException e) {
                    // a cancel() that disconnects in the middle of a read may surface as a RuntimeException
                    if (state != State.CANCELLED)
                        Log.w(TAG, "podcast feed not read: " + item.uri, e);
                }
            }
            expandedItems = list;
            if (state != State.CANCELLED)
                state = State.DONE;
            return this;
        }

        /** One FILE track per {@code <item>} with an {@code <enclosure url=...>}. */
        private ArrayList<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            ArrayList<AudioItem> list = new ArrayList<>();
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Publishes the connection so cancel() can disconnect it and break a read that is
            // blocked.
            connection = http;
            try {
                // Checks again after publishing, because a cancel() that ran before the connection
                // was published had nothing to disconnect.
                if (state == State.CANCELLED)
                    return list;
                InputStream in = http.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the feed's charset.
                parser.setInput(in, null);
                String title = null, text = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && state != State.CANCELLED; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        // Each <item> resets the fields, so values from one item never carry into
                        // the next.
                        inItem = true;
                        title = text = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // When an item has several enclosures, the last url wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        // nextText leaves the parser on the closing tag, so the loop's next()
                        // continues after the element.
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        text = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (!TextUtils.isEmpty(enclosure))
                            list.add(new AudioItem(enclosure, title, text, AudioItem.TrackType.FILE));
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() finds no finished connection
                // to act on.
                connection = null;
                http.disconnect();
            }
            return list;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops a running expand(), also in the middle of reading a feed. */
        public void cancel() {
            // Sets the state before disconnecting, so expand() sees CANCELLED once the disconnect
            // breaks its read.
            state = State.CANCELLED;
            HttpURLConnection http = connection;
            if (http != null)
                http.disconnect();
        }
    }

    /**
     * Keeps a Playlist in a JSON file of the app's private files, with the time it was saved.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written to this public field from another thread is seen by
         * a load in progress.
         */
        public volatile StoreState state = StoreState.IDLE;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor or by load(); save() writes whichever playlist is held.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the file; FileNotFoundException when it does not exist, IOException when it is not
         * a stored playlist. A cancel during the read leaves the store CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            // A store that is already cancelled reads nothing and keeps its state.
            if (state == StoreState.CANCELLED)
                return;
            state = StoreState.LOADING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (FileInputStream in = context.openFileInput(fileName)) {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked once per 8 KB chunk, so a cancel stops the read
                    // within one buffer.
                    for (int n; (n = in.read(buffer)) != -1 && state != StoreState.CANCELLED; )
                        bytes.write(buffer, 0, n);
                }
                // A cancelled read returns without parsing, leaving the previous playlist and
                // timestamp in place.
                if (state == StoreState.CANCELLED)
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                // A cancel that arrived during parsing keeps CANCELLED instead of LOADED.
                if (state != StoreState.CANCELLED)
                    state = StoreState.LOADED;
            } catch (JSONException e) {
                // Malformed JSON or a missing required key sets FAILED and is rethrown as an
                // IOException that names the file.
                state = StoreState.FAILED;
                throw new IOException("not a stored playlist: " + fileName, e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = StoreState.SAVING;
            try {
                JSONObject root = new JSONObject();
                // The timestamp is stamped before writing, so it changes even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                root.put("timestamp", timestamp);
                root.put("playlist", toJson(playlist));
                // MODE_PRIVATE replaces any existing file of the same name.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(root.toString().getBytes("UTF-8"));
                }
                state = StoreState.SAVED;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        private static JSONArray toJson(String[] array) {
            // A null array stays null; put() with null drops the key, and optJSONArray later reads
            // it back as null.
            if (array == null)
                return null;
            JSONArray json = new JSONArray();
            for (String s : array)
                json.put(s);
            return json;
        }

        private static String[] fromJson(JSONArray json) throws JSONException {
            if (json == null)
                return null;
            String[] array = new String[json.length()];
            for (int i = 0; i < array.length; i++)
                array[i] = json.getString(i);
            return array;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("audioFolder", p.audioFolder);
            json.put("playMode", p.playMode.name());
            json.put("repeatMode", p.repeatMode.name());
            // Saves both the current index and the shuffle order, so a reload resumes the same
            // track in the same order.
            json.put("currentIndex", p.currentIndex);
            json.put("files", toJson(p.files));
            json.put("titles", toJson(p.titles));
            json.put("descriptions", toJson(p.descriptions));
            json.put("trackTypes", toJson(p.trackTypes));
            json.put("description", p.description);
            json.put("artwork", p.artwork);
            json.put("author", p.author);
            json.put("category", p.category);
            JSONArray order = new JSONArray();
            for (int i : p.order)
                order.put(i);
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("uri", item.uri);
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("trackType", item.trackType.name());
                o.put("album", item.album);
                o.put("artist", item.artist);
                o.put("year", item.year);
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        private static String optString(JSONObject json, String key) {
            // isNull is true for a missing key or a JSON null. Checking it first keeps a stored
            // null from coming back as the string "null".
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            ArrayList<AudioItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(optString(o, "uri"), optString(o, "title"),
                        optString(o, "description"), AudioItem.TrackType.valueOf(o.getString("trackType")));
                item.album  = optString(o, "album");
                item.artist = optString(o, "artist");
                item.year   = optString(o, "year");
                items.add(item);
            }
            // The constructor builds an identity order of the items' length, which the stored
            // order then overwrites entry by entry.
            Playlist p = new Playlist(optString(json, "id"), optString(json, "name"), items);
            p.audioFolder  = optString(json, "audioFolder");
            p.playMode     = PlayMode.valueOf(json.getString("playMode"));
            p.repeatMode   = RepeatMode.valueOf(json.getString("repeatMode"));
            p.files        = fromJson(json.optJSONArray("files"));
            p.titles       = fromJson(json.optJSONArray("titles"));
            p.descriptions = fromJson(json.optJSONArray("descriptions"));
            p.trackTypes   = fromJson(json.optJSONArray("trackTypes"));
            p.description  = optString(json, "description");
            p.artwork      = optString(json, "artwork");
            p.author       = optString(json, "author");
            p.category     = optString(json, "category");
            JSONArray order = json.getJSONArray("order");
            // Reads one entry per item; if the stored order is shorter, getInt throws a
            // JSONException, which load() turns into FAILED.
            for (int i = 0; i < p.order.length; i++)
                p.order[i] = order.getInt(i);
            // setCurrentIndex turns a stored -1, or an index beyond the loaded items, into -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }
    }
}
