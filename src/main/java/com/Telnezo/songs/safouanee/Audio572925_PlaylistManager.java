package com.Telnezo.songs.safouanee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Telnezo.songs.safouanee.Playlist.PlaylistExpander;
import com.Telnezo.songs.safouanee.Playlist.PlaylistFile;
import com.Telnezo.songs.safouanee.Playlist.PlaylistFile.SaveState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * runs on the main thread. The status is also stored in SharedPreferences so other components can
 * read it through getStatus.
 */
public class Audio572925_PlaylistManager extends IntentService {

    /**
     * Shared by all action and broadcast names; getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX =
    		"com.Telnezo.songs.safouanee.Audio572925.PlaylistManager."; //$NON-NLS-1$

    // Prefix of the Intent extra keys.
    private static final String EXTRA_PREFIX =
    		"com.Telnezo.songs.safouanee.PlaylistManager."; //$NON-NLS-1$

    // Name of the preferences holding the status.
    private static final String PREFS_NAME =
    		"com.Telnezo.songs.safouanee.Audio572925.PlaylistManager"; //$NON-NLS-1$

    /**
     * Default maximum age of a saved Playlist (24 hours).
     */
    private static final long MAX_CACHED_PLAYLIST_AGE_IN_MILLISECS =
            86400000L;

    /**
     * Intent actions.
     */

    /**
     * Stop a load/expand/save task.
     */
    private static final String
            ACTION_CANCEL_PLAYLIST_TASK = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

    // Expand the current playlist
    private static final String
    		ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$

    // Load a playlist
    private static final String
    		ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$

    // Save the current playlist
    private static final String
    		ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$

    /**
     * Broadcast actions.
     */
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    /**
     * Extras: Intent extra keys.
     */

    // Identifies the playlist by filename
    private static final String EXTRA_PLAYLIST_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$

    // Maximum age of saved playlists (milliseconds)
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    // Flags whether a playlist should be saved after it has been expanded
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    // Status enum
    private static final String EXTRA_PLAYLIST_STATUS =
            EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$

    // ID of the playlist
    private static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$

    // String array resource ID of the files
    private static final String EXTRA_PLAYLIST_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$

    // String array resource ID of the titles
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$

    // String array resource ID of the descriptions
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

    // String array resource ID of the track types
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

    // The current status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with the accessors below.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand writes the task state from the main thread while the worker
	 * runs it. Load and save both use this field.
	 */
	private volatile PlaylistFile fileTask;
	
	private volatile PlaylistExpander expandTask;
	
	/**
	 * Set only by a cancel intent in onStartCommand and read by the worker.
	 */
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcaster;

	public Audio572925_PlaylistManager() {
		super("Audio572925_PlaylistManager"); //$NON-NLS-1$
	}
	
