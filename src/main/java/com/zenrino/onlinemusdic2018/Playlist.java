/*
 * Holds one screen's ordered tracks and a current index that previous and next move according to
 * the shuffle and repeat settings. PlaylistExpander builds a Playlist from resource arrays,
 * replacing each remote .pls or .m3u entry by the streams it lists. PlaylistFile stores a playlist
 * as one JSON object in the app's private files and reads it back; a successful load must come
 * before readPlaylist.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one radio screen with the current index and the playback settings. The id is the
 * owning screen's class name and the folder the asset folder of its tracks.
 */
public class Playlist {

    public enum PlaybackMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    /**
     * COMPLETED means the track finished by itself. Only then does ONE_TRACK repeat hold the
     * index; a MANUAL skip always moves.
     */
    public enum TrackAdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Shared by every playlist. initialize creates it, and next calls initialize before shuffling,
     * so it is never null when drawn from.
     */
    private static Random random;

    public String id;
    public String folder;
    public String description;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * The constructor keeps the list it is given, and PlaylistExpander.build passes a copy, so
     * later expander changes do not reach a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; every method here leaves it either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    /**
     * Prepares the shared random source that shuffle uses.
     */
    public static synchronized void initialize() {
        // synchronized so two threads calling together still create the Random only once.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when one of the track types names a remote playlist, which must be fetched and expanded
     * in the background.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        // Each type name goes through AudioItem.ItemType.fromName, and one remote-playlist entry
        // is enough to return true.
        for (String typeName : context.getResources().getStringArray(typesId)) {
            if (AudioItem.ItemType.fromName(typeName) == AudioItem.ItemType.REMOTE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing, so getCurrentItem is
        // null when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 7 in a five-track list, clears the current track to -1
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps isCurrentIndex(-1) false when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, and the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist: the same owner id, whatever its tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same playlist object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Moves back one track, from the first to the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // From -1 or 0 this wraps to the last track; for example, index 0 of 5 becomes 4.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Shuffle picks another track at random. In order, the last track is followed by the first
     * only when all tracks repeat, and otherwise by none (-1). A finished track is played again
     * when one track repeats.
     */
    public void next(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            // A track that finished under ONE_TRACK repeat keeps its index so it is played again;
            // with no current track it advances as usual.
            return;
        } else if (playbackMode == PlaybackMode.SHUFFLE && items.size() > 1) {
            // Shuffle needs two or more tracks, since with one the draw below could never find
            // another index, so that case advances in order. initialize makes sure the shared
            // Random exists.
            initialize();
            int index;
            do {
                // Draws again until the index differs from the current one; from -1 any index is
                // accepted.
                index = random.nextInt(items.size());
            } while (index == currentIndex);
            currentIndex = index;
        } else if (currentIndex + 1 < items.size()) {
            // In order from -1 this gives 0, so next starts an idle playlist at its first track.
            currentIndex++;
        } else {
            // Past the last track, ALL_TRACKS wraps to 0 and any other mode stops at -1; for
            // example, index 4 of 5 with OFF ends at -1.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * A remote playlist entry (.pls or .m3u) is fetched and replaced by the streams it lists; that
     * work runs on the caller's thread and can be cancelled from another one.
     */
    public static class PlaylistExpander {
        private enum State {
            PENDING,
            RUNNING,
            DONE
        }

        public String id;
        public String folder;
        public String description;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile fields let cancel and the state checks run on a different thread from
         * addTracks.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // RUNNING lasts for the whole loop, and the finally block sets DONE even when a fetch
            // throws, so isRunning is false once the call returns.
            state = State.RUNNING;
            try {
                // The loop stops after the first failed or cancelled remote fetch. Tracks already
                // added stay in items, but build then returns null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    // Shorter parallel arrays are padded: a missing title or description becomes
                    // empty, and a missing type is passed to fromName as null.
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.ItemType itemType = AudioItem.ItemType.fromName(i < types.length ? types[i] : null);
                    if (itemType == AudioItem.ItemType.REMOTE_PLAYLIST) {
                        // One entry can add several items, so positions in the result need not
                        // match positions in the arrays.
                        expandRemotePlaylist(files[i], title, description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, itemType));
                    }
                }
            } finally {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Returns null when an expansion failed or was cancelled.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // items is copied so later addTracks calls on this expander leave the built playlist
            // unchanged.
            Playlist playlist = new Playlist(id, folder, new ArrayList<AudioItem>(items));
            playlist.description = description;
            playlist.type = type;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * A remote playlist being read stops at its next line.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Adds one live stream for each entry of a .pls (FileN= and TitleN= lines) or an .m3u
         * (#EXTINF title lines before each address). Entries without a title of their own take
         * the playlist entry's title.
         */
        private void expandRemotePlaylist(String url, String title, String description) {
            List<String> lines = new ArrayList<String>();
            try {
                HttpURLConnection connection = HttpHelper.openConnection(url, null, null, 30000, 60000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    // Lines are collected first and parsed only after the reader is closed; cancel
                    // ends reading at the next line.
                    for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                        lines.add(line.trim());
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // An exception after cancel is not marked as failed, because build already returns
                // null for a cancel.
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
                return;
            }
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            // An #EXTINF title waits here until the next address line takes it, and is then
            // cleared.
            String entryTitle = null;
            for (String line : lines) {
                String lower = line.toLowerCase();
                // Lowercasing makes the .pls keys case-insensitive, while the value is cut from
                // the original line to keep its case; "File1=X" adds X with no title yet.
                if (lower.matches("file\\d+=.*")) {
                    uris.add(line.substring(line.indexOf('=') + 1).trim());
                    titles.add(null);
                } else if (lower.matches("title\\d+=.*") && !titles.isEmpty()) {
                    // A TitleN line names the most recent FileN entry whatever its number, and one
                    // before any FileN is ignored.
                    titles.set(titles.size() - 1, line.substring(line.indexOf('=') + 1).trim());
                } else if (lower.startsWith("#extinf:")) {
                    // The title is the text after the first comma; without a comma the pending
                    // title is cleared.
                    entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                        && !lower.matches("[a-z]+\\d*=.*")) {
                    // Any non-empty line that is not a # comment, a [section] header or a
                    // key=value pair is taken as an m3u address and takes the pending title.
                    uris.add(line);
                    titles.add(entryTitle);
                    entryTitle = null;
                }
            }
            for (int i = 0; i < uris.size(); i++) {
                // A null or empty stream title falls back to the playlist entry's title, and every
                // stream gets the entry's description.
                String streamTitle = titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : title;
                items.add(new AudioItem(uris.get(i), streamTitle, description, AudioItem.ItemType.LIVE_STREAM));
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. lastModified is the stored
     * file's time, in epoch milliseconds.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        public long lastModified;
        private Playlist playlist;
        /**
         * Set only by a successful load, and readPlaylist depends on it.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            state = PlaylistFileState.LOADING;
            // getFileStreamPath and openFileInput both resolve the name in the app's private files
            // directory.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                state = PlaylistFileState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            StringBuilder text = new StringBuilder();
            InputStream in = context.openFileInput(fileName);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // Lines are joined with newlines, and a cancel stops reading at the next line.
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line).append('\n');
                }
            } finally {
                in.close();
            }
            // A cancelled load returns without error and without setting json, leaving the state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                // Text that is not a JSON object marks the load FAILED and surfaces as an
                // IOException with the parse error as its cause.
                state = PlaylistFileState.FAILED;
                throw new IOException("Not a playlist: " + fileName, e);
            }
        }

        /**
         * Requires the tracks array, each track's uri and type, and the playlist's type,
         * playbackMode and repeatMode; id, folder, description and track titles may be missing.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Missing titles and descriptions read as empty strings, and an unknown type
                    // name throws IllegalArgumentException from valueOf, which the catch turns
                    // into an IOException.
                    items.add(new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.ItemType.valueOf(track.getString("type"))));
                }
                // optString with a null default keeps an absent id or folder as null rather than
                // empty.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("folder", null), items);
                loaded.description = json.optString("description", null);
                loaded.type = PlaylistType.valueOf(json.getString("type"));
                loaded.playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes to a temporary file first, so a failed save leaves the old file whole.
         */
        public void save(Context context, String fileName) throws IOException {
            state = PlaylistFileState.SAVING;
            String text;
            try {
                JSONObject out = new JSONObject();
                // org.json's put with a null value removes the key, so a null id, folder or
                // description is left out and reads back as null.
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("type", playlist.type.name());
                out.put("playbackMode", playlist.playbackMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                out.put("tracks", tracks);
                text = out.toString();
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Unable to write the playlist", e);
            }
            File file = context.getFileStreamPath(fileName);
            // The .tmp file sits beside the target so renameTo stays within one directory.
            File temp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A cancel or a failed rename deletes the temporary file and throws; after a cancel
            // the state stays CANCELLED instead of becoming FAILED.
            if (isCancelled() || !temp.renameTo(file)) {
                temp.delete();
                if (!isCancelled()) {
                    state = PlaylistFileState.FAILED;
                }
                throw new IOException("Unable to save " + fileName);
            }
            state = PlaylistFileState.DONE;
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }
    }
}
