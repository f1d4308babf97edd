package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index and its repeat and playback-order modes. Shared by reference between a
 * screen, its playlist manager and the AudioService; built by {@link PlaylistBuilder}, saved and read back by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaybackOrder {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {MANUAL, AUTOMATIC}

    /** Why the cursor moves: MANUAL (the user) ignores ONE_TRACK repeat, AUTOMATIC (a track's end) follows it. */
    public enum AddMode {MANUAL, AUTOMATIC}

    /** Key such as "Audio315285/playlist_0"; also the asset folder. */
    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String link;
    /** Asset base path: items' urls of type ASSET are relative to it. Same as id. */
    public String folder;
    /** Class name of the screen that shows the items. */
    public String activityClassName;
    /** Part of the id before '/', e.g. "Podcast18367"; never null. */
    public String activityName = "";
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** Shuffle permutation of item indexes, followed while playbackOrder is SHUFFLE. */
    public List<Integer> order = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    /** @return the item, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return the item's url, or null for an invalid index. */
    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** @return the current index, -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** @return the first index whose item isSameAs the given one, else -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the first index whose item has this url, else -1. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist: equal ids. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean sameInstance(Object other) {
        return this == other;
    }

    /** Kept for the callers that run it before the sameInstance test; there is nothing to set up. */
    public static void ensureInitialized() {
    }

    /**
     * Moves the current index to the next track, in shuffle order when SHUFFLE. At the end it wraps around only with
     * ALL_TRACKS; with ONE_TRACK an AUTOMATIC move stays on the current track.
     * @return the new current index, or -1 past the end (the current index then stays).
     */
    public int next(AddMode mode) {
        if (size() == 0) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && mode != AddMode.MANUAL && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves the current index to the previous track, in shuffle order when SHUFFLE. Before the first track it wraps
     * around only with ALL_TRACKS.
     * @return the new current index, or -1 before the start (the current index then stays).
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** A new random order of all items, starting with the current track when there is one. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    private boolean shuffled() {
        if (playbackOrder != PlaybackOrder.SHUFFLE) {
            return false;
        }
        if (order == null || order.size() != size()) {
            shuffle();
        }
        return true;
    }

    /** Position of an item index in the playing order; -1 for an invalid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return shuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffled() ? order.get(position) : position;
    }

    /**
     * True when the tracks come from the playlist manager, i.e. when some entry of the types array is a FEED with a
     * file (URL) in the files array at the same index.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.FEED && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist. On a screen it is filled from the four resource arrays; in a playlist manager's worker thread
     * {@link #addTracks} fetches each FEED entry over HTTP and adds the feed's items as REMOTE episodes. The expansion
     * can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String id;
        public String title;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String link;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four string arrays, paired by index. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
                    r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
        }

        /**
         * Adds the tracks of the four arrays, paired by index; a FEED entry is fetched and replaced by its episodes.
         * A feed that cannot be read makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromString(i < types.length ? types[i] : null);
                    if (type == AudioItem.TrackType.FEED) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                                i < descriptions.length ? descriptions[i] : null, type,
                                null, null, null, null, 0, null, null));
                    }
                }
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                int event;
                while (!cancelled && (event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())
                            && "".equals(parser.getNamespace())) {
                        readItem(parser);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Reads one RSS item; an item without an enclosure url is skipped. */
        private void readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
            String url = null, itemTitle = null, itemDescription = null, pubDate = null, itemAuthor = null;
            int duration = 0;
            int depth = parser.getDepth();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
                if (event != XmlPullParser.START_TAG || parser.getDepth() != depth + 1) {
                    continue;
                }
                String name = parser.getName();
                if (ITUNES.equals(parser.getNamespace())) {
                    if ("duration".equals(name)) {
                        duration = parseDuration(parser.nextText());
                    } else if ("author".equals(name)) {
                        itemAuthor = parser.nextText().trim();
                    }
                } else if ("enclosure".equals(name)) {
                    url = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    itemTitle = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    itemDescription = parser.nextText().trim();
                } else if ("pubDate".equals(name)) {
                    pubDate = parser.nextText().trim();
                }
            }
            if (url != null) {
                items.add(new AudioItem(url, itemTitle, itemDescription, AudioItem.TrackType.REMOTE, null, null,
                        null, pubDate, duration, itemAuthor, null));
            }
        }

        /** "ss", "mm:ss" or "hh:mm:ss" to seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** @return the playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = id;
            playlist.activityName = id == null ? "" : id.substring(0, id.indexOf('/') < 0 ? id.length() : id.indexOf('/'));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.link = link;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            playlist.items = new ArrayList<>(items);
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Stops an expansion part way; safe from any thread. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        /** Adding tracks right now. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to an app-private file and reads it back. The file's first line is the save time (epoch ms),
     * the rest the playlist as JSON. open() reads the time, read() the playlist.
     */
    public static class PlaylistLoader {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        /** Written from other threads: setting CANCELLED stops a pending or running load. */
        public volatile State state = State.PENDING;
        /** Save time of the opened file, in epoch milliseconds. */
        public long timestamp;

        private final Playlist playlist;
        private BufferedReader reader;

        /** A loader that opens and reads a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its timestamp. Does nothing when cancelled.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String fileName) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName),
                        StandardCharsets.UTF_8));
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException("empty playlist file " + fileName);
                }
                timestamp = Long.parseLong(line.trim());
            } catch (IOException | NumberFormatException e) {
                fail();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                    reader = null;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Reads the playlist from the opened file and closes it.
         * @return the playlist, or null when cancelled
         */
        public Playlist read(Context context) throws IOException {
            if (reader == null) {
                throw new IOException("not opened");
            }
            try {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[8192];
                int n;
                while ((n = reader.read(buffer)) > 0 && state != State.CANCELLED) {
                    text.append(buffer, 0, n);
                }
                if (state == State.CANCELLED) {
                    return null;
                }
                Playlist result = fromJson(new JSONObject(text.toString()));
                state = State.FINISHED;
                return result;
            } catch (JSONException | RuntimeException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            } finally {
                reader.close();
                reader = null;
            }
        }

        /** Writes the playlist given to the constructor with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE),
                    StandardCharsets.UTF_8)) {
                timestamp = System.currentTimeMillis();
                out.write(timestamp + "\n");
                out.write(toJson(playlist).toString());
                state = State.FINISHED;
            } catch (JSONException | RuntimeException e) {
                fail();
                throw new IOException(e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        private void fail() {
            if (state != State.CANCELLED) {
                state = State.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id).put("title", p.title).put("description", p.description).put("author", p.author)
                    .put("artwork", p.artwork).put("category", p.category).put("link", p.link)
                    .put("folder", p.folder).put("activityClassName", p.activityClassName)
                    .put("activityName", p.activityName).put("source", p.source.name())
                    .put("repeatMode", p.repeatMode.name()).put("playbackOrder", p.playbackOrder.name())
                    .put("currentIndex", p.currentIndex).put("order", new JSONArray(p.order));
            JSONArray items = new JSONArray();
            for (int i = 0; i < p.size(); i++) {
                AudioItem item = p.items.get(i);
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year)
                        .put("pubDate", item.pubDate).put("duration", item.duration).put("author", item.author)
                        .put("secondaryAuthor", item.secondaryAuthor));
            }
            return o.put("items", items);
        }

        private static String string(JSONObject o, String name) {
            return o.isNull(name) ? null : o.optString(name);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(o, "id");
            p.title = string(o, "title");
            p.description = string(o, "description");
            p.author = string(o, "author");
            p.artwork = string(o, "artwork");
            p.category = string(o, "category");
            p.link = string(o, "link");
            p.folder = string(o, "folder");
            p.activityClassName = string(o, "activityClassName");
            p.activityName = o.getString("activityName");
            p.source = PlaylistSource.valueOf(o.getString("source"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playbackOrder = PlaybackOrder.valueOf(o.getString("playbackOrder"));
            p.currentIndex = o.getInt("currentIndex");
            JSONArray order = o.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                p.order.add(order.getInt(i));
            }
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                p.items.add(new AudioItem(string(item, "url"), string(item, "title"), string(item, "description"),
                        AudioItem.TrackType.valueOf(item.getString("type")), string(item, "artist"),
                        string(item, "album"), string(item, "year"), string(item, "pubDate"),
                        item.getInt("duration"), string(item, "author"), string(item, "secondaryAuthor")));
            }
            return p;
        }
    }
}
