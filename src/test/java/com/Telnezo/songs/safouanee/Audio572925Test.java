/*
 * Robolectric tests of the audio screen Audio572925 working with the playlist manager, the audio
 * cache service and PlaylistParser. Each test starts with no current playlist, or with one built
 * by current, and opens the screen through open, which also runs the services it started. The
 * tests then act on the track list: taps that show track info, long presses that pick download
 * menu items, the toggle, and leaving the screen while the playlist loads. A LocalServer serves
 * playlist and audio bodies, and Robolectric shadows supply metadata, toasts, dialogs and
 * connectivity.
 */
package com.Telnezo.songs.safouanee;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio572925Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The cache service the screen uses, taken before open so the download test can ask it for
        // the cached file's path.
        cache = ServiceHost.service(AudioCacheService.class);
        // Clears any playlist left by an earlier test, so open without current starts from the
        // manager's own loading.
        Audio572925_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Serves the body at path; gives its url. */
    private String serve(String path, String body) {
        // Every body is served with status 200 as text/plain.
        return server.serve(path, 200, "text/plain", body.getBytes());
    }

    private void current(AudioItem... items) {
        Playlist playlist = new Playlist("t", app);
        for (AudioItem item : items) {
            playlist.tracks.add(item);
        }
        // Made current before open, so the screen lists these tracks rather than the ones the
        // manager loads.
        Audio572925_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Audio572925 open() {
        // setup brings the activity to a resumed, visible state.
        Audio572925 screen = Robolectric.buildActivity(Audio572925.class).setup().get();
        // Runs after setup so that work the screen handed to services has finished when open
        // returns; openingExpandsSavesThenLoadsTracks reads the SAVED status at once.
        ServiceHost.runStartedServices();
        return screen;
    }

    private static ListView list(Audio572925 screen) {
        return (ListView) screen.findViewById(R.id.tracklist);
    }

    /** Taps the track and waits for its info; gives what dialog 2 shows. */
    private static String tap(Audio572925 screen, int position) throws InterruptedException {
        // Counted before the click, so a toast left by an earlier tap does not end the wait.
        int toasts = ShadowToast.shownToastCount();
        list(screen).performItemClick(null, position, position);
        // Waits until the info dialog shows or a new toast appears on failure; after a toast the
        // returned text is the latest earlier dialog's, which callers then ignore.
        GalleryTest.await(() -> screen.showingTrackInfo || ShadowToast.shownToastCount() > toasts);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void openingExpandsSavesThenLoadsTracks() {
        // No playlist was made current, so opening expands, saves and loads the manager's
        // playlist: status SAVED, three tracks, the third titled Live stream.
        Audio572925 screen = open();
        assertEquals(PlaylistStatus.SAVED, Audio572925_PlaylistManager.getStatus(app));
        assertEquals(3, list(screen).getCount());
        assertEquals("Live stream", list(screen).getItemAtPosition(2));
        Audio572925_PlaylistManager.setCurrentPlaylist(null);
        // Opening again with no current playlist reads back what was saved, so the status is FRESH
        // rather than SAVED.
        screen = open();
        assertEquals(PlaylistStatus.FRESH, Audio572925_PlaylistManager.getStatus(app));
        assertEquals("Second song", list(screen).getItemAtPosition(1));
    }

    @Test
    public void audioTrackInfoShowsMetadataOrTitleOnly() throws Exception {
        String uri = "http://localhost:8080/first_song.wav";
        // Metadata keyed by the first track's uri, which the shadow retriever returns for that
        // data source.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "The <Placeholders>");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_YEAR, "2024");
        Audio572925 screen = open();
        assertEquals("Title: First song\nArtist: The <Placeholders>\nAlbum: Tones\nYear: 2024\n"
                + "Description: A short tone in A", tap(screen, 0));
        // With no active network, the second tap expects only the title and description, without
        // the retrieved metadata.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals("Title: First song\nDescription: A short tone in A", tap(screen, 0));
    }

    @Test
    public void audioTrackWithoutMetadataOrUnreadable() throws Exception {
        String bad = "http://localhost:8080/bad.wav";
        // The retriever throws for this uri, which the screen turns into the toast asserted below.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(bad), new IllegalArgumentException());
        // The third argument is the description; an empty one gives no Description line, so the
        // plain track shows only its title.
        current(new AudioItem("http://localhost:8080/plain.wav", "Plain", "", "audio"),
                new AudioItem(bad, "Bad", "", "audio"));
        Audio572925 screen = open();
        assertEquals("Title: Plain", tap(screen, 0));
        tap(screen, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamTrackInfoShowsFirstEntryOrToast() throws Exception {
        String m3u = serve("/live.m3u", "#EXTM3U\n#EXTINF:-1,Songs & radio\nhttp://h/one\nhttp://h/two\n");
        current(new AudioItem(m3u, "Radio", "Live", "stream"),
                new AudioItem(server.url("/gone.m3u"), "Gone", "", "stream"));
        Audio572925 screen = open();
        assertEquals("Title: Radio\nStream: Songs & radio\nDescription: Live", tap(screen, 0));
        tap(screen, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(server.url("/gone.m3u"), screen.lastBadUrl);
    }

    @Test
    public void parserReadsPlsInOrderAndReportsEmptyPlaylist() throws Exception {
        // Title2 comes before File2 and File2 before File1; entries are kept by number in a
        // TreeMap, so 1 is reported before 2, and NumberOfEntries matches neither file nor title
        // and is skipped.
        String pls = serve("/a.pls", "[playlist]\nTitle2=Two\nFile2=http://h/2\nFile1=http://h/1\nNumberOfEntries=2\n");
        StringBuilder got = new StringBuilder();
        PlaylistParser parser = new PlaylistParser(new PlaylistParser.PlaylistListener() {
            @Override
            public void onPlaylistEntry(PlaylistEntry entry) {
                got.append(entry.uri).append(' ').append(entry.title).append(';');
            }

            @Override
            public void onPlaylistError(String url, int errorType) {
                got.append(errorType).append(';');
            }
        });
        assertEquals(2, parser.parse(pls));
        // #EXTM3U starts with # and is skipped, leaving no entry: ERROR_NO_ENTRY (-3) is posted
        // and 0 returned.
        assertEquals(0, parser.parse(serve("/empty.m3u", "#EXTM3U\n")));
        // The key filex gives x after its four-letter prefix, and Integer.valueOf throws
        // NumberFormatException, a RuntimeException: ERROR_FAILED (-2) and 0.
        assertEquals(0, parser.parse(serve("/bad.pls", "[playlist]\nFileX=http://h/x\n")));
        // Entries and errors are posted to the main looper, so nothing reaches the listener until
        // it is idled, and they arrive in posting order.
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 1 has no title line, so its title is null.
        assertEquals("http://h/1 null;http://h/2 Two;-3;-2;", got.toString());
    }

    @Test
    public void longPressDownloadsAndRemovesTrack() throws Exception {
        // The served body is the four bytes tone, which the cached file must hold.
        String uri = serve("/song.wav", "tone");
        current(new AudioItem(uri, "Song", "", "audio"));
        Audio572925 screen = open();
        choose(screen, "Download");
        // The download runs in a started service, so that service is run before the file is read.
        ServiceHost.runStartedServices();
        File file = new File(cache.getCachePath(uri));
        assertEquals("tone", new String(Files.readAllBytes(file.toPath())));
        choose(screen, "Remove download");
        // Removal finishes asynchronously, so the test polls isCached before checking the file.
        GalleryTest.await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    /** Long-presses the first track and picks the menu item of that title. */
    private static void choose(Audio572925 screen, String title) {
        // Idled first so that posted work has run before the list's first child is taken.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(screen);
        // Fails the test if the first row offers no context menu; the menu then appears as the
        // latest alert dialog.
        assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                // Every item with that title is clicked, since the loop does not stop at a match.
                menu.clickOnItem(i);
            }
        }
    }

    @Test
    public void leavingWhileLoadingCancels() {
        // Makes the manager look mid-load: the status is stored under the enum's name in the
        // manager's preferences.
        app.getSharedPreferences("com.Telnezo.songs.safouanee.Audio572925.PlaylistManager", 0).edit()
                .putString("STATUS", "LOADING").commit();
        Robolectric.buildActivity(Audio572925.class).setup().destroy();
        Intent intent;
        String last = null;
        // Drains every started service intent, since only the last action counts and it must be
        // the cancel request.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            last = intent.getAction();
        }
        assertEquals(Audio572925_PlaylistManager.getActionPrefix() + "action.CANCEL", last);
    }

    @Test
    public void toggleShowsAndHidesTrackList() {
        Audio572925 screen = open();
        View toggle = screen.findViewById(R.id.tracklist_toggle);
        // Each click flips the list between GONE and VISIBLE.
        toggle.performClick();
        assertEquals(View.GONE, list(screen).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, list(screen).getVisibility());
    }
}
