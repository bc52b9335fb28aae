package com.Telnezo.songs.safouanee;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads an M3U or PLS playlist from a uri and reports its entries, in order, to a listener on the
 * main thread. parse blocks while it reads, so it runs off the main thread.
 */
public class PlaylistParser {

    /**
     * The uri cannot be read.
     */
    static final int ERROR_UNREADABLE = -1;

    /**
     * Any other failure, such as a PLS key without a number.
     */
    static final int ERROR_FAILED = -2;

    /**
     * The playlist holds no entry.
     */
    static final int ERROR_NO_ENTRY = -3;

    /**
     * Told of each entry, or of the error that ended the reading, on the main thread.
     */
    interface PlaylistListener {
        void onPlaylistEntry(PlaylistEntry playlistEntry);

        void onPlaylistError(String url, int errorType);
    }

    private final PlaylistListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper());

    PlaylistParser(PlaylistListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the playlist at the url and reports its entries, or an error.
     *
     * @return the number of entries reported
     */
    int parse(final String url) {
        final List<PlaylistEntry> entries;
        try {
            entries = read(url);
        } catch (IOException e) {
            reportError(url, ERROR_UNREADABLE);
            return 0;
        } catch (RuntimeException e) {
            reportError(url, ERROR_FAILED);
            return 0;
        }
        if (entries.isEmpty()) {
            reportError(url, ERROR_NO_ENTRY);
        }
        for (final PlaylistEntry entry : entries) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    PlaylistParser.this.listener.onPlaylistEntry(entry);
                }
            });
        }
        return entries.size();
    }

    private void reportError(final String url, final int errorType) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                PlaylistParser.this.listener.onPlaylistError(url, errorType);
            }
        });
    }

    /**
     * A PLS playlist starts with "[playlist]" and numbers its FileN and TitleN keys; an M3U one
     * lists uris, each after an optional "#EXTINF:length,title" line.
     */
    private static List<PlaylistEntry> read(final String url) throws IOException {
        ArrayList<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
        // PLS entries by number, since titles may come before or after their files.
        Map<Integer, PlaylistEntry> numbered = new TreeMap<Integer, PlaylistEntry>();
        boolean pls = false;
        String title = null;
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(url).openStream(), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                if ("[playlist]".equalsIgnoreCase(line)) {
                    pls = true;
                } else if (pls) {
                    final int equals = line.indexOf('=');
                    final String key = line.substring(0, Math.max(equals, 0)).toLowerCase(Locale.US);
                    final boolean isFile = key.startsWith("file");
                    if (isFile || key.startsWith("title")) {
                        Integer number = Integer.valueOf(key.substring(isFile ? 4 : 5));
                        PlaylistEntry entry = numbered.get(number);
                        if (entry == null) {
                            entry = new PlaylistEntry(null, null);
                            numbered.put(number, entry);
                        }
                        if (isFile) {
                            entry.uri = line.substring(equals + 1).trim();
                        } else {
                            entry.title = line.substring(equals + 1).trim();
                        }
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    title = (comma < 0) ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    entries.add(new PlaylistEntry(line, title));
                    title = null;
                }
            }
        } finally {
            reader.close();
        }
        for (PlaylistEntry entry : numbered.values()) {
            if (entry.uri != null) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
