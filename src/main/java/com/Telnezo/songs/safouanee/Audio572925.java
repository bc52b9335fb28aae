package com.Telnezo.songs.safouanee;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The audio screen: the list of the playlist's tracks, whose info a tap shows, and whose long-press
 * menu downloads a track into the audio cache or removes it.
 */
public class Audio572925 extends AndromoActivity {

    /**
     * Name of the file the playlist is saved in.
     */
    private static final String PLAYLIST_FILENAME = "Audio572925.playlist";

    /**
     * Name of the file the audio cache is saved in.
     */
    private static final String CACHE_FILENAME = "Audio572925.cache";

    /**
     * Prefix of the playlist manager's Intent extra keys.
     */
    private static final String EXTRA_PREFIX = "com.Telnezo.songs.safouanee.PlaylistManager.";

    /**
     * Decides whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The last stream uri that could not be read or held no entry.
     */
    String lastBadUrl;

    /**
     * The fields of the track whose info dialog 2 shows; setTrackHtml builds it from the non-empty
     * ones.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackShoutcast = "";
    String trackDescription = "";

    /**
     * Set once the info of the tapped track is shown, so a stream's later entries leave it alone.
     */
    boolean showingTrackInfo;

    /**
     * The track info that dialog 2 shows.
     */
    private String trackHtml = "";

    /**
     * Dialog 2, once created; setTrackHtml keeps its message current, so each time it opens it
     * shows the current track.
     */
    private AlertDialog trackInfoDialog;

    private ListView trackList;

