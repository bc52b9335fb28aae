/*
 * Robolectric tests of FileDownloader, the service that fetches a uri to a path and reports its
 * progress as DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcasts. run starts it with
 * an intent as the app does, runs the started services and returns the last action part of each
 * broadcast. The tests compare those with the served body, the file written and the extras
 * carried, covering chunked progress, refused types, server errors, cancelling and keeping an
 * existing file.
 */
package com.Telnezo.songs.safouanee;

import static com.Telnezo.songs.safouanee.FileDownloader.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private List<Intent> got;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer();
        // got fills, in order, with every broadcast the downloader sends.
        got = LocalServer.record(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String uri, File to) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri)
                .putExtra(EXTRA_TO_PATH, to == null ? null : to.getPath());
    }

    /** Starts the downloader as the app does and returns the broadcasts' last action parts. */
    private List<String> run(Intent request) {
        got.clear();
        app.startService(request);
        ServiceHost.runStartedServices();
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void downloadsIntoAFolderInChunks() throws IOException {
        byte[] body = new byte[5 * 1024 * 1024 + 1];
        // One byte over five MiB, with a nonzero last byte, so a file short of its final byte
        // fails the comparison.
        body[body.length - 1] = 7;
        String uri = server.serve("/a/song.mp3", 200, "audio/mpeg", body);
        // With a folder as destination, the file is named after the uri's last segment, song.mp3.
        List<String> names = run(request(uri, app.getFilesDir()).putExtra(EXTRA_ACCEPT_HEADER, "audio/*"));

        assertEquals(asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), names);
        assertEquals("audio/*", server.accept);
        // The second PROGRESS reports 4 MiB done, and the third reports the full length as the
        // total.
        assertEquals(4 * 1024 * 1024, got.get(2).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, got.get(3).getLongExtra(EXTRA_TOTAL_BYTES, 0));
        File file = new File(app.getFilesDir(), "song.mp3");
        // DOWNLOADED carries the absolute path of the written file.
        assertEquals(file.getAbsolutePath(), got.get(4).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedTypeServerErrorAndMissingPathGiveError() {
        File to = new File(app.getFilesDir(), "x.mp3");
        String page = server.serve("/page", 200, "text/html; charset=utf-8", "<html>".getBytes());
        ArrayList<String> refused = new ArrayList<>(asList("text/html"));
        // Refusing text/html matches the served type despite its charset parameter; only
        // DOWNLOADING and ERROR are sent, and the message names the type.
        assertEquals(asList("DOWNLOADING", "ERROR"), run(request(page, to).putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, refused)));
        assertTrue(got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));

        String broken = server.serve("/broken.mp3", 500, "audio/mpeg", "oops".getBytes());
        assertEquals(asList("DOWNLOADING", "ERROR"), run(request(broken, to)));
        // Status 500 ends in ERROR with the code in the message, and no file is left at the path.
        assertTrue(got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("500"));
        assertFalse(to.exists());

        // Without a destination the request fails before DOWNLOADING, with the message Invalid
        // parameters.
        assertEquals(asList("ERROR"), run(request(broken, null)));
        assertEquals("Invalid parameters", got.get(0).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelForTheRunningUriOrForAllStopsIt() {
        String uri = server.serve("/long.mp3", 200, "audio/mpeg", new byte[1000]);
        File to = new File(app.getFilesDir(), "long.mp3");
        // Each comes while the body is half sent, as a user's cancel would; one with no extras cancels all.
        for (Intent cancel : asList(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, uri), new Intent(ACTION_CANCEL))) {
            // midway runs while the body is half sent and hands the cancel intent to the running
            // downloader's onStartCommand, as a second start would.
            server.midway = () -> ServiceHost.service(FileDownloader.class).onStartCommand(cancel, 0, 2);
            // The running download stops with two CANCELLED broadcasts, and no partial file is
            // left.
            assertEquals(asList("DOWNLOADING", "CANCELLED", "CANCELLED"), run(request(uri, to)));
            assertFalse(to.exists());
        }
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws IOException {
        String uri = server.serve("/kept.mp3", 200, "audio/mpeg", "new".getBytes());
        File to = new File(app.getFilesDir(), "kept.mp3");
        Files.write(to.toPath(), "old".getBytes());
        // With overwrite false and the file present, only DOWNLOADED is sent and the file still
        // holds old.
        assertEquals(asList("DOWNLOADED"), run(request(uri, to).putExtra(EXTRA_OVERWRITE, false)));
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
        assertNull(server.accept);

        // Overwrite is the default.
        assertEquals("DOWNLOADED", run(request(uri, to)).get(2));
        assertEquals("new", new String(Files.readAllBytes(to.toPath())));
    }
}
