/*
 * Robolectric tests drive Audio572925_PlaylistManager with started intents to load, save, expand
 * and cancel, and check both the status it stores and the local broadcasts it sends. Before each
 * test, listen() registers a recorder for five broadcast actions and clears the manager's current
 * playlist and AudioService.currentPlaylist. run() clears the recording, starts the intents and
 * has ServiceHost deliver every started intent; it returns the status name followed by the last
 * segment of each broadcast action, for example "SAVED PLAYLIST_SAVED". Playlists are files under
 * the app's files directory, and the cancel test uses a named pipe to hold a load or a save
 * partway through.
 */
package com.Telnezo.songs.safouanee;

import static com.Telnezo.songs.safouanee.Audio572925_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the manager reads or sends.
     */
    private static final String X = "com.Telnezo.songs.safouanee.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> got;

    @Before
    public void listen() {
        // Broadcast actions are the manager's prefix plus "broadcast." and a name; the names also
        // show in result().
        String b = getActionPrefix() + "broadcast.";
        got = LocalServer.record(b + "ERROR", b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED");
        // Both playlists are static, so they are cleared to keep one test's playlist out of the
        // next.
        setCurrentPlaylist(null);
        AudioService.currentPlaylist = null;
    }

    private Intent intent(String action, String filename) {
        // An explicit component, which ServiceHost needs to find the service class.
        return new Intent(getActionPrefix() + "action." + action, null,
                app, Audio572925_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Resource ids of the four parallel arrays the expand builds tracks from.
        return intent("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.Audio572925_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio572925_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio572925_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio572925_track_types);
    }

    /** Runs the intents; gives the stored status and the broadcasts. */
    private String run(Intent... intents) {
        // Cleared so the result lists only this call's broadcasts.
        got.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // Runs until no started intent is left, including any the manager starts itself.
        ServiceHost.runStartedServices();
        return result();
    }

    private String result() {
        StringBuilder s = new StringBuilder(getStatus(app).name());
        for (Intent intent : got) {
            // The greedy pattern removes everything up to the last dot, so
            // "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            s.append(' ').append(intent.getAction().replaceAll(".*\\.", ""));
        }
        return s.toString();
    }

    private void current(String id) {
        Playlist playlist = new Playlist(id, app);
        playlist.title = "Mix";
        playlist.category = "Pop";
        playlist.tracks.add(new AudioItem("u/a", "A", "", "audio"));
        // The second track has a description and the stream type, so the save test can check every
        // field after it is read back.
        playlist.tracks.add(new AudioItem("u/b", "B", "Radio", "stream"));
        setCurrentPlaylist(playlist);
    }

    @Test
    public void loadReportsFreshStaleMissingOrUnnamed() throws Exception {
        current("p1");
        run(intent("SAVE", "p.playlist"));
        setCurrentPlaylist(null);
        assertEquals("FRESH PLAYLIST_LOADED", run(createLoadIntent(app, "p.playlist")));
        assertEquals("p1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("B", getCurrentPlaylist().tracks.get(1).title);
        // After 20 ms the file is older than the 10 ms limit passed next, so the load reports
        // STALE.
        Thread.sleep(20);
        assertEquals("STALE PLAYLIST_NOT_LOADED",
                run(intent("LOAD", "p.playlist").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", run(intent("LOAD", "none")));
        // A null file name fails with ERROR_LOADING and a general ERROR broadcast.
        assertEquals("ERROR_LOADING ERROR", run(intent("LOAD", null)));
    }

    @Test
    public void loadOfOtherContentFails() throws Exception {
        // A file that is not a playlist leaves the status at LOADING and sends
        // PLAYLIST_NOT_LOADED.
        Files.write(app.getFileStreamPath("bad").toPath(), "not a playlist".getBytes());
        assertEquals("LOADING PLAYLIST_NOT_LOADED", run(intent("LOAD", "bad")));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() {
        // With no current playlist to fill, expanding fails.
        assertEquals("ERROR_EXPANDING ERROR", run(expand("e.playlist")));
        setCurrentPlaylist(new Playlist("572925", app));
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED",
                run(expand("e.playlist").putExtra(X + "SAVE_AFTER_EXPANDING", true)));
        Playlist playlist = getCurrentPlaylist();
        assertSame(playlist, AudioService.currentPlaylist);
        assertEquals(3, playlist.tracks.size());
        assertEquals("Live stream", playlist.tracks.get(2).title);
        assertEquals("stream", playlist.tracks.get(2).trackType);
        // Without the flag nothing is written, so the file does not exist.
        assertEquals("EXPANDED PLAYLIST_EXPANDED", run(expand("f.playlist")));
        assertFalse(app.getFileStreamPath("f.playlist").exists());
    }

    @Test
    public void expanderFillsShortArraysAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", app);
        String[] files = {"a", "b"};
        // Titles are one short and descriptions empty: the missing title becomes "".
        Playlist playlist = expander.expand(files, new String[] {"A"}, new String[0],
                new String[] {"audio", "audio"}).getPlaylist();
        assertEquals("", playlist.tracks.get(1).title);
        expander = new Playlist.PlaylistExpander("x", app);
        expander.cancel();
        // An expander cancelled before it starts gives no playlist.
        assertNull(expander.expand(files, files, files, files).getPlaylist());
    }

    @Test
    public void saveWritesCurrentPlaylistForLaterLoad() {
        assertEquals("ERROR_SAVING ERROR", run(intent("SAVE", "s.playlist")));
        current("p2");
        // An empty file name fails even with a playlist present.
        assertEquals("ERROR_SAVING ERROR", run(intent("SAVE", "")));
        assertEquals("SAVED PLAYLIST_SAVED", run(intent("SAVE", "s.playlist")));
        setCurrentPlaylist(null);
        run(createLoadIntent(app, "s.playlist"));
        Playlist loaded = getCurrentPlaylist();
        // The author was never set, so it reads back as null.
        assertEquals("p2 Mix null Pop", loaded.id + " " + loaded.title + " " + loaded.author
                + " " + loaded.category);
        AudioItem item = loaded.tracks.get(1);
        assertEquals("u/b B Radio stream", item.uri + " " + item.title + " " + item.description
                + " " + item.trackType);
        assertSame(loaded, AudioService.currentPlaylist);
    }

    @Test
    public void cancelStopsRunningLoadSaveAndExpand() throws Exception {
        current("p3");
        // With no tracks, the cancel can only be seen once the whole file is read.
        getCurrentPlaylist().tracks.clear();
        run(intent("SAVE", "c.playlist"));
        // These bytes are later fed through the pipe as a valid playlist.
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("c.playlist").toPath());
        File fifo = app.getFileStreamPath("fifo");
        // mkfifo must exit with 0, so the pipe exists before the load opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Audio572925_PlaylistManager manager = ServiceHost.service(Audio572925_PlaylistManager.class);
        // Called directly, not through run(), so the test can hold the pipe while the load waits
        // on it.
        manager.onStartCommand(createLoadIntent(app, "fifo"), 0, 1);
        // Opening a FIFO for writing blocks until a reader opens it, so the open runs on its own
        // thread.
        FutureTask<FileOutputStream> open = new FutureTask<>(() -> new FileOutputStream(fifo));
        new Thread(open).start();
        // Opens once the load reads.
        try (FileOutputStream out = open.get(20, TimeUnit.SECONDS)) {
            assertTrue(isLoadingOrExpanding(app));
            assertFalse(isSavingOrExpanding(app));
            assertFalse(isExpanding(app));
            // The cancel arrives before any data, so the load only sees it once the whole file has
            // been read.
            manager.onStartCommand(intent("CANCEL", null), 0, 2);
            out.write(saved);
        }
        got.clear();
        // Polls at most 500 rounds of 10 ms, delivering started services each round, until a
        // broadcast arrives.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            ServiceHost.runStartedServices();
        }
        assertEquals("CANCELLED_LOADING ERROR", result());
        assertNull(AudioService.currentPlaylist);

        // A save held back by the full pipe, then cancelled, is not reported as saved.
        current("p4");
        // 2000 tracks, each with a URI over 100 characters, make a file of over 200 KB, more than
        // a pipe buffer usually holds, so the save blocks while writing.
        String longUri = "u/" + new String(new char[100]).replace('\0', 'x');
        for (int i = 0; i < 2000; i++) {
            getCurrentPlaylist().tracks.add(new AudioItem(longUri + i, "T", "", "audio"));
        }
        // Opening for reading blocks until the save opens the pipe for writing.
        FutureTask<FileInputStream> reader = new FutureTask<>(() -> new FileInputStream(fifo));
        new Thread(reader).start();
        manager.onStartCommand(intent("SAVE", "fifo"), 0, 3);
        got.clear();
        try (FileInputStream in = reader.get(20, TimeUnit.SECONDS)) {
            manager.onStartCommand(intent("CANCEL", null), 0, 4);
            // Reading to the end lets the blocked save finish or close after the cancel.
            while (in.read(new byte[8192]) != -1) {
                // Drains the pipe until the save closes it.
            }
        }
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            ServiceHost.runStartedServices();
        }
        assertEquals("ERROR_SAVING ERROR", result());

        // The cancelled manager reports an expand sent after the cancel only as cancelled.
        assertEquals("CANCELLED_EXPANDING ERROR", run(expand("x.playlist")));
    }
}