    /**
     * The tracks the list shows, in its order.
     */
    private List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * The audio cache, once bound.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentCache(CACHE_FILENAME, true);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio572925_activity_title);

        trackList = (ListView) findViewById(R.id.tracklist);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getTrackInfo(tracks.get(position));
            }
        });
        registerForContextMenu(trackList);
        setTracklistToggleListener();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Audio572925_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intentFilter.addAction(Audio572925_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction(Audio572925_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, intentFilter);

        // Without tracks, the saved playlist is loaded; if there is none, the receiver has it
        // expanded from the resources.
        Playlist playlist = Audio572925_PlaylistManager.getCurrentPlaylist();
        if ((playlist == null) || playlist.tracks.isEmpty()) {
            Audio572925_PlaylistManager.setCurrentPlaylist(new Playlist("572925", getApplicationContext()));
            startService(Audio572925_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        } else {
            setNewTrackListModel();
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // A load or expand left running is of no use once the screen is gone.
        if (Audio572925_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(Audio572925_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
                    this, Audio572925_PlaylistManager.class));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Shows the progress dialog, then finds the track's info off the main thread.
     */
    private void getTrackInfo(final AudioItem item) {
        showingTrackInfo = false;
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public final void run() {
                readTrackInfo(item);
            }
        }).start();
    }

    /**
     * Reads a stream's playlist or an audio file's metadata; the callbacks then run on the main
     * thread.
     */
    private void readTrackInfo(final AudioItem item) {
        if ("stream".equals(item.trackType)) {
            if (new PlaylistParser(new TrackInfoPlaylistListener(this, item)).parse(item.uri) == 0) {
                runOnUiThread(new TrackInfoFailure(this));
            }
        } else if (!NetworkChecker.isAvailable()) {
            runOnUiThread(new OfflineTrackInfo(this, item));
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.uri, new HashMap<String, String>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                final ExpandResult result = ((artist == null) && (album == null) && (year == null))
                        ? null : new ExpandResult(artist, album, year);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        new TrackInfoExpandCallback(Audio572925.this, item).onExpandResult(result);
                    }
                });
            } catch (RuntimeException e) {
                runOnUiThread(new TrackInfoFailure(this));
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the info of a stream, whose playlist gave this entry. Only the first entry after a tap
     * is shown.
     */
    void showTrackInfo(AudioItem item, PlaylistEntry entry) {
        if (showingTrackInfo) {
            return;
        }
        removeDialog(3);
        setNewTrackListModel();
        trackTitle = item.title;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = TextUtils.isEmpty(entry.title) ? entry.uri : entry.title;
        trackDescription = item.description;
        setTrackHtml();
        showingTrackInfo = true;
        setTracklistToggleListener();
        showDialog(2);
    }

    /**
     * Builds the track list from the current playlist's tracks.
     */
    void setNewTrackListModel() {
        Playlist playlist = Audio572925_PlaylistManager.getCurrentPlaylist();
        tracks = (playlist != null) ? playlist.tracks : new ArrayList<AudioItem>();
        ArrayList<String> titles = new ArrayList<String>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Builds the track info from the non-empty track fields, one labelled line each.
     */
    void setTrackHtml() {
        StringBuilder html = new StringBuilder();
        appendTrackField(html, R.string.track_title, trackTitle);
        appendTrackField(html, R.string.track_artist, trackArtist);
        appendTrackField(html, R.string.track_album, trackAlbum);
        appendTrackField(html, R.string.track_year, trackYear);
        appendTrackField(html, R.string.track_stream, trackShoutcast);
        appendTrackField(html, R.string.track_description, trackDescription);
        trackHtml = html.toString();
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(Html.fromHtml(trackHtml));
        }
    }

    private void appendTrackField(StringBuilder html, int labelId, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (html.length() > 0) {
                html.append("<br/>");
            }
            html.append("<b>").append(TextUtils.htmlEncode(getString(labelId))).append(":</b> ")
                    .append(TextUtils.htmlEncode(value));
        }
    }

    /**
     * Has the toggle show its list's state and show or hide the list.
     */
    void setTracklistToggleListener() {
        ToggleButton toggle = (ToggleButton) findViewById(R.id.tracklist_toggle);
        toggle.setChecked(trackList.getVisibility() == View.VISIBLE);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                trackList.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setMessage(Html.fromHtml(trackHtml))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                return trackInfoDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Offers to download the pressed track into the audio cache or to remove its download.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle(tracks.get(position).title);
        // The position becomes the item id; the group ids 1 and 2 must match the cases in
        // onContextItemSelected.
        menu.add(1, position, 0, R.string.download);
        menu.add(2, position, 0, R.string.remove_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (cacheService != null) {
            String uri = tracks.get(item.getItemId()).uri;
            switch (item.getGroupId()) {
                case 1:
                    cacheService.download(uri);
                    return true;
                case 2:
                    cacheService.deleteCache(uri);
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572925_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true; // show toolbar
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the playlist once it is loaded or expanded, and has it expanded from the resources
     * (and saved) when no saved one could be loaded.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if ((Audio572925_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                Intent expandIntent = new Intent(Audio572925_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, Audio572925.this, Audio572925_PlaylistManager.class);
                expandIntent.putExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", R.array.Audio572925_files);
                expandIntent.putExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", R.array.Audio572925_titles);
                expandIntent.putExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio572925_descriptions);
                expandIntent.putExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
                        R.array.Audio572925_track_types);
                expandIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", PLAYLIST_FILENAME);
                expandIntent.putExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            } else {
                setNewTrackListModel();
            }
        }
    }

    /**
     * Implementation of the PlaylistListener, overriding various
     * listener methods.
     */
    static final class TrackInfoPlaylistListener implements PlaylistParser.PlaylistListener {
        /**
         * Both references are fixed at construction, so callbacks always report for the item given
         * then.
         */
        final Audio572925 audio;
        final AudioItem item;

        TrackInfoPlaylistListener(Audio572925 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onPlaylistEntry(PlaylistEntry playlistEntry) {
            this.audio.showTrackInfo(this.item, playlistEntry);
        }

        @Override
        public final void onPlaylistError(final String message, final int errorType) {
            // Only error types -3 and -1 store the message in lastBadUrl; every other type is dropped.
            switch (errorType) {
                case -3:
                case -1:
                    this.audio.lastBadUrl = message;
                  break;
                default:
                  break;
            }
        }
    }

    /**
     * Implementation of the ExpandCallback, showing the track
     * information once it is available.
     */
    static final class TrackInfoExpandCallback implements ExpandCallback {
        final Audio572925 audio;
        final AudioItem item;

        TrackInfoExpandCallback(Audio572925 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onExpandResult(ExpandResult result) {
            // Remove the progress dialog.
            this.audio.removeDialog(3);

            // Set the new tracklist model.
            this.audio.setNewTrackListModel();

            // The title always comes from the item, whatever the expand result.
            this.audio.trackTitle = this.item.title;
            if (result != null) {
                this.audio.trackArtist = result.artist;
                this.audio.trackAlbum = result.album;
                this.audio.trackYear = result.year;
            } else {
                // A null result clears the fields, so values from the previous track never remain.
                this.audio.trackArtist = "";
                this.audio.trackAlbum = "";
                this.audio.trackYear = "";
            }
            this.audio.trackShoutcast = "";
            this.audio.trackDescription = this.item.description;
            // Must run after every track field is set, since it builds from them.
            this.audio.setTrackHtml();

            // Now allow user to view track information.
            this.audio.showingTrackInfo = true;
            this.audio.setTracklistToggleListener();
            this.audio.showDialog(2);
        }
    }

    /**
     * Same outcome as the expand callback without a result: artist, album, year and shoutcast are
     * always empty.
     */
    static final class OfflineTrackInfo implements Runnable {
        final Audio572925 audio;
        final AudioItem item;

        OfflineTrackInfo(Audio572925 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Remove the progress dialog.
            this.audio.removeDialog(3);

            // Now set to show track information.

            // Set the new tracklist model.
            this.audio.setNewTrackListModel();
            // Here the toggle listener is set before the track fields, the reverse of the expand
            // callback's order.
            this.audio.setTracklistToggleListener();

            this.audio.trackTitle = this.item.title;
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
            this.audio.trackShoutcast = "";
            this.audio.trackDescription = this.item.description;
            this.audio.setTrackHtml();

            // Allow user to view track information.
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast, using the activity as the Context.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audio572925 audio;

        TrackInfoFailure(Audio572925 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Remove the progress dialog.
            this.audio.removeDialog(3);

            // Show message.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
