/*
 * Robolectric tests of AudioCacheService, which downloads audio files keyed by uri and records
 * them in a saved cache file, and of AudioCacheLoader. Each test records the cache broadcasts,
 * binds the service to a named cache file, drives it through intents or direct calls and runs the
 * started services. It then checks the broadcast sequence, the files under the app's storage and
 * the saved cache read back through AudioCacheMap. AsyncTasks are made to run inline, so their
 * work is finished before the assertions.
 */
package com.Telnezo.songs.safouanee;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used here.
     */
    private static final String P = "com.Telnezo.songs.safouanee.";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private List<Intent> got;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer();
        String b = P + "AudioCache.broadcast.";
        // got fills, in order, with every broadcast of these actions the service sends.
        got = LocalServer.record(b + "STATUS_CHANGE", b + "DOWNLOADING", b + "DOWNLOADED", b + "ALREADY_IN_CACHE",
                b + "DELETED", b + "SAVED", b + "LOADED", b + "ERROR");
        // Runs each AsyncTask on the calling thread, so its result is in place before the next
        // step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Takes the service that the audio screen binds, and makes file its current cache. */
    private void bind(String file) {
        service = ServiceHost.service(AudioCacheService.class);
        service.setCurrentCache(file, true);
        ServiceHost.runStartedServices();
    }

    private void start(String action, String extra, String value) {
        // Cleared first, so names reflects only this request.
        got.clear();
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra." + extra, value));
        ServiceHost.runStartedServices();
    }

    /** The broadcasts' last action parts, a status change as "=" and its status. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : got) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // A status change carries STATUS, so a QUEUED change shows as =QUEUED; any other
            // broadcast shows its action's last segment, so the SAVED broadcast shows as SAVED.
            names.add(status != null ? "=" + status : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private AudioCacheMap readCache(String file) throws IOException {
        // A map built with a null context, used here only to read a saved file.
        AudioCacheMap cache = new AudioCacheMap(null);
        // getFileStreamPath resolves the name inside the app's files folder, where the bound cache
        // file is written.
        cache.readFrom(app.getFileStreamPath(file));
        return cache;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadGoesThroughItsStatusesAndIsSaved() throws IOException {
        String uri = server.serve("/s/one.mp3", 200, "audio/mpeg", "tune".getBytes());
        bind("dl.cache");
        start("DOWNLOAD", "FROM_URI", uri);

        // The status goes QUEUED, DOWNLOADING and DOWNLOADED, each followed by its matching
        // broadcast from DOWNLOADING on, and SAVED shows the cache was written after the download.
        assertEquals(asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED", "SAVED"), names());
        assertEquals("audio/*", server.accept);
        assertTrue(service.getCachePath(uri).endsWith(".mp3"));
        assertEquals("tune", read(service.getCachePath(uri)));
        ShadowService shadow = shadowOf(service);
        // The download ran in the foreground under the audio download notification id and left the
        // foreground when it ended.
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        // The map read back from disk already holds the uri.
        assertTrue(readCache("dl.cache").isCached(uri));

        start("DOWNLOAD", "FROM_URI", uri);
        // A second request for a cached uri only reports READY and ALREADY_IN_CACHE, without
        // fetching.
        assertEquals(asList("=READY", "ALREADY_IN_CACHE"), names());
        // A call that starts no download is not counted: the next download is saved at once.
        String next = server.serve("/s/next.mp3", 200, "audio/mpeg", "next".getBytes());
        start("DOWNLOAD", "FROM_URI", next);
        assertTrue(readCache("dl.cache").isCached(next));
        assertTrue(shadow.isForegroundStopped());
        // With overwrite the file is fetched again.
        Files.write(new File(service.getCachePath(uri)).toPath(), "old".getBytes());
        service.enqueueDownload(uri, true, false, null);
        ServiceHost.runStartedServices();
        // The file holds tune again, not old, so it was fetched once more.
        assertEquals("tune", read(service.getCachePath(uri)));
    }

    @Test
    public void sameNameInTwoFoldersGivesTwoFiles() throws IOException {
        String a = server.serve("/a/song.mp3", 200, "audio/mpeg", "a".getBytes());
        String b = server.serve("/b/song.mp3", 200, "audio/mpeg", "b".getBytes());
        bind("two.cache");
        service.download(a);
        // Both are queued before services run, so the two song.mp3 downloads run in one pass.
        service.download(b);
        ServiceHost.runStartedServices();
        // Each uri gets its own cache path, which holds its own body.
        assertEquals("a", read(service.getCachePath(a)));
        assertEquals("b", read(service.getCachePath(b)));
    }

    @Test
    public void withoutNetworkNothingIsFetchedOrDeleted() {
        bind("off.cache");
        service.markDownloaded("http://h/x.mp3", true);
        // The network is dropped after the item is marked downloaded, so deleteCache has a file to
        // delete and still refuses.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download("http://h/y.mp3"));
        assertFalse(service.deleteCache("http://h/x.mp3"));
        // Neither call started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String uri = server.serve("/s/two.mp3", 200, "audio/mpeg", "tune".getBytes());
        bind("del.cache");
        start("DOWNLOAD", "FROM_URI", uri);
        // Taken before the delete, since the item is reset afterwards.
        String path = service.getCachePath(uri);
        start("DELETE", "FROM_URI", uri);

        // A delete reports READY, then DELETED with the removed file's path in TO_PATH.
        assertEquals(asList("=READY", "DELETED"), names());
        assertEquals(path, got.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cacheSurvivesSaveAndLoad() {
        String key = "http://h/a.mp3";
        bind("trip.cache");
        // trip.cache has never been written, so binding to it broadcasts ERROR.
        assertEquals(asList("ERROR"), names());

        // The filename is resolved under the app's audio_cache folder, as the path check below
        // shows.
        service.cacheMap.setFilename(key, "a.mp3");
        service.markDownloaded(key, true);
        start("SAVE_CACHE", "FILENAME", "trip.cache");
        assertEquals(asList("SAVED"), names());
        // Loaded items are kept over the current ones, unless only the current one is downloaded.
        service.markDownloaded(key, false);
        start("LOAD_CACHE", "FILENAME", "trip.cache");

        assertEquals(asList("LOADED"), names());
        // The loaded, downloaded item wins over the current one that is not downloaded, and its
        // path is the saved filename in audio_cache.
        assertTrue(service.isCached(key));
        assertEquals(new File(app.getFilesDir(), "audio_cache/a.mp3").getPath(), service.getCachePath(key));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String uri = server.serve("/s/three.mp3", 200, "audio/mpeg", "tune".getBytes());
        bind("first.cache");
        service.download(uri);
        // The download was queued while first.cache was current; the switch to second.cache
        // happens before it runs.
        service.setCurrentCache("second.cache", false);
        got.clear();
        ServiceHost.runStartedServices();

        assertTrue(names().contains("DOWNLOADED"));
        // The finished download is not in the new current map but in first.cache on disk, with the
        // fetched file at its path.
        assertFalse(service.hasItem(uri));
        AudioCacheMap first = readCache("first.cache");
        assertTrue(first.isCached(uri));
        assertEquals("tune", read(first.getPath(uri)));
    }

    @Test
    public void mergeLoadTakesInTheOldFileAndDeletesIt() throws IOException {
        String key = "http://h/old.mp3";
        bind("old.cache");
        service.cacheMap.setFilename(key, "old.mp3");
        service.markDownloaded(key, true);
        // old.cache is saved with key marked as downloaded to old.mp3.
        start("SAVE_CACHE", "FILENAME", "old.cache");
        service.setCurrentCache("new.cache", false);
        // The current map holds the same key downloaded to another file: that one goes.
        File dup = new File(app.getFilesDir(), "audio_cache/dup.mp3");
        dup.getParentFile().mkdirs();
        Files.write(dup.toPath(), "dup".getBytes());
        service.cacheMap.setFilename(key, "dup.mp3");
        service.markDownloaded(key, true);
        service.markDownloaded("http://h/new.mp3", true);
        got.clear();
        // The loader is started directly with MERGE_AND_DELETE, merging old.cache into the current
        // map and then removing old.cache.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        ServiceHost.runStartedServices();

        // The load sends ERROR, then LOADED, then DELETED for the duplicate file, whose path is in
        // TO_PATH.
        assertEquals(asList("ERROR", "LOADED", "DELETED"), names());
        assertEquals(dup.getPath(), got.get(2).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(dup.exists());
        // After the merge, key points at old.mp3, the current-only new.mp3 item stays, and
        // old.cache is gone and reported as not found.
        assertTrue(service.getCachePath(key).endsWith("old.mp3"));
        assertTrue(service.isCached("http://h/new.mp3"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old.cache"));
    }
}
