/*
 * Keeps one active AudioCacheMap of audio items keyed by source URI, plus a static registry of
 * maps by filename, and drives the helper services that load, save, download into and update those
 * maps. Requests come in through onStartCommand actions or bound calls, and each one starts a
 * helper service with an intent. Helpers report back by local broadcast to four inner receivers,
 * which update the shared in-flight state (loadingFilename, savingFilename, pendingDownloads,
 * activeDownloads) and re-announce results as AudioCache broadcasts. Each queued download holds a
 * foreground notification and adds one to activeDownloads. When the count drops back to zero, the
 * service saves if anything changed and leaves the foreground.
 */
package com.priradex;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started and bound. All its fields are plain (non-volatile) fields, read and
 * written by the receivers below, by onStartCommand and by binder calls.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Handles the loader's four results. A MERGE_AND_DELETE result folds a stored file into the
     * current map, then deletes that file. A plain result finishes an ordinary load of the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priradex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
                // A result with no filename is dropped before any state changes, so no LOADED
                // broadcast goes out for it.
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.priradex.extra.MERGE_AND_DELETE", false);
                // Plain loads are matched against currentFilename, not loadingFilename, so a
                // LOADED for a file that is no longer current is ignored.
                boolean filenameMatches = filename.equals(currentFilename);
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A registry lookup happens only when the loaded file differs from the current
                    // one. Example: with currentFilename "a" and a merge load of "b", newCache is
                    // the map registered as "b". If the loaded name were "a", newCache stays null,
                    // merged stays false and nothing is broadcast.
                    AudioCacheMap newCache = !(filename == null || filename.length() <= 0 || filename.equals(currentFilename)) ? getCache(filename) : null;
                    if (newCache != null && filename != null) {
                        newCache.deleteListener = evictionListener;
                        newCache.statusListener = statusListener;
                        // The current map is passed to merge on the loaded map, which then becomes
                        // current. When the two are the same object, or there is no current map,
                        // the merge is skipped.
                        if (newCache != cache && cache != null) {
                            newCache.merge(cache);
                        }
                        cache = newCache;
                        // The combined map is registered under the current name, so "a" in the
                        // example now resolves to it. The loaded file's own entry is removed
                        // further down.
                        putCache(currentFilename, cache);

                        File file = getFileStreamPath(filename);
                        String filePath = file.getAbsolutePath();

                        // Delete the file if it exists
                        if (file.exists()) {
                            // Deletion of the merged file runs through FileDeleter with a callback
                            // that ignores the result, so a failed delete is not reported.
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {

                                }
                            }).execute(new String[] { filePath });
                        }
                        // Flags the merged file in preferences so isNotFound reports it as gone
                        // from now on, even if the delete has not finished yet.
                        markNotFound(AudioCacheService.this, filename);

                        // If there is anything in the cache for the loaded file, free its memory
                        if (filename != null && filename.length() > 0 && cachesByName != null) {
                            // Removing the source name from the registry lets its map be collected
                            // once nothing else refers to it.
                            cachesByName.remove(filename);
                        }

                        // Changes have been made
                        merged = true;

                    }
                    // Only a merge that found a registered map counts as a change and produces a
                    // LOADED broadcast. Otherwise the result is silent.
                    if (merged) {
                        // Broadcast a message that the audio has been loaded
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filenameMatches) {
                    // loadingFilename still equals filename here. So if loadCache finds no
                    // registered map and calls startLoader, that call is skipped instead of
                    // starting a second loader for the same file.
                    loadCache(filename, true);

                    // Clears a queued request for this name, since it has just been satisfied.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Broadcast a message that the audio has been loaded
                    lastChangeTime = System.currentTimeMillis();
                    // LOADED goes out before loadingFilename is cleared. A receiver that reacts by
                    // requesting the same file therefore hits startLoader's same-name guard.
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.priradex.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
                // A cancel counts only for the load this service is waiting on. Stale cancels
                // leave loadingFilename alone.
                boolean filenameMatches = ((filename != null) && (filename.equals(loadingFilename)));
                if (filenameMatches) {
                    // Broadcast a message that the audio load has been cancelled
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.priradex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.priradex.extra.MERGE_AND_DELETE", false);
                boolean filenameMatches = ((filename != null) && (filename.equals(loadingFilename)));
                // A missing merge source is recorded as not found and nothing is broadcast.
                // loadingFilename is not changed in this branch.
                if (mergeAndDelete) {
                    // Record that the merge filename file was not found
                    markNotFound(AudioCacheService.this, filename);
                } else if (filenameMatches) {
                    // Broadcast a message that the audio load has failed
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.priradex.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.priradex.extra.MERGE_AND_DELETE", false);
                boolean filenameMatches = ((filename != null) && (filename.equals(loadingFilename)));
                // Load errors from merge requests are never re-announced. Only an error for the
                // load in flight is broadcast.
                if (!mergeAndDelete && filenameMatches) {
                    // Broadcast a message that the audio load has failed
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results for the one save in flight, matched by savingFilename. All three
     * outcomes clear savingFilename and start any queued load. Only SAVED moves lastSaveTime, so
     * after a cancel or an error hasChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priradex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Setting lastSaveTime to the save's start makes hasChanged() false until a
                    // status change made after that start.
                    lastSaveTime = saveStartTime;

                    // Broadcast a message that the audio data has been saved
                    Intent saveIntent = new Intent();
                    // Re-announces the save under the service's own action and category, with the
                    // saved filename attached.
                    saveIntent.setAction("com.priradex.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory("android.intent.category.DEFAULT");
                    saveIntent.putExtra("com.priradex.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFilename = "";
                    // Finishes an unloadCache call that was deferred because this file was being
                    // saved. Once removed from the registry, the map can no longer be found
                    // through getCache.
                    if (filename.equals(unloadAfterSave)) {
                        unloadAfterSave = null;
                        putCache(filename, null);
                    }

                    // When the queued name is already the one loading, startLoader skips and
                    // leaves pendingFilename set, so the explicit reset after it is needed to
                    // clear the queue.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the next cache
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.priradex.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
                // A cancel or error for any name other than savingFilename is ignored, which
                // leaves the in-flight save's bookkeeping intact.
                boolean filenameMatches = ((filename != null) && (filename.equals(savingFilename)));
                if (filenameMatches) {
                    // Broadcast a message that the audio save has been cancelled
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the next cache
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.priradex.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
                boolean filenameMatches = ((filename != null) && (filename.equals(savingFilename)));
                if (filenameMatches) {
                    // Broadcast a message that the audio save has failed
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Start loading the next cache
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader progress and results. Every branch acts only on a URI that belongs to
     * the current cache, either because the download was started under the current filename or
     * because the current map tracks that URI. A finished download that belongs to another cache
     * file is handed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String loadedCacheFilename = intent.getStringExtra("com.priradex.extra.AUDIO_CACHE_FILENAME");
            // The cache filename was stamped into the download intent when download() queued it.
            // Example: a download queued under "a" that finishes after the service switched to "b"
            // gives loadedCache false.
            boolean loadedCache = (loadedCacheFilename != null) && loadedCacheFilename.equals(currentFilename);
            if ("com.priradex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Broadcast a message that the file has started downloading
                String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
                // A URI that the current map tracks is accepted even when it was queued under
                // another cache name.
                boolean pending = ((from != null) && (from.length() > 0) && (loadedCache || cache.isTracked(from)));
                if (pending) {
                    String path = intent.getStringExtra("com.priradex.extra.TO_PATH");
                    cache.setItemStatus(from, CacheItem.Status.DOWNLOADING);
                    // The pending set deduplicates, so adding a URI that download() already added
                    // changes nothing.
                    addPendingDownload(from);
                    broadcastDownloading(from, path);
                }
            }
            if ("com.priradex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Broadcast a message that the file has been downloaded
                String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
                boolean pending = ((from != null) && (from.length() > 0) && (loadedCache || cache.isTracked(from)));
                if (pending) {
                    String path = intent.getStringExtra("com.priradex.extra.TO_PATH");
                    // Mark the cache item as cached and downloaded
                    cache.setCached(from, true);
                    // The map is updated before anything is broadcast, so listeners that react to
                    // DOWNLOADED already see the item as cached.
                    cache.setItemStatus(from, CacheItem.Status.DOWNLOADED);
                    // If the download started with an autoplay intent, send it. A download handed
                    // on to another cache file below is announced once, by the updater's SAVED.
                    boolean announceHere = loadedCache || (loadedCacheFilename == null) || loadedCacheFilename.isEmpty();
                    // announceHere is false only for a download stamped with a different,
                    // non-empty cache name. In that case both autoplay and the DOWNLOADED
                    // broadcast are left to the updater's SAVED handler.
                    boolean autoplay = intent.getBooleanExtra("com.priradex.extra.AUTOPLAY", false);
                    if (autoplay && announceHere) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.priradex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }
                    // Every download() that queues a file increments activeDownloads.
                    // When the download belongs to another cache, the pending set is the only way
                    // to know whether this service counted it.
                    boolean wasCurrent = loadedCache;
                    // For a download from another cache, the pending set is the only record that
                    // this instance counted it. Without this check, activeDownloads could be
                    // decremented for a download it never incremented.
                    if (!wasCurrent) {
                        wasCurrent = isPending(from);
                    }
                    // The set is dropped to null when it empties, and isPending treats null as
                    // empty. addPendingDownload creates a new set on the next add.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (announceHere) {
                        broadcastDownloaded(from, path);
                    }
                    // When the last counted download ends, the map is saved if it changed and the
                    // foreground notification is removed. Clamping to zero keeps an extra terminal
                    // event from driving the count negative.
                    if (wasCurrent) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // This hand-off runs whether or not the URI passed the pending check above,
                // because the other cache file still needs to record the download.
                if (!loadedCache) {
                    // The file belongs to a different cache, so let AudioCacheUpdater record it as downloaded there.
                    String path = intent.getStringExtra("com.priradex.extra.TO_PATH");
                    // All three values must be present, since the updater intent carries them as
                    // the cache name, KEY and PATH.
                    if ((loadedCacheFilename != null) && !loadedCacheFilename.isEmpty() &&
                            (from != null) && !from.isEmpty() &&
                            (path != null) && !path.isEmpty()) {
                        // All of the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                        // are copied first. The three explicit extras are then set on top of them.
                        Intent updaterIntent = new Intent("com.priradex.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.priradex.extra.AUDIO_CACHE_FILENAME", loadedCacheFilename);
                        updaterIntent.putExtra("com.priradex.extra.KEY", from);
                        updaterIntent.putExtra("com.priradex.extra.PATH", path);
                        // startForegroundService is used because the platform limits background
                        // service starts on newer Android versions. The started service must then
                        // enter the foreground itself.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                    }
                }
            }else if ("com.priradex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the download progress notification
                String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
                // Progress for downloads outside the current cache is not shown.
                boolean pending = ((from != null) && (from.length() > 0) && (loadedCache || cache.isTracked(from)));
                if (pending) {
                    long progressBytes = intent.getLongExtra("com.priradex.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.priradex.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.priradex.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // Takes the text after the last separator, and falls back to a backslash
                        // only when there is no forward slash. Example: "/data/cache/track.mp3"
                        // gives "track.mp3". A path with neither separator is shown whole.
                        int slashIndex = path.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = path.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            filename = path.substring(slashIndex + 1);
                        } else {
                            filename = path;
                        }
                    } else {
                        filename = "";
                    }
                    // The byte counts are narrowed to int for setProgress. Reusing the
                    // notification id of the foreground notification updates that notification in
                    // place.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.priradex.FileDownloader.broadcast.CANCELLED".equals(action)){
                String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
                boolean pending = ((from != null) && (from.length() > 0) && (loadedCache || cache.isTracked(from)));
                if (pending) {
                    // A cancel does the same counting as DOWNLOADED. The only announcement is the
                    // STATUS_CHANGE sent by the status listener.
                    cache.setItemStatus(from, CacheItem.Status.CANCELLED);

                    boolean wasCurrent = loadedCache;
                    if (!wasCurrent) {
                        wasCurrent = isPending(from);
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasCurrent) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.priradex.FileDownloader.broadcast.ERROR".equals(action)){
                String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
                boolean pending = ((from != null) && (from.length() > 0) && (loadedCache || cache.isTracked(from)));
                if (pending) {
                    // The status is set before broadcasting, so ERROR listeners see the item
                    // already marked as failed.
                    cache.setItemStatus(from, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.priradex.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast a message that the audio load has failed
                        Intent errorIntent = new Intent();
                        // When the downloader supplied a message, it is forwarded in the ERROR
                        // extra. This intent carries no FILE extra.
                        errorIntent.setAction("com.priradex.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.priradex.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Broadcast a message that the audio load has failed
                        broadcastError();
                    }

                    // Same counting as in the cancel branch, so each counted download is released
                    // by exactly one terminal event from this receiver or the updater receiver.
                    boolean wasCurrent = loadedCache;
                    if (!wasCurrent) {
                        wasCurrent = isPending(from);
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasCurrent) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater hand-off made for downloads that belong to another
     * cache file. SAVED fires autoplay and DOWNLOADED in every case, and also releases the
     * download count when the key is still pending. CANCELLED and ERROR only release the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.priradex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Broadcast a message that an indirectly-set downloaded file status for another cache has been saved
                String key = intent.getStringExtra("com.priradex.extra.KEY");
                // Results without a key are ignored, since the key is what identifies the
                // download.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.priradex.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.priradex.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.priradex.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Ignore
                            }
                        }
                    }
                    // If DOWNLOADED already removed the key from the pending set and decremented
                    // the count, isPending is false here. That path only broadcasts, so the
                    // download is not counted twice.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.priradex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key = intent.getStringExtra("com.priradex.extra.KEY");
                // A cancelled or failed update still ends the download for counting purposes, but
                // nothing is broadcast for it.
                boolean pending = ((key != null) && (key.length() > 0) && isPending(key));
                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.priradex.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key = intent.getStringExtra("com.priradex.extra.KEY");
                boolean pending = ((key != null) && (key.length() > 0) && isPending(key));
                if (pending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static, so every service instance and other classes share the registry through getCache and
     * putCache. It stays null until the first putCache with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cachesByName = null;

    /**
     * The first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null map removes the name, because ConcurrentHashMap cannot hold null values. A null or
     * empty name is ignored, and the registry is then not created either.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (cache != null) {
                    cachesByName.put(filename, cache);
                } else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, and before anything has
     * been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cachesByName != null) {
                cache = cachesByName.get(filename);
            }
        }
        return cache;
    }

    /**
     * The filename must be non-null, because length() is called on it directly. An empty name
     * always gives false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            String key = "notfound_" + filename;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Sets the same "notfound_" key that isNotFound reads. apply() writes the preference
     * asynchronously, while the in-memory value is visible at once. Nothing in this class clears
     * the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            String key = "notfound_" + filename;
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Set in onCreate. Every inbound and outbound broadcast goes through it, so they stay inside
     * this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Number of queued downloads holding the foreground notification. It is incremented only by
     * startForegroundNotification and decremented by terminal download events, and it never goes
     * below zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the save in flight, or "" when idle. It stops startSaver from starting a second save
     * of the same name, and it picks out which saver results count.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "" when idle. It plays the same guarding role for startLoader
     * and for loader results.
     */
    private String loadingFilename;

    /**
     * Wall-clock milliseconds of the latest item status change or completed load, compared with
     * lastSaveTime by hasChanged.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts, and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Registry name of the active map. It stays "" until loadCache runs, is used as the default
     * name by SAVE_CACHE and LOAD_CACHE, and is stamped into every download intent.
     */
    String currentFilename = "";

    /**
     * A load name waiting for the current save to finish. It is started by the saver receiver and
     * cleared once it loads or starts.
     */
    private String pendingFilename = "";
    /**
     * URIs of downloads this instance has counted or seen start. It is null whenever empty.
     */
    private Set<String> pendingDownloads;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;


    /**
     * Attached to each map this service makes current. It turns deletions done by the map into
     * DELETED broadcasts, or into ERROR broadcasts that carry a formatted message.
     */
    private AudioCacheMap.DeleteListener evictionListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so evictionListener is already set here.
     * statusListener is declared further down and is attached in onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);


    /**
     * Each call counts one more download. Calling startForeground again with the same id just
     * replaces the notification shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder is returned on each bind, wrapping this instance so clients can call its
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for Android Oreo and higher
            String name = getString(R.string.audio_manager_notification_channel);
            // The channel id must match the one used in getNotificationBuilder. Low importance,
            // hidden on the lock screen, with no badge, lights or vibration, keeps download
            // progress unobtrusive.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // If a cache already exists, preserve it, in case it has been loaded.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // The map built at construction is normally still in place here. It is replaced only
            // when it is null or the shared EMPTY map.
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }

        // Attach the status listener to the cache
        cache.statusListener = statusListener;

        // Each receiver is registered once. Every filter requires the DEFAULT category, which all
        // the helper broadcasts handled here are expected to carry.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priradex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.priradex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.priradex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.priradex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.priradex.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priradex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.priradex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.priradex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The in-flight names are reset on registration, so a new instance never waits on
                // a save or load started by an earlier one.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priradex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.priradex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.priradex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.priradex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.priradex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.priradex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.priradex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results that arrive during or after teardown no
        // longer reach this instance. That includes the result of the save started below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged keeps startSaver's same-name guard from
            // blocking the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save must be started while cache is still set, because startSaver registers this map
        // for the saver. The registry keeps the map after the field is cleared.
        saveIfChanged();
        if (cache != null) {
            // The listeners are detached because the map can outlive the service in the static
            // registry and must not call back into a destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START and SET_ITEM do nothing beyond keeping the
        // service started. START_NOT_STICKY means the system does not recreate the service with a
        // null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.priradex.AudioCache.action.START")) {
        } else if (action.equals("com.priradex.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename. If both are empty,
            // saveCache reaches startSaver, which ignores the empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.priradex.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped while no status change has happened
            // since the last completed save.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.priradex.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.priradex.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Only starts a loader. Making the loaded map current happens later, in the LOADED
            // handler.
            startLoader(filename);
        } else if (action.equals("com.priradex.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.priradex.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.priradex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.priradex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.priradex.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here. Bound callers of download() get it instead.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.priradex.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.priradex.extra.FROM_URI");
            deleteItem(from);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds, instead of onBind.
        return true;
    }

    /**
     * Attached to each current map. Every status change marks the cache as changed for the next
     * save, is broadcast as STATUS_CHANGE, and is forwarded to listener when one is set.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    private CacheController.StatusListener listener;

    /**
     * Example: a save starts at 1000 ms, an item changes at 1500 ms, then SAVED sets lastSaveTime
     * to 1000. Because 1500 > 1000, the cache still counts as changed, so the later change is not
     * lost.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // The current map is always saved under currentFilename. While that name is "", startSaver
        // does nothing.
        if (hasChanged()) {
            // lastSaveTime is set only when the SAVED broadcast arrives.
            startSaver(currentFilename, cache);
        }
    }

    final void saveCache(String filename) {
        // Unlike saveIfChanged, this saves whatever the current map holds under the given name.
        // startSaver then registers that map under that name.
        startSaver(filename, cache);
    }

    /**
     * Drops the named map from the registry. A map being saved stays there until SAVED, since
     * AudioCacheSaver reads it through getCache.
     */
    final void unloadCache(String filename) {
        // filename must be non-null, since equals is called on it.
        if (filename.equals(savingFilename)) {
            unloadAfterSave = filename;
        } else {
            putCache(filename, null);
        }
    }

    /**
     * Name whose registry entry the saver receiver removes after that file's SAVED. loadCache
     * clears it when the file is made current again.
     */
    private String unloadAfterSave;

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Nothing starts for an empty name, a null map, or a name already being saved.
        if (filename != null && filename.length() > 0 && (cacheMap != null) && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered before the saver starts, so the saver can find it by name
            // through getCache.
            putCache(filename, cacheMap);
            intent.putExtra("com.priradex.extra.FILENAME", filename);
            savingFilename = filename;
            // saveStartTime is taken before the saver runs. A change made during the save is then
            // later than the lastSaveTime that SAVED sets, so it still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadCache(String filename, boolean mergeCurrent) {
        // filename must be non-null. Cancelling a pending unload keeps a save that is still
        // running from removing the map that is about to become current.
        if (filename.equals(unloadAfterSave)) {
            // In use again: its save must not unload it
            unloadAfterSave = null;
        }
        AudioCacheMap chosenCache = getCache(filename);
        // With no registered map, a new empty map becomes current at once and the loader is
        // started to fill it. The previous map is not merged in this case, whatever mergeCurrent
        // says.
        if (chosenCache == null) {
            // Create a new cache and load its contents from file
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoader(filename);
        } else {
            // A map taken from the registry may have had its listeners cleared by an earlier
            // onDestroy, so both are attached again.
            chosenCache.deleteListener = evictionListener;
            chosenCache.statusListener = statusListener;
            if (mergeCurrent) {
                if (cache != null && chosenCache != cache) {
                    chosenCache.merge(cache);
                }
            }
            cache = chosenCache;
        }
        // currentFilename changes in both branches, so downloads queued after this point are
        // stamped with the new name.
        currentFilename = filename;
    }

    final void startLoader(String filename) {
        // Only one load is tracked at a time. A request for the name already loading is dropped,
        // and a request for another name replaces loadingFilename.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.priradex.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A queued request for this name is cleared here because it is now in flight.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Content text and progress set for one
        // notification stay on the builder until they are set again.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            // ArraySet keeps the usually small set of pending URIs compact, and adding an existing
            // URI has no effect.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true for a URI already in flight, a cached item whose file still exists, or a
        // newly queued download. It returns false for a null or empty URI, when there is no map,
        // or when the network is unavailable.
        boolean pending = isPending(from);
        if (pending) {
            return true;
        }
        if (cache != null && from != null && from.length() > 0) {
            // overwrite only decides whether this cached shortcut applies. A cached entry whose
            // file has gone missing falls through to a fresh download.
            if (!overwrite && cache.isCached(from)) {
                String path = cache.getItemPath(from);
                if ((new File(path)).exists()) {
                    // Setting READY goes through the status listener, so the cache counts as
                    // changed and STATUS_CHANGE is sent before ALREADY_IN_CACHE.
                    cache.setItemStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    // A cached track plays at once when the request asks for it
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // Ignore
                        }
                    }
                    return true;
                }
            }
            if (NetworkUtils.isNetworkAvailable()) {
                // Only a queued download holds the foreground notification and a count.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count and the foreground notification come before the downloader starts, so
                // a fast terminal event always finds a count to release.
                startForegroundNotification(notification);

                cache.setItemStatus(from, CacheItem.Status.QUEUED);

                File cacheFolder = new File(cache.getFolderPath());
                cacheFolder.mkdirs();
                // A new item path is created and stored in the map, and the intent reads the path
                // back from the map.
                String path = cache.createItemPath(from);
                cache.setItemPath(from, path);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.priradex.extra.FROM_URI", from);
                intent.putExtra("com.priradex.extra.TO_PATH", cache.getItemPath(from));
                intent.putExtra("com.priradex.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.priradex.extra.AUTOPLAY", autoplay);
                // The downloader receiver compares this name with currentFilename to decide
                // whether the finished download still belongs to the current cache.
                intent.putExtra("com.priradex.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.priradex.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.priradex.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The caller's overwrite flag was already used by the cached check above, and the
                // downloader is always sent false.
                intent.putExtra("com.priradex.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable for the downloader.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.priradex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is added to the pending set after startService, and the DOWNLOADING
                // handler adds it again harmlessly.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    public final String getCurrentCacheName() {
        String result = "";
        if (cache != null) {
            // Returns the current map's folder path rather than currentFilename, or "" when there
            // is no map.
            result = cache.getFolderPath();
        }
        return result;
    }

    ////
    //  Broadcast methods
    ////

    //  Internal broadcast method
    final void broadcastLoaded(String filename) {
        // Broadcast a message that the audio data has been loaded
        Intent intent = new Intent();
        // All outbound broadcasts use LocalBroadcastManager with the DEFAULT category, so only
        // receivers in this process whose filters include that category get them.
        intent.setAction("com.priradex.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //  Internal broadcast method
    final void broadcastCancelled(String filename) {
        // Broadcast a message that the audio load has been cancelled
        Intent intent = new Intent();
        // Used for both cancelled loads and cancelled saves. The filename is the only clue to
        // which one it was.
        intent.setAction("com.priradex.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    //  Internal broadcast method
    final void broadcastDownloaded(String from, String path) {
        // Broadcast a message that the file has been downloaded
        Intent intent = new Intent();
        // Sent directly for downloads of the current cache, and from the updater receiver for
        // downloads recorded in another cache file.
        intent.setAction("com.priradex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.FROM_URI", from);
        intent.putExtra("com.priradex.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //  Internal broadcast method
    private void broadcastAlreadyInCache(String from, String path) {
        // Broadcast a message that the file is already in the cache
        Intent intent = new Intent();
        // Sent when download() finds the file already present, in place of any download events.
        intent.setAction("com.priradex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.FROM_URI", from);
        intent.putExtra("com.priradex.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only from the DOWNLOADING handler, after the item is marked DOWNLOADING and added to
     * the pending set.
     */
    final void broadcastDownloading(String from, String path) {
        // Broadcast a message that the file has started downloading
        Intent intent = new Intent();
        intent.setAction("com.priradex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.FROM_URI", from);
        intent.putExtra("com.priradex.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //  Internal broadcast method
    final void broadcastDeleted(String from, String path) {
        // Broadcast a message that the file has been deleted
        Intent intent = new Intent();
        // Shared by the map's eviction listener and deleteItem's deletion callback.
        intent.setAction("com.priradex.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.FROM_URI", from);
        intent.putExtra("com.priradex.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    //  Internal broadcast method
    final void broadcastStatusChange(String from, CacheItem.Status status) {
        // Broadcast a message that the file download status for an item has changed
        Intent intent = new Intent();
        // The status is sent by its enum name, and the URI goes in the FILE extra rather than
        // FROM_URI.
        intent.setAction("com.priradex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.STATUS", status.name());
        intent.putExtra("com.priradex.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    //  Internal broadcast method
    final void broadcastError() {
        // Broadcast a message that there has been an error
        Intent intent = new Intent();
        // Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE extra and no
        // ERROR_MESSAGE, so receivers need to allow for a missing message.
        intent.setAction("com.priradex.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    //  Internal broadcast method
    final void broadcastErrorMessage(String from, String message) {
        // Broadcast a message that there has been an error
        Intent intent = new Intent();
        // Sends the error text together with the item URI in FILE.
        intent.setAction("com.priradex.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.priradex.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.priradex.extra.FILE", from);
        broadcastManager.sendBroadcast(intent);
    }

    ////
    //  Cache methods
    ////

    final boolean isPending(String from) {
        // Null-safe: a null set or a null URI gives false.
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * A plain cache fill, with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String from) {
        // Download an audio file to the cache.
        return download(from, false, false, null);
    }

    public final boolean deleteItem(String from) {
        boolean queued = false;
        // Besides a cached item, the map and a non-empty URI, deletion also requires the network
        // to be available.
        if (cache != null && from != null && from.length() > 0 && NetworkUtils.isNetworkAvailable()) {
            // Returns true whenever the item is marked cached, even if its path is empty and
            // nothing is changed.
            if (cache.isCached(from)) {
                String path = cache.getItemPath(from);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        // The map that holds the item, even if the service switches caches first
                        final AudioCacheMap itemCache = cache;
                        // Deletion runs through FileDeleter. Map state and the DELETED broadcast
                        // are updated only in the callback, after the file is actually gone.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {
                                    itemCache.setCached(from, false);
                                    itemCache.setItemStatus(from, CacheItem.Status.READY);
                                    broadcastDeleted(from, path);
                                } else {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[] { path });
                    } else {
                        // If the file is already missing, the item is updated at once and no
                        // DELETED broadcast is sent.
                        cache.setCached(from, false);
                        cache.setItemStatus(from, CacheItem.Status.READY);
                    }
                }
                queued = true;
            }
        }
        return queued;
    }

    /**
     * This and the setters below write only to the current map, and do nothing once onDestroy has
     * cleared it.
     */
    public final void setItem(String from, boolean isCached) {
        if (cache != null) {
            cache.setCached(from, isCached);
        }
    }

    public final void setItemSize(String item, int size) {
        if (cache != null) {
            cache.setItemSize(item, size);
        }
    }

    public final void setItemSizeAndStatus(String from, int itemSize, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(from, itemSize, status);
        }
    }

    public final void setItemReady(String from, boolean ready) {
        if (cache != null) {
            cache.setItemReady(from, ready);
        }
    }

    public final void setItemStatus(String from, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(from, status);
        }
    }

    /**
     * Returns CacheItem.empty() when there is no current map. Otherwise whatever the map returns
     * for the URI.
     */
    public final CacheItem getItem(String from) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(from);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * These lookups return false, or "" for strings, when there is no current map, so callers need
     * no null checks.
     */
    public final boolean isItemTracked(String from) {
        boolean result = false;

        if (cache != null) {
            result = cache.isTracked(from);
        }
        return result;
    }

    public final boolean isCached(String from) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(from);
        }
        return result;
    }

    /**
     * Returns the stored path for the item, which download() sets when it queues a download.
     */
    public final String getItemPath(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getItemPath(from);
        }
        return result;
    }

    public final String getItemFilename(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getItemFilename(from);
        }
        return result;
    }
}
