/*
 * An IntentService that downloads one requested URI at a time to a file path and reports each
 * stage through LocalBroadcastManager. Each broadcast carries the request's extras plus the source
 * URI. onHandleIntent runs on the worker thread: it reads the request extras and calls
 * downloadFile, which holds a Wi-Fi lock while FileFetcher.fetch does the transfer through a
 * DownloadCallback. That callback broadcasts progress and returns the cancel flag. Cancels arrive
 * on the main thread in onStartCommand, which sets the volatile flags that the worker and the
 * callback read. onDestroy sets the same flags.
 */
package com.Telnezo.songs.safouanee;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * sourceUri and timestamp describe the current request. They are written by the worker and
     * read by onStartCommand to decide whether a cancel matches.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent checks it after downloadFile
     * returns, to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * The callback of the download now in progress, replaced for each download so that a cancel
     * can reach the running fetch.
     */
    volatile DownloadCallback callback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept. It returns null for a
     * null URI or path, and also after an IOException, once an ERROR has been broadcast. It throws
     * IllegalArgumentException when toPath is a directory and no file name can be derived.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file is returned untouched, with no DOWNLOADING
        // broadcast, and the caller then reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock lock = null;
		try {
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			if (lock != null) {
				// Without reference counting, the single release in finally frees the lock however
				// it was acquired. A failing acquire is only logged, and the download goes on
				// without the lock.
				lock.setReferenceCounted(false);
				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toPathReal = toFile.getAbsolutePath();
			Intent intent = new Intent();
	        intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        if (requestIntent != null) {
		        intent.putExtras(requestIntent.getExtras());
	        }
	        intent.putExtra(EXTRA_FROM_URI, fromUri);
	        intent.putExtra(EXTRA_TO_PATH, toPathReal);
	        broadcastManager.sendBroadcast(intent);

	        // The callback gets its own copy of the request intent, so the extras it broadcasts
	        // with stay fixed for this download.
	        callback = new DownloadCallback(fromUri, new Intent(requestIntent));
            // FileFetcher reports the total size through setTotalBytes and progress through
            // onProgress, and onProgress returning true tells it to stop.
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback);
        } catch (IOException e) {
        	e.printStackTrace();
        	broadcastError(fromUri, e.getMessage(), requestIntent);
        	toFile = null;
        } finally {
        	// The lock is released on both the success path and the IOException path.
        	if (lock != null && lock.isHeld()) {
            	lock.release();
        	}
        }

        return toFile;
    }

    private final class DownloadCallback implements FileFetcher.ProgressCallback {
    	private String fromUri;
    	private long totalBytes;
    	private Intent requestIntent;
    	// Set on the main thread by a cancel while the fetch loop reads it on the worker thread.
    	volatile boolean cancelled;

    	DownloadCallback(String fromUri, Intent requestIntent) {
    		this.fromUri = fromUri;
    		this.requestIntent = requestIntent;
    	}

		@Override
		public final int getBufferSize() {
			// Reads ahead the larger of 5% of the total and 2 MiB. A 100,000,000-byte file gives
			// 5,000,000, a 10 MB file gives 2,097,152, and so does an unknown total of 0.
			return Math.max((int) (totalBytes * .05), 1024 * 1024 * 2);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// No progress broadcast goes out once cancelled, and the returned true asks the
			// fetcher to stop.
			if (!cancelled) {
	        	FileDownloader.this.broadcastDownloadProgressed(fromUri, progressBytes, totalBytes, requestIntent);
			}

			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
    };

    private void broadcastError(String fromUri, String error, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
	        intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadProgressed(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
	        intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
	        intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(FileDownloader.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
	        intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The overwrite extra defaults to true, and a timestamp of 0 means none was given.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A cancel was already handled in onStartCommand; it is no download request.
    	if (ACTION_CANCEL.equals(intent.getAction())) {
    		return;
    	}
    	sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
    	timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    	String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    	String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    	ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    	boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    	// A missing URI or target path is reported as an ERROR, and nothing is downloaded.
    	if (sourceUri == null || toPath == null) {
    		broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
    	} else {
			File toFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// cancelled is tested first, so a cancelled fetch reports CANCELLED even if a file
			// came back. A null result without a cancel means downloadFile already broadcast the
			// error.
			if (cancelled) {
			    broadcastCancelled(sourceUri, intent);
			} else if (toFile != null) {
			    broadcastDownloaded(sourceUri, toFile.getAbsolutePath(), intent);
			}
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                	// Cancel if no source URI is given, or if it matches ours and the request's timestamp (when both are set) is not older than ours
                	String sourceUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                	long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                	boolean validTimestamp;
                	if (timestamp == 0 || this.timestamp == 0) {
                		validTimestamp = true;
                	} else {
                		// A request timestamp of 1000 against a running one of 1200 is older, so
                		// it does not cancel, while 1200 or later does. An empty source URI never
                		// matches.
                		validTimestamp = (timestamp >= this.timestamp);
                	}

                	if (sourceUri == null || (sourceUri.length() > 0 && sourceUri.equals(this.sourceUri) && validTimestamp)) {
                		cancelled = true;
                		if (callback != null) {
                			callback.cancelled = true;
                		}

	                	// The broadcast names the running download's URI, not the one in the
	                	// cancel request.
	                	broadcastCancelled(this.sourceUri, intent);
                		stopSelf();
                	}
                }
            }
        }

        // Every intent, cancel ones included, is passed to IntentService, which queues it; the
        // worker skips cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager exists before any intent is handled, since every broadcast method
		// uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags a running fetch so that its next onProgress call returns true and stops it.
		cancelled = true;
		if (callback != null) {
			callback.cancelled = true;
		}

		super.onDestroy();
	}

    /**
     * Sent as an intent action to stop the running download. Its FROM_URI and TIMESTAMP extras
     * pick which download, as matched in onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.Telnezo.songs.safouanee.FileDownloader.action.CANCEL";

    /**
     * Local broadcast actions for the stages of a download.
     */
    public static final String BROADCAST_PROGRESS = "com.Telnezo.songs.safouanee.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.Telnezo.songs.safouanee.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.Telnezo.songs.safouanee.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.Telnezo.songs.safouanee.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.Telnezo.songs.safouanee.FileDownloader.broadcast.CANCELLED";

    /**
     * Extra keys, used both in requests and in the broadcasts that echo them.
     */
    public static final String EXTRA_FROM_URI = "com.Telnezo.songs.safouanee.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.Telnezo.songs.safouanee.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.Telnezo.songs.safouanee.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Telnezo.songs.safouanee.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.Telnezo.songs.safouanee.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.Telnezo.songs.safouanee.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.Telnezo.songs.safouanee.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.Telnezo.songs.safouanee.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.Telnezo.songs.safouanee.extra.TIMESTAMP";

}