	/**
	 * A max age of 0 makes the load accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
        		context, Audio572925_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. For cancelled
	 * or FAILED loads the status is left as it was.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {
        // Create PlaylistFile object.
        this.fileTask = new PlaylistFile();
        if (this.fileTask != null) {
            try {
                // Load the playlist.
                final long startTime = System.currentTimeMillis();
                this.fileTask.load(this, filename);

                // If it wasn't cancelled and didn't fail, check its age.
                if (!this.fileTask.isCancelled()
                        && !(this.fileTask.state
                                == SaveState.FAILED)) {
                    // Get time elapsed.
                    final long ageOfSavedFile =
                            startTime - this.fileTask.timestamp;
                    // A max age of 0 or less accepts any age. A negative age, from a timestamp
                    // later than startTime, is rejected. For example, with 86,400,000 ms allowed,
                    // a file 90,000,000 ms old is STALE.
                    if ((maxAgeMilliSecs <= 0)
                            || ((ageOfSavedFile >= 0)
                                && (ageOfSavedFile <= maxAgeMilliSecs))) {
                        Playlist playlist = new Playlist(this.fileTask, this);
                        // Set status.
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Pass the loaded playlist to the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Set status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Set status.
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
	}

    /**
     * The stored name must match a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException. It returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper activity) {
        PlaylistStatus statusSetting = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(
        		PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) { //$NON-NLS-1$
        	statusSetting = PlaylistStatus.valueOf(
        			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
        }
        return statusSetting;
    }

	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param newCurrentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

    /**
     * Save a Playlist to the filesystem.
     * 
     * @param playlist
     * @param filename
     */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
        // A null or empty filename ends with ERROR_SAVING before any file is touched;
        // broadcastError leaves out a null filename.
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) { //$NON-NLS-1$
        	// Set status.
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	
			// Broadcast an error in saving the playlist.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Reuses fileTask, so onStartCommand and onDestroy can mark a running save as cancelled.
        this.fileTask = new PlaylistFile(playlist);
        if (this.fileTask == null) {
            return;
        }
        try {
            DataOutputStream dos = null;
            // The state becomes SAVING before the file opens, so cancel checks see it during the
            // write.
            this.fileTask.state =
                    SaveState.SAVING;
            try {
                // MODE_PRIVATE replaces any existing file of that name in the app's private
                // storage.
                dos = new DataOutputStream(
                        new BufferedOutputStream(
                                openFileOutput(filename, MODE_PRIVATE)));
                    this.fileTask.write(dos);
                    this.fileTask.state =
                            SaveState.COMPLETED;
            } catch (IOException e) {
                this.fileTask.state =
                        SaveState.FAILED;
                // Rethrown so the outer catch reports ERROR_SAVING after the finally block closes
                // the stream.
                throw e;
            } finally {
                // A failing flush or close also reaches the outer catch and becomes ERROR_SAVING;
                // the stream is closed even when the flush fails.
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            // Set status.
            setStatus(PlaylistStatus.SAVED);
        	
			// Send a broadcast message to any application components.
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio572925_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
			this.broadcaster.sendBroadcast(intent);
			// Returns so the error reporting below runs only after a failure.
			return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    	// Set status.
    	setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast an error in saving the playlist.
        broadcastError(filename, null);
    }

    /**
     * The status is stored before callers broadcast, and commit writes synchronously, so receivers
     * calling getStatus see the new value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name()); //$NON-NLS-1$
                editor.commit();
            }
        }
    }
    
    /**
     * Send a broadcast message informing of an error.
     * 
     * @param playlistFileName
     * @param playlistId
     */
    private void broadcastError(final String playlistFileName,
    		final String playlistId) {
        // The broadcast always carries the status name; the filename and ID are added only when
        // non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio572925_PlaylistManager.EXTRA_PLAYLIST_STATUS,
        		this.status.name());
        if (playlistFileName != null) {
        	intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID,
        			playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * Return whether a playlist is being expanded.
     * 
     * @return <code>true</code> if a playlist is expanding.
     */
    static boolean isExpanding(final ContextWrapper activity) {
        // Reads the stored status rather than the field, so it works from any component with a
        // ContextWrapper.
        return (getStatus(activity) == PlaylistStatus.EXPANDING);
    }

	/**
     * Return whether a playlist is being loaded or expanded.
     * 
     * @return <code>true</code> if a playlist is loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper activity) {
    	PlaylistStatus actionStatus = getStatus(activity);
        return ((actionStatus == PlaylistStatus.LOADING)
                 || (actionStatus == PlaylistStatus.EXPANDING));
    }

	/**
     * Return whether a playlist is being saved or expanded.
     * 
     * @return <code>true</code> if a playlist is saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper activity) {
    	PlaylistStatus actionStatus = getStatus(activity);
        return ((actionStatus == PlaylistStatus.SAVING)
                 || (actionStatus == PlaylistStatus.EXPANDING));
    }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
    @Override
	public void onDestroy() {
    	/*
    	 * Cancel an unfinished load/save task, unless the
    	 * status is saving.
    	 */
		if ((this.status != PlaylistStatus.SAVING)
				&& (this.fileTask != null)
				&& ((this.fileTask.state
				== SaveState.LOADING)
				|| (this.fileTask.state
						== SaveState.SAVING))) {
			this.fileTask.state =
					SaveState.CANCELLED;
		}

		// Cancel the expand task.
		if ((this.expandTask != null)
				&& ((this.expandTask.state
						== PlaylistExpander.ExpandState.PENDING)
					|| (this.expandTask.state
							== PlaylistExpander.ExpandState.RUNNING))) {
			this.expandTask.cancel();
		}
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    // Gets data from the incoming Intent
		if (intent != null) {
	        final String action = intent.getAction();
	
	        // Performs a load.
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	    		// Set status.
	    		setStatus(PlaylistStatus.LOADING);

	    		/*
	    		 * Get the requested location to load the playlist from, if any.
	    		 */
	        	final String playlistLocation =
	        			intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				/*
				 * Get the maximum age of the saved playlist;
				 * 0 or less accepts a saved playlist of any age.
				 */
				final long maxAgeMilliSecs =
						intent.getLongExtra(
								EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
								MAX_CACHED_PLAYLIST_AGE_IN_MILLISECS);

	    		Playlist playlist = null;
	    		// A null or empty location reports ERROR_LOADING and returns before any load
	    		// starts.
	    		if ((playlistLocation == null)
	    				|| "".equals(playlistLocation)) { //$NON-NLS-1$
					/*
					 * No playlist was provided, so report this.
					 */
	    	    	// Set status.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistLocation, null);
					return;
	    		} else {
					playlist = loadPlaylist(playlistLocation, maxAgeMilliSecs);
	    		}

	    		/*
				 * If cancelled, only report the cancellation.
                 */
				if (this.cancelled
                        || ((this.fileTask != null)
						    && this.fileTask.isCancelled())
                        || ((this.expandTask != null)
                            && this.expandTask.isCancelled())) {
					// Set status.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					// Send a broadcast message reporting on the
					// load attempt.
					broadcastError(playlistLocation, null);
					return;
				}

				/*
				 * If playlist was un-loadable, report that with a broadcast.
				 */
				if (playlist == null) {
					// The status extra tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
					// the task failed.
					Intent clientIntent = new Intent();
					clientIntent.setAction(
							BROADCAST_PLAYLIST_NOT_LOADED);
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);

					clientIntent.putExtra(
							EXTRA_PLAYLIST_STATUS,
							this.status.name());
					clientIntent.putExtra(
							EXTRA_PLAYLIST_FILENAME,
							playlistLocation);

					this.broadcaster.sendBroadcast(clientIntent);
					return;
				}
				
				/*
				 * If playlist was loaded, report that with a broadcast.
				 */
				if (playlist != null) {
					Intent clientIntent = new Intent();
					clientIntent.setAction(
							BROADCAST_PLAYLIST_LOADED);
					clientIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					/*
					 * Save current playlist and report it.
					 */
					Audio572925_PlaylistManager.currentPlaylist = playlist;

					clientIntent.putExtra(
							EXTRA_PLAYLIST_FILENAME,
							playlistLocation);
					clientIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							playlist.id);

					this.broadcaster.sendBroadcast(clientIntent);
				}
	        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	    		// Set status.
	    		setStatus(PlaylistStatus.EXPANDING);

	    		Playlist playlist = null;
	    		// A local copy, so a concurrent setCurrentPlaylist cannot change the playlist
	    		// being expanded.
	    		final Playlist currentPlaylist = Audio572925_PlaylistManager.currentPlaylist;
	    		if (currentPlaylist == null) {
	    			// Nothing to expand.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
	    		final String playlistId = currentPlaylist.id;
	    		Resources res = getResources();
		        // Each ID must name a string array; getStringArray throws
		        // Resources.NotFoundException for the default 0 or any unknown ID.
		        final int filesResId = intent.getIntExtra(
		        		EXTRA_PLAYLIST_FILES_RES_ID, 0);
		        final int titlesResId = intent.getIntExtra(
		        		EXTRA_PLAYLIST_TITLES_RES_ID, 0);
		        final int descriptionsResId = intent.getIntExtra(
		        		EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
		        final int trackTypesResId = intent.getIntExtra(
		        		EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
	        	final String playlistFilename = intent.getStringExtra(
	        			EXTRA_PLAYLIST_FILENAME);
	        	/*
	        	 * Test whether to save the playlist after
	        	 * it has been expanded.
	        	 */
	        	final boolean saveAfterExpanding =
	        			(!"".equals(playlistFilename) //$NON-NLS-1$
	        			&& intent.getBooleanExtra(
	        					EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING,
	        					false
	        					));
	    		/*
	    		 * If cancelled, report the cancellation.
	    		 */
				if (this.cancelled) {
					// Set status.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Send a broadcast message reporting on the
					// expand attempt.
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
	        		if (res != null) {
	        			this.expandTask = new PlaylistExpander
	        					(currentPlaylist.id, currentPlaylist.context);

        				if (this.expandTask != null) {
	        				final String[] files = res.getStringArray(
									filesResId
	        						);
	        				final String[] titles = res.getStringArray(
									titlesResId
	        						);
	        				final String[] descriptions = res.getStringArray(
									descriptionsResId
	        						);
	        				final String[] trackTypes = res.getStringArray(
									trackTypesResId
	        						);
	        				/*
	        				 * Copy the other playlist values.
	        				 */
	        				this.expandTask.title = currentPlaylist.title;
	        				this.expandTask.description = currentPlaylist.description;
	        				this.expandTask.author = currentPlaylist.author;
	        				this.expandTask.category = currentPlaylist.category;
	        				/*
	        				 * Expand the playlist.
	        				 */
	        				 playlist = this.expandTask.expand(files,
            						titles,
									descriptions,
									trackTypes
	        				).getPlaylist();
        				}
	        		}
				}
				/*
				 * If cancelled, only report the cancellation.
                 */
				if ((this.expandTask != null)
					    && this.expandTask.isCancelled()) {
					// Set status.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Send a broadcast message reporting on the
					// expand attempt.
					broadcastError(null, playlistId);
					return;
				}

				/*
				 * Report the result of the expansion via a broadcast.
				 */
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Pass the expanded playlist on to the AudioService.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent clientIntent = new Intent();
						clientIntent.setAction(
								BROADCAST_PLAYLIST_EXPANDED);
						clientIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the current one only after the
						// AudioService call above.
						Audio572925_PlaylistManager.currentPlaylist = playlist;

						clientIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						this.broadcaster.sendBroadcast(clientIntent);
					}
					
					/*
					 * Save the playlist if needed.
					 */
					if (saveAfterExpanding) {
						savePlaylist(playlist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Send a broadcast message reporting on the
					// expand attempt.
					broadcastError(null, playlistId);
				}
	        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	    		// Set status.
	    		setStatus(PlaylistStatus.SAVING);

	    		// Saves whatever playlist is current; a null playlist ends with ERROR_SAVING.
	    		final Playlist playlistToSave = Audio572925_PlaylistManager.currentPlaylist;
	    		savePlaylist(
		    			playlistToSave,
		    			intent.getStringExtra(
		    					EXTRA_PLAYLIST_FILENAME
		    			));
	        } else if (ACTION_CANCEL_PLAYLIST_TASK.equals(action)) {
	        	// Cancelling is handled in onStartCommand().
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a task that is
		// already running. super.onStartCommand still queues the cancel intent, and onHandleIntent
		// ignores it.
		if (intent != null) {
	        final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_TASK.equals(action)) {
				this.cancelled = true;
				
				// Cancel the load/save task.
				if (this.fileTask != null) {
					this.fileTask.state =
							SaveState.CANCELLED;
				}
				// Cancel the expand task.
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
	        	stopSelf(); 
			}
		}
		// Handle via the superclass.
		return super.onStartCommand(intent, flags, startId);
	}

}
