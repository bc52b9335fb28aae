/*
 * Keeps one in-memory audio cache map as the current one and runs its downloads, loads and saves
 * through other services started by intent, tracking each through the local broadcasts those
 * services send back. enqueueDownload starts FileDownloader, records the URI in pendingDownloads,
 * raises activeDownloadCount and enters the foreground; the downloader and updater receivers
 * settle each URI, and when the count drains to zero the map is saved if it changed since the last
 * save, and the service leaves the foreground. loadingFile and savingFile stop a second loader or
 * saver starting for the same name, and queuedLoadFile holds a load to run after a save ends. The
 * static cacheRegistry lets code holding only a cache file name reach the map. onCreate must run
 * first, since it sets broadcastManager, which every broadcast helper uses.
 */
package com.Telnezo.songs.safouanee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles the loader, saver, downloader and updater receivers itself, and re-broadcasts their
 * outcomes as AudioCache actions for other components to consume.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
	/**
	 * Receives each status change after the STATUS_CHANGE broadcast has gone out; while null,
	 * status changes are only broadcast.
	 */
	private AudioCacheListener.StatusCallback statusCallback;

	/**
	 * Static, so it is shared by every instance of the service. It is created on first
	 * registration, and the saver intent carries only the file name, which is used to look the map
	 * up here.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	/**
	 * A null or empty name is ignored. A null cache removes the entry, so registering null
	 * unregisters a name.
	 */
	public static void registerCache(String file, AudioCacheMap cache) {
		if ((file != null) && (file.length() > 0)) {
			if (cacheRegistry == null) {
				// ConcurrentHashMap rejects null keys and values, which is why null caches are
				// handled by removal instead of being stored.
				cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(file,cache);
				} else {
					cacheRegistry.remove(file);
				}
			}
		}
	}

	/**
	 * Persists the flag in private preferences named "AudioCacheService" under "notfound_" plus
	 * the name, so "a.cache" becomes "notfound_a.cache". apply writes asynchronously. Only true is
	 * ever written here.
	 */
	private static void markNotFound(Context context,String file) {
		if ((file != null) && (file.length() > 0)) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file,true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag written by markNotFound. It defaults to false, and an empty name gives false
	 * without a lookup.
	 */
	static boolean isNotFound(Context context,String file) {
		if (file.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (sp != null) {
				return sp.getBoolean("notfound_" + file,false);
			}
		}
		return false;
	}

	/**
	 * Both times start at 0, so a new instance is clean until a status change, load or merge
	 * stamps lastChangeTime.
	 */
	private boolean isDirty() {
		return (lastChangeTime > lastSaveTime);
	}
	/**
	 * Stamped by every status change and by each accepted load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Stamped only on a SAVED reply, so a cancelled or failed save leaves the map dirty.
	 */
	private long lastSaveTime;

	/**
	 * Name of the load in progress, or "" when none; reset when the loader reports an outcome for
	 * it.
	 */
	private String loadingFile;
	/**
	 * Name of the save in progress, or "" when none; cleared by any saver outcome for that name.
	 */
	private String savingFile;

	/**
	 * Runs when the active download count drains to zero and on destroy, saving the current map
	 * under currentFile.
	 */
	private void saveIfChanged() {
		if (isDirty()) {
			startSaver(currentFile,cacheMap);
		}
	}

	/**
	 * The cache is registered before the saver starts so the saver can fetch it by name. A second
	 * request for the name already saving is dropped. Because startForegroundService is used,
	 * Android 8 and later expect the started service to enter the foreground promptly.
	 */
	private void startSaver(String file,AudioCacheMap cache) {
		if ((file != null) && (file.length() > 0) && (cache != null) && (!file.equals(savingFile))) {
			Intent intent = new Intent(this,AudioCacheSaver.class);
			registerCache(file,cache);
			intent.putExtra("com.Telnezo.songs.safouanee.extra.FILENAME",file);
			savingFile = file;
			ContextCompat.startForegroundService(this,intent);
		}
	}

	/**
	 * Returns null for an empty name, an unregistered name, or before anything was registered.
	 */
	public static AudioCacheMap getCache(String file) {
		if ((file != null) && (file.length() > 0) && (cacheRegistry != null)) {
			return cacheRegistry.get(file);
		} else {
			return null;
		}
	}

	// Merges a registered cache into the current one, then deletes its file and marks it as gone.
	private boolean mergeAndDelete(String file) {
		// The current file is refused, so the current map is never merged into itself and its file
		// is never deleted.
		if ((file != null) && (file.length() > 0) && (!file.equals(currentFile))) {
			AudioCacheMap cache = getCache(file);
			if (cache != null) {
				// Rewires the loaded map's callbacks so its deletes and status changes report to
				// this service once it becomes current.
				cache.deleteCallback = deleteCallback;
				cache.statusCallback = cacheStatusCallback;
				// mergeFrom is called on the loaded map with the current map, and only when they
				// are distinct objects.
				if ((cache != cacheMap) && (cacheMap != null)) {
					cache.mergeFrom(cacheMap);
				}
				// The loaded map replaces the current map and is registered under currentFile, so
				// the merged entries now live under the current name.
				cacheMap = cache;
				registerCache(currentFile,cacheMap);
				// getFileStreamPath resolves the name inside the app's private files directory.
				File f = getFileStreamPath(file);
				String path = f.getAbsolutePath();
				if (f.exists()) {
					// The delete result is not acted on; the listener is empty.
					AsyncFileDeleter asyncDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener() {
						@Override
						public final void onDeleteFinished(boolean deleted) {
						}
					});
					asyncDeleter.execute(new String[] { path });
				}
				// Recorded so that isNotFound reports the merged file afterwards.
				markNotFound(this,file);
				if ((file != null) && (file.length() > 0) && (cacheRegistry != null)) {
					// Drops the old name's entry; the map stays reachable under currentFile.
					cacheRegistry.remove(file);
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Source URIs whose downloads are still open. The set is reset to null whenever it empties, so
	 * every reader checks for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Built once and reused, so each progress update rebuilds the same foreground notification.
	 */
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

	private android.support.v4.app.NotificationCompat.Builder createNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id "audio_cache" matches the channel created in onCreate for Android 8
			// and later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
			notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private NotificationManager notificationManager;
	/**
	 * Raised once per download started by enqueueDownload and lowered as downloads finish, cancel
	 * or fail. It is clamped at 0, and reaching 0 triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloadCount;

	/**
	 * Keeps the text after the last '/', or after the last '\' only when there is no '/'. For
	 * example "/m/song.mp3" gives "song.mp3", "a/b\c.mp3" gives "b\c.mp3", and null gives "".
	 */
	private static String baseName(String audioPath) {
		if (audioPath == null) {
			return "";
		}
		int i = audioPath.lastIndexOf('/');
		if (i < 0) {
			i = audioPath.lastIndexOf('\\');
		}
		if (i >= 0) {
			audioPath = audioPath.substring(i + 1);
		}
		return audioPath;
	}

	/**
	 * The set is created lazily, and ArraySet ignores a URI that is already present.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Cache file name that the current map belongs to; "" means none is chosen. Downloads carry it
	 * as AUDIO_CACHE_FILENAME.
	 */
	String currentFile = "";

	/**
	 * A load waiting for the running save; a saver outcome starts it, and loadCache clears it once
	 * started.
	 */
	private String queuedLoadFile = "";

	/**
	 * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast carrying
	 * a message that names the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onFileDeleted(String key,String path,boolean deleted) {
			if (deleted) {
				broadcastDeleted(key,path);
			} else {
				broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
			}
		}
	};

	/**
	 * Created at construction so calls work before onCreate; onCreate attaches the status
	 * callback, and onDestroy sets it to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
	LocalBroadcastManager broadcastManager;

	/**
	 * Loader outcomes are acted on only when they match loadingFile or currentFile, so results for
	 * a load that has since been superseded are dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if ("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
				if ((file != null) && (file.length() > 0)) {
					// A merge-and-delete load folds into the current map instead of replacing it,
					// and it does not touch loadingFile.
					if (intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.MERGE_AND_DELETE",false)) {
						if (mergeAndDelete(file)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					} else if (file.equals(currentFile)) {
						// setCurrentCache adopts the map registered under this name and merges the
						// in-memory entries into it. If none is registered, it starts an empty map
						// and asks for a load, which loadCache skips while loadingFile still holds
						// this name.
						setCurrentCache(file,true);
						if (file.equals(queuedLoadFile)) {
							queuedLoadFile = "";
						}
						// The adopted map differs from what was last saved, so it is marked dirty.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						loadingFile = "";
					}
				}
			} else if ("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
				if ((file != null) && (file.equals(loadingFile))) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			} else if ("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
				// A missing merge source only records the not-found flag; no error is broadcast.
				if (intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.MERGE_AND_DELETE",false)) {
					markNotFound(AudioCacheService.this,file);
				} else if ((file != null) && (file.equals(loadingFile))) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
				// Errors from merge loads are silent; only the tracked ordinary load reports an
				// error.
				if (!intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.MERGE_AND_DELETE",false)) {
					if ((file != null) && (file.equals(loadingFile))) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Each outcome for savingFile clears it and then starts any queued load, so a load waits until
	 * the save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if ("com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
				if ((file != null) && (file.equals(savingFile))) {
					// Changes stamped after this moment make the map dirty again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(file);
					savingFile = "";
					if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
				if ((file != null) && (file.equals(savingFile))) {
					broadcastCancelled(file);
					savingFile = "";
					if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
				if ((file != null) && (file.equals(savingFile))) {
					broadcastError();
					savingFile = "";
					if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * A download started for the current file counts as current. Events for other files are still
	 * handled when the current map holds the URI, which covers a URI shared between caches.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.AUDIO_CACHE_FILENAME");
			// The file name stamped by enqueueDownload decides ownership when the event arrives.
			boolean current = (file != null) && (file.equals(currentFile));
			if ("com.Telnezo.songs.safouanee.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					// Events for URIs unknown to the current map and started for another file are
					// ignored here.
					if (current || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.TO_PATH");
						cacheMap.setStatus(fromUri,CacheItem.CacheStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						broadcastDownloading(fromUri,toPath);
					}
				}
			}
			if ("com.Telnezo.songs.safouanee.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (current || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.TO_PATH");
						cacheMap.setDownloaded(fromUri,true);
						cacheMap.setStatus(fromUri,CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY",false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
								}
							}
						}
						// Decided before the URI leaves pendingDownloads, because removing it
						// first would make isPending false and the count would never drop.
						boolean decrement = current || isPending(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri,toPath);
						if (decrement) {
							--activeDownloadCount;
							// Clamped because events for the current file that this instance did
							// not count can arrive. For example, a count of 1 followed by two
							// DOWNLOADED events gives 0 and then -1, which is reset to 0.
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!current) {
						// The download belongs to another cache file: let the updater record it there.
						String toPath = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.TO_PATH");
						// The updater is asked to record the download only when the file name, key
						// and path are all non-empty.
						if ((file != null) && (file.length() > 0) &&
								(fromUri != null) && (fromUri.length() > 0) &&
								(toPath != null) && (toPath.length() > 0)
								) {
							// Copies every original extra, then sets AUDIO_CACHE_FILENAME, KEY and
							// PATH. The updater replies with the broadcasts handled by
							// AudioCacheUpdaterReceiver.
							Intent	serviceIntent = new Intent("com.Telnezo.songs.safouanee.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
									if (intent != null) {
										serviceIntent.putExtras(intent.getExtras());
									}
									serviceIntent.putExtra("com.Telnezo.songs.safouanee.extra.AUDIO_CACHE_FILENAME",file);
									serviceIntent.putExtra("com.Telnezo.songs.safouanee.extra.KEY",fromUri);
									serviceIntent.putExtra("com.Telnezo.songs.safouanee.extra.PATH",toPath);
									ContextCompat.startForegroundService(AudioCacheService.this,serviceIntent);
						}
					}
				}
			} else if ("com.Telnezo.songs.safouanee.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (current || cacheMap.hasItem(fromUri)) {
						// Missing byte counts default to 0.
						long progressBytes = intent.getLongExtra("com.Telnezo.songs.safouanee.extra.PROGRESS_BYTES",0);
						long totalBytes = intent.getLongExtra("com.Telnezo.songs.safouanee.extra.TOTAL_BYTES",0);
						String toPath = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.TO_PATH");
						String fileName = "";
						if (toPath != null) {
							fileName = baseName(toPath);
						}
						Notification notification = createNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes,(int) progressBytes,false)
							.build();
						// Reusing the id given to startForeground updates the foreground
						// notification in place instead of posting a new one.
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
			} else if ("com.Telnezo.songs.safouanee.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (current || cacheMap.hasItem(fromUri)) {
						// The status changes even for URIs that are not pending, but the count
						// drops only for current or pending ones.
						cacheMap.setStatus(fromUri,CacheItem.CacheStatus.CANCELLED);
						if (current || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.Telnezo.songs.safouanee.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (current || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri,CacheItem.CacheStatus.ERROR);
						// A specific message is forwarded with FILE set to the URI; without one,
						// the generic error with an empty FILE is sent.
						String errorMessage = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.Telnezo.songs.safouanee.extra.ERROR_MESSAGE",errorMessage);
							errorIntent.putExtra("com.Telnezo.songs.safouanee.extra.FILE",fromUri);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (current || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloadCount;
							if (activeDownloadCount <= 0) {
								activeDownloadCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles replies to SET_DOWNLOADED requests. A key that the downloader receiver already
	 * settled is no longer pending, so the count is not lowered twice for it.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context,Intent intent) {
			String action = intent.getAction();
			if ("com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.PATH");
					// Autoplay fires whether or not the key is pending.
					if (intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY",false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
								}
							}
					}
					// A non-pending key still announces the download but leaves the counter and
					// pendingDownloads alone.
					if (!isPending(key)) {
						broadcastDownloaded(key,path);
						return;
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key,path);
					--activeDownloadCount;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (!isPending(key)) {
						return;
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloadCount;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (!isPending(key)) {
						return;
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--activeDownloadCount;
					if (activeDownloadCount <= 0) {
						activeDownloadCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// A new ServiceBinder wrapping this service is returned on each bind.
		return new ServiceBinder<>(this);
	}

	final void broadcastDownloading(String fromUri,String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FROM_URI",fromUri);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, as a generic failure.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FILE","");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fromUri,String message) {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.ERROR_MESSAGE",message);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FILE",fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FILENAME",file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FILENAME",file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri,String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FROM_URI",fromUri);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri,String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FROM_URI",fromUri);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.TO_PATH",toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Telnezo.songs.safouanee.extra.FILENAME",file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * With merge false, the adopted map replaces the current one without taking its entries. A
	 * name with no registered map gets a fresh map, registered before the load starts so later
	 * lookups by name find it.
	 */
	final void setCurrentCache(String file, boolean merge) {
		AudioCacheMap cache = getCache(file);
		if (cache == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusCallback = cacheStatusCallback;
			registerCache(file,cacheMap);
			loadCache(file);
		} else {
			cache.deleteCallback = deleteCallback;
			cache.statusCallback = cacheStatusCallback;
			if (merge && (cacheMap != null) && (cache != cacheMap)) {
				cache.mergeFrom(cacheMap);
			}
			cacheMap = cache;
		}
		// currentFile is set last, whichever branch ran.
		currentFile = file;
	}
	final void loadCache(String file) {
		// A second request for the name already loading is dropped. The name is recorded before
		// the loader starts so the guard holds straight away.
		if ((file != null) && (file.length() > 0) && (!file.equals(loadingFile))) {
			Intent intent = new Intent(this,AudioCacheLoader.class);
			intent.putExtra("com.Telnezo.songs.safouanee.extra.FILENAME",file);
			loadingFile = file;
			startService(intent);
			// A queued request for the same name is satisfied by this start.
			if (file.equals(queuedLoadFile)) {
				queuedLoadFile = "";
			}
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFile, for example
	 * when SAVE_CACHE names another file.
	 */
	final void saveCache(String file) {
		startSaver(file,cacheMap);
	}

	/**
	 * Every status change marks the map dirty, broadcasts the status enum's name with the key, and
	 * then reaches statusCallback if one is set.
	 */
	private AudioCacheListener.StatusCallback cacheStatusCallback = new AudioCacheListener.StatusCallback() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Telnezo.songs.safouanee.extra.STATUS",status.name());
			intent.putExtra("com.Telnezo.songs.safouanee.extra.FILE",key);
			broadcastManager.sendBroadcast(intent);
			if (statusCallback != null) {
				statusCallback.onStatusChanged(key,status);
			}
		}
	};

	/**
	 * Never overwrites, never autoplays and passes no autoplay intent.
	 */
	public final boolean download(String fromUri) {
		return enqueueDownload(fromUri,false,false,null);
	}

	/**
	 * A key already pending returns true without being counted twice. Only a call that starts the
	 * downloader raises activeDownloadCount and enters the foreground. An item counts as
	 * already cached only if its file still exists on disk; otherwise it is fetched again. Returns
	 * false when the key is empty or no network is reported.
	 */
	public final boolean enqueueDownload(String fromUri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
		// Checked before the key is validated; isPending returns false for null, so a null key
		// falls through to the false return.
		if (isPending(fromUri)) {
			return true;
		}

		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			// Skipped entirely when overwrite is set.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				if ((new File(toPath)).exists()) {
					cacheMap.setStatus(fromUri,CacheItem.CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.Telnezo.songs.safouanee.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Telnezo.songs.safouanee.extra.FROM_URI",fromUri);
					intent.putExtra("com.Telnezo.songs.safouanee.extra.TO_PATH",toPath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			if (NetworkChecker.isAvailable()) {
				// Setting a status runs cacheStatusCallback, which marks the map dirty.
				cacheMap.setStatus(fromUri,CacheItem.CacheStatus.QUEUED);

				File downloadDirectoryFile = new File(cacheMap.getDirectory());
				// Creates the cache directory and any missing parents.
				downloadDirectoryFile.mkdirs();
				// The filename is stored before TO_PATH is read, so getPath returns the new
				// location.
				String downloadFilename = cacheMap.createFilename(fromUri);
				cacheMap.setFilename(fromUri,downloadFilename);
				Intent	intent = new Intent(this,FileDownloader.class);
						intent.putExtra("com.Telnezo.songs.safouanee.extra.FROM_URI",fromUri);
						intent.putExtra("com.Telnezo.songs.safouanee.extra.TO_PATH",cacheMap.getPath(fromUri));
						intent.putExtra("com.Telnezo.songs.safouanee.extra.ACCEPT_HEADER","audio/*");
						intent.putExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY", autoplay);
						// Stamps the file current at enqueue time; the receiver compares it with
						// currentFile when the events arrive.
						intent.putExtra("com.Telnezo.songs.safouanee.extra.AUDIO_CACHE_FILENAME", currentFile);
						intent.putExtra("com.Telnezo.songs.safouanee.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.Telnezo.songs.safouanee.extra.OVERWRITE", overwrite);
						// The downloader is given text/html as a MIME type it must not accept.
						ArrayList<String>	unacceptableMimeTypes = new ArrayList<String>();
											unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.Telnezo.songs.safouanee.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				Notification notification = createNotificationBuilder().setContentText("").build();
				// The count rises and the foreground starts before the downloader starts, and the
				// URI becomes pending last.
				++activeDownloadCount;
				startForeground(R.id.audio_download_notification,notification);
				startService(intent);
				addPendingDownload(fromUri);
				return true;
			}
		}

		return false;
	}

	/**
	 * Null-safe, both for a null set and for a null key.
	 */
	final boolean isPending(String fromUri) {
		return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
	}

	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		} else {
			return false;
		}
	}

	/**
	 * After onDestroy, an empty item is returned instead of null.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}

	public final String getCachePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		} else {
			return "";
		}
	}

	public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri,status);
		}
	}

	public final void updateProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri,progress);
		}
	}

	/**
	 * Also refuses when no network is reported. True means the request was accepted, not that the
	 * file was deleted: an empty path returns true with nothing changed.
	 */
	public final boolean deleteCache(String fromUri) {
		if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0) || (!NetworkChecker.isAvailable()) || (!cacheMap.isCached(fromUri))) {
			return false;
		}

		// Final so that the asynchronous callback can use it.
		final String path = cacheMap.getPath(fromUri);
		if ((path == null) || (path.length() <= 0)) {
			return true;
		}

		// A file already gone is treated as deleted at once, without any broadcast.
		if (!(new File(path)).exists()) {
			cacheMap.setDownloaded(fromUri,false);
			cacheMap.setStatus(fromUri,CacheItem.CacheStatus.READY);
			return true;
		}

		// The outcome arrives later: on success the item is reset to not downloaded and READY, and
		// on failure an error names the path.
		AsyncFileDeleter asyncDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener() {
			@Override
			public final void onDeleteFinished(boolean deleted) {
				if (deleted) {
					cacheMap.setDownloaded(fromUri,false);
					cacheMap.setStatus(fromUri,CacheItem.CacheStatus.READY);
					broadcastDeleted(fromUri,path);
				} else {
					broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,path));
				}
			}
		});
		asyncDeleter.execute(new String[] { path });
		return true;
	}

	public final void markDownloaded(String fromUri,boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri,downloaded);
		}
	}

	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		} else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first because the receivers and the broadcast helpers all use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on Android 8 and later; this id matches the one used by
		// the builder.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is swapped for a private one before the status callback is
		// attached.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.statusCallback = cacheStatusCallback;

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Telnezo.songs.safouanee.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Telnezo.songs.safouanee.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.Telnezo.songs.safouanee.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver,intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver,intentFilter);
				// Clears any stale save guard so the first save can start.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,intentFilter);
				// Clears any stale load guard so the first load can start.
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.Telnezo.songs.safouanee.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver,intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so that no late reply changes state during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged below, so the final save is not blocked by the guard.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Needs cacheMap still set, which is why the map is released only afterwards.
		saveIfChanged();
		if (cacheMap != null) {
			// Detaches the callbacks so the map, which may stay in cacheRegistry, no longer calls
			// into this service.
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// START and SET_ITEM do nothing beyond starting the service.
		String action = intent.getAction();
		if (action.equals("com.Telnezo.songs.safouanee.AudioCache.action.START")) {
		} else if (action.equals("com.Telnezo.songs.safouanee.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
			// An empty or missing name falls back to currentFile when one is set.
			if ((file == null) || (file.length() == 0)) {
				if (currentFile != null) {
					if (currentFile.length() > 0) {
						file = currentFile;
					}
				}
			}
			// ONLY_IF_CHANGED skips the save while the map is clean; without it, the save always
			// runs.
			if (!intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.ONLY_IF_CHANGED",false) || (isDirty())) {
				saveCache(file);
			}
		} else if (action.equals("com.Telnezo.songs.safouanee.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FILENAME");
			if ((file == null) || (file.length() == 0)) {
				if (currentFile != null) {
					if (currentFile.length() > 0) {
						file = currentFile;
					}
				}
			}
			loadCache(file);
		} else if (action.equals("com.Telnezo.songs.safouanee.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.Telnezo.songs.safouanee.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.OVERWRITE",false);
			boolean autoplay = intent.getBooleanExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY",false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Telnezo.songs.safouanee.extra.AUTOPLAY_INTENT");
			enqueueDownload(fromUri,overwrite,autoplay,autoplayIntent);
		} else if (action.equals("com.Telnezo.songs.safouanee.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.Telnezo.songs.safouanee.extra.FROM_URI");
			deleteCache(fromUri);
		}
		// START_NOT_STICKY means the platform does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind when a client binds again.
		return true;
	}
}
