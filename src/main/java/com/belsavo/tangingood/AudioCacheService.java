/*
 * Keeps an in-memory map of cached audio files for one selected cache file and drives the
 * background services that download files and load, save or update cache maps. Every result comes
 * back as a local broadcast to one of four inner receivers, which update item statuses and
 * re-announce the outcome as AudioCache broadcasts. A static registry shares maps with other code
 * by cache filename, and startSaving and switchToFile both depend on it. The fields
 * currentFilename, savingFilename and loadingFilename decide which replies are accepted. A
 * pending-URI set and an active-download counter keep the service in the foreground while
 * downloads run. When the counter drops to zero, the service saves any changes and leaves the
 * foreground.
 */
package com.belsavo.tangingood;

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
 * Can be started with action intents (see onStartCommand) or bound through onBind. In both cases
 * the work runs against the map in cacheMap, which switchToFile and the loader receiver can
 * replace at any time.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Static, so it outlives any one service instance and is shared by all of them. It is null
     * until the first putCacheMap, and getCacheMap treats that the same as a missing entry. The
     * key is the cache filename: startSaving registers a map here before launching the saver, and
     * switchToFile and the loader receiver read loaded maps back from here.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;     // cache maps by cache filename

    /**
     * Size argument passed to every AudioCacheMap this service creates, whether in a field
     * initializer, onCreate or switchToFile.
     */
    static int getDefaultCacheSize() {
        final int DEFAULT_CACHE_SIZE    = 1024;
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call adds one to activeDownloadCount before entering the foreground. All calls reuse
     * the same notification id, so a second download replaces the single notification instead of
     * adding one. The receivers subtract one on each terminal DOWNLOADED, CANCELLED or ERROR reply
     * they track, and they leave the foreground only when the count reaches zero.
     */
    private void startForegroundWith(Notification n) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * A null or empty filename is silently ignored. A null map removes the entry, so
     * putCacheMap("a", null) drops the map for "a". A non-null map replaces whatever was
     * registered under that name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMapRegistry == null) {
            cacheMapRegistry = new ConcurrentHashMap<>();
        }
        if (cacheMapRegistry != null) {
            if (cacheMap != null)
                cacheMapRegistry.put(filename, cacheMap);
            else
                cacheMapRegistry.remove(filename);
        }
    }

    /**
     * Returns null when the filename is empty, when nothing has been registered yet or when the
     * name has no entry. switchToFile reads null as "not in memory" and starts a load.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap   map     = null;
        if (filename != null && filename.length() > 0 && cacheMapRegistry != null)
            map = cacheMapRegistry.get(filename);
        return map;
    }

    /**
     * filename must be non-null, because length() is called on it before any check. For filename
     * "b" this reads the boolean at key "notfound_b" in the private preferences and defaults to
     * false, so a file that was never marked, or an empty name, reports found.
     */
    static boolean isNotFound(Context context, String filename) {

        final String PREFS_NAME             = "AudioCacheService";  // SharedPreferences name

        boolean     notfound                = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                final String KEY_PREFIX = "notfound_";
                notfound = prefs.getBoolean(KEY_PREFIX + filename, false);
            }
        }

        return notfound;

    }

    /**
     * Sets the flag that isNotFound reads. apply() writes asynchronously, but the in-memory
     * preferences see the new value at once. Nothing shown here ever clears the flag. It is set
     * after a merge-and-delete load, and on FILE_NOT_FOUND for such a load.
     */
    private static void markNotFound(Context context, String filename) {

        final String PREFS_NAME             = "AudioCacheService";  // SharedPreferences name

        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String KEY_PREFIX = "notfound_";
                    editor.putBoolean(KEY_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Saves cacheMap under currentFilename only when hasUnsavedChanges reports a change.
     * startSaving can still skip the request if a save of the same file is already marked in
     * progress.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Both times start at 0, so a new service reports nothing unsaved until statusBroadcaster or a
     * load stamps lastChangeTime. For example, a change at 1000 and a save reply at 1500 give
     * false, and a later change at 2000 gives true again.
     */
    private boolean hasUnsavedChanges() {
                                                    // changed since the last completed save
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Attached to every map this service creates or adopts. When the map evicts an item it reports
     * whether the file at toPath was deleted: success becomes a DELETED broadcast, and failure
     * becomes an ERROR carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onEvict(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Java runs field initializers in the order they are written, so evictionListener (declared
     * above) is already set when this map is built. Declaring this field first would hand the map
     * a null listener. The status listener is attached later, in onCreate.
     */
    AudioCacheMap                   cacheMap                = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
    /**
     * Created on first use by getNotificationBuilder and then reused for every notification
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager     notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaving uses it to
     * skip a duplicate save of the same file, and AudioCacheSaverReceiver accepts only replies
     * that carry this name.
     */
    private String                  savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded, or "" when none is. loadCache uses it to skip a repeat
     * load of the same file, and the loader receiver uses it to match CANCELLED, FILE_NOT_FOUND
     * and ERROR replies.
     */
    private String                  loadingFilename;
    /**
     * Cache file that cacheMap belongs to; it stays "" until switchToFile runs. download() tags
     * every request with it, and replies are compared with it to decide whether they belong to the
     * current map.
     */
    String                          currentFilename         = "";
    private String                  queuedLoadFilename      = "";
    /**
     * Assigned in onCreate. Every broadcast method uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager           localBroadcaster;

    private StatusListener          externalCallback;       // external StatusListener to notify

    /**
     * Sent after a cached file is removed, either by eviction or by delete(). It carries the
     * source URI and the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
                                                    // Prepare an intent for broadcasting a DELETED event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belsavo.tangingood.extra.FROM_URI", fromUri);
        intent.putExtra("com.belsavo.tangingood.extra.TO_PATH", toPath);
                                                    // Broadcast the event
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by both the downloader receiver and the updater receiver, so listeners can get it for a
     * URI whose file was recorded against a cache file other than the current one.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
                                                    // Prepare an intent for broadcasting a DOWNLOADED event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belsavo.tangingood.extra.FROM_URI", fromUri);
        intent.putExtra("com.belsavo.tangingood.extra.TO_PATH", toPath);
                                                    // Broadcast the event
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries only the cache filename and serves both cancelled saves and cancelled loads, so the
     * intent alone does not say which operation stopped.
     */
    final void broadcastCancelled(String filename) {
                                                    // Prepare an intent for broadcasting a CANCELLED event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belsavo.tangingood.extra.FILENAME", filename);
                                                    // Broadcast the event
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError and the downloader error path. Only this form
     * and the downloader form carry ERROR_MESSAGE, and they put the URI in FILE.
     */
    final void broadcastErrorFor(String fromUri, String errMsg) {
                                                    // Prepare an intent for broadcasting an ERROR event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    // Send the error message
        intent.putExtra("com.belsavo.tangingood.extra.ERROR_MESSAGE", errMsg);
                                                    // ...and the item it refers to
        intent.putExtra("com.belsavo.tangingood.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The bare form of ERROR: FILE is an empty string and there is no message. Load and save
     * failures use it, and so do download errors that arrive without text.
     */
    final void broadcastError() {
                                                    // Prepare an intent for broadcasting a generic ERROR event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belsavo.tangingood.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sent by download() instead of starting a transfer when the map already has the item and its
     * file still exists on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
                                                    // Prepare an intent for broadcasting an ALREADY_IN_CACHE event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belsavo.tangingood.extra.FROM_URI", fromUri);
        intent.putExtra("com.belsavo.tangingood.extra.TO_PATH", toPath);
                                                    // Broadcast the event
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Carries the loaded cache filename. It is sent both after an ordinary load and after a
     * merge-and-delete load, when the filename is the merged one and not the current one.
     */
    final void broadcastLoaded(String filename) {
                                                    // Prepare an intent for broadcasting a LOADED event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belsavo.tangingood.extra.FILENAME", filename);
                                                    // Broadcast the event
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Installed as statusListener on each map the service adopts. Every status change stamps
     * lastChangeTime, which is what makes hasUnsavedChanges true, and is re-broadcast with the
     * enum name as text, for example "READY".
     */
    private final StatusListener        statusBroadcaster   = new StatusListener() {
        @Override
        public final void onChange(String fromUri, CacheItem.CacheStatus status) {
                                                    // Note time of change
            lastChangeTime = System.currentTimeMillis();

                                                    // Prepare an intent for broadcasting a STATUS_CHANGE event
            Intent      intent          = new Intent();
            intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belsavo.tangingood.extra.STATUS", status.name());
            intent.putExtra("com.belsavo.tangingood.extra.FILE", fromUri);
                                                    // Broadcast the event
            localBroadcaster.sendBroadcast(intent);
                                                    // ...and notify the external callback if any
            if (externalCallback != null)
                externalCallback.onChange(fromUri, status);
        }
    };

    /**
     * Saves the current cacheMap under the given name, which need not be currentFilename. Through
     * startSaving this also registers cacheMap under that name.
     */
    final void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Like the other delegating accessors below, this does nothing when cacheMap is null, which is
     * the state after onDestroy.
     */
    public final void setItemValue(String fromUri, int value) {
        if (cacheMap != null)
            cacheMap.setItemValue(fromUri, value);
    }

    public final void setItemValue(String fromUri, int value, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setItemValue(fromUri, value, status);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setItemStatus(fromUri, status);
    }

    /**
     * When no map is registered under filename, a fresh empty map becomes current at once, so
     * callers can keep working while loadCache runs, and the merge flag is ignored. When a map is
     * registered, it is given this service's listeners and becomes current. With merge set, the
     * previous map is first passed to addMissingMapFile on it, unless both are the same object.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap   map             = getCacheMap(filename);
        if (map == null) {
                                                    // No map in memory for this file: start a new one and load it
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            cacheMap.statusListener = statusBroadcaster;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else {
            map.evictionListener = evictionListener;
            map.statusListener = statusBroadcaster;
                                                    // ...merge the current map into the one being switched to
            if (merge && cacheMap != null && map != cacheMap)
                map.addMissingMapFile(cacheMap);
            cacheMap = map;
        }
        // Set after loadCache has already been called. The loader's LOADED reply is accepted only
        // when its filename equals currentFilename, and that reply arrives as a later broadcast,
        // after this assignment.
        currentFilename = filename;
    }

    /**
     * Returns true when a download is already pending for the URI, when a cached copy can be
     * reused, or when a new download starts. It returns false for a null or empty URI, a null map,
     * or storage that is not ready. overwrite only decides whether the cached copy may be reused.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                                                    // Use the cached file if it is still there
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String          toPath          = cacheMap.getItemPath(fromUri);
                // The map says the item is cached, but the file may be gone. In that case control
                // falls through and the item is downloaded again to a newly generated path.
                if (new File(toPath).exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // The status is set to QUEUED only when StorageState reports ready; otherwise the
            // method returns false and the item keeps its status.
            if (StorageState.isReady()) {
                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // The result of mkdirs is not checked. The call only makes sure the cache
                // directory exists before the downloader writes into it.
                new File(cacheMap.getDirectory()).mkdirs();
                // Each download gets a new path from the map, and the map records that path before
                // the request is built.
                String          newPath         = cacheMap.newItemPath(fromUri);
                cacheMap.setItemPath(fromUri, newPath);

                                                    // Start the download
                Intent          downloadIntent  = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.belsavo.tangingood.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.belsavo.tangingood.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                downloadIntent.putExtra("com.belsavo.tangingood.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.belsavo.tangingood.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file that is current at this moment.
                // FileDownloaderReceiver compares the tag with currentFilename when the reply
                // arrives, so a reply still counts as its own after the user switches files.
                downloadIntent.putExtra("com.belsavo.tangingood.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.belsavo.tangingood.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    downloadIntent.putExtra("com.belsavo.tangingood.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // Always false here, whatever the caller passed as overwrite. Because a fresh path
                // was just generated, the downloader writes to a new file.
                downloadIntent.putExtra("com.belsavo.tangingood.extra.OVERWRITE", false);
                ArrayList<String>   unacceptableTypes   = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.belsavo.tangingood.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Enters the foreground and counts the download that a result will bring down.
                startForegroundWith(getNotificationBuilder().setContentText("").build());
                // The foreground call comes first, so the counter already includes this download
                // before the downloader can send back any result that would decrement it.
                startService(downloadIntent);

                // With the URI recorded as pending, another download() call for it returns true at
                // the top without starting a second transfer.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    /**
     * Skips a null or empty name, and skips a name whose load is already in flight according to
     * loadingFilename. Loads of different files are not held back, and loadingFilename then tracks
     * only the newest one.
     */
    final void loadCache(String filename) {
                                                    // Skip if no filename or a load of this file is already in progress
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent      loaderIntent    = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.belsavo.tangingood.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started as a plain service, whereas the saver and updater are started with
            // startForegroundService.
            startService(loaderIntent);
            // A load that runs now is no longer queued, so the matching queued name is cleared.
            // The save receivers do the same after starting a queued load.
            if (filename.equals(queuedLoadFilename))
                queuedLoadFilename = "";
        }
    }

    /**
     * Sets the item's ready flag without changing its status; does nothing when cacheMap is null.
     */
    public final void setItemStateReady(String fromUri, boolean ready) {
        if (cacheMap != null)
            cacheMap.setItemStateReady(fromUri, ready);
    }

    /**
     * Same as download(fromUri, false, false, null): a cached copy is reused, and no playback
     * intent is sent.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true as soon as the item is cached and storage is ready, even when no file is
     * removed. The outcome is reported only through broadcasts. FileDeleteTask deletes
     * asynchronously, and its callback reports DELETED or an error. A file that is already missing
     * is marked not ready with no broadcast at all.
     */
    public final boolean delete(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && StorageState.isReady() && cacheMap.isCached(fromUri)) {
            final String    toPath          = cacheMap.getItemPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean deleted) {
                            if (deleted) {
                                // On success the item stays in the map with its ready flag false
                                // and status READY. The same pair of calls is used below when the
                                // file was already gone.
                                cacheMap.setItemStateReady(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, toPath);
                                return;
                            }
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }).execute(toPath);
                }
                else {
                    cacheMap.setItemStateReady(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers can always read
     * the result.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    /**
     * contains and isCached may differ: download() and delete() ask isCached before they reuse or
     * remove a file.
     */
    public final boolean contains(String fromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        return false;
    }

    /**
     * Returns "" when there is no map, matching getCacheDirectory and getItemName.
     */
    public final String getItemPath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItemPath(fromUri);
        return "";
    }

    public final String getItemName(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getItemName(fromUri);
        return "";
    }

    /**
     * Builds a new LocalBinder on each bind. The bound client gets this service typed through the
     * binder's type parameter.
     */
    @Override
    public IBinder onBind(Intent intent) {

                                                    // Return the LocalBinder
                                                    // ...to give the bound client a reference back to this service
        return new LocalBinder<>(this);
    }

    /**
     * Everything set up here must exist before any command or broadcast arrives: the local
     * broadcaster, the notification manager, the channel, the map's status listener and the four
     * receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

                                                    // Obtain a reference to the local broadcaster
        localBroadcaster = LocalBroadcastManager.getInstance(this);

                                                    // Obtain a local reference to the NotificationManager to update notifications
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                                                    // Initialize notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    // Create a notification channel ID
            final String channelID          = "audio_cache";
                                                    // Create the channel with appropriate parameters
            NotificationChannel channel = new NotificationChannel(channelID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
                                                    // Configure the notification channel
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // The channel is created only on Android O and later. Its ID, "audio_cache", must
            // match the one in getNotificationBuilder, because notifications posted to an unknown
            // channel on those versions are not shown.
            notificationManager.createNotificationChannel(channel);
        }

                                                    // Ensure cacheMap is initialized and ready
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

                                                    // ...set up statusBroadcaster to relay the status changes
        cacheMap.statusListener = statusBroadcaster;

                                                    // Create and register a broadcast receiver for download events
        if (downloaderReceiver == null) {
            // These five downloader actions are the ones FileDownloaderReceiver handles. An action
            // added to its if-chain must also be added here, or it will never be delivered.
            IntentFilter filter = new IntentFilter("com.belsavo.tangingood.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belsavo.tangingood.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belsavo.tangingood.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belsavo.tangingood.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belsavo.tangingood.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

                                                    // Create and register a broadcast receiver to know when saving audio cache info is complete
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belsavo.tangingood.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belsavo.tangingood.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belsavo.tangingood.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Starting at "" keeps the equals checks in startSaving and in the saver receiver
                // working on a non-null value.
                savingFilename = "";            // prepare the saving filename state
            }
        }

                                                    // Create and register a broadcast receiver to know when loading audio cache info is complete
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belsavo.tangingood.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belsavo.tangingood.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belsavo.tangingood.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belsavo.tangingood.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Starting at "" lets loadCache compare any real filename against it without a
                // null check.
                loadingFilename = "";           // prepare the loading filename state
            }
        }

                                                    // Create and register a broadcast receiver to know when cache info has been updated
        if (updaterReceiver == null) {
            // Listens for replies from AudioCacheUpdater, which FileDownloaderReceiver starts for
            // downloads tagged with a cache file other than the current one.
            IntentFilter filter = new IntentFilter("com.belsavo.tangingood.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belsavo.tangingood.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belsavo.tangingood.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * The order matters. saveIfChanged must run before cacheMap is set to null, because
     * startSaving returns at once for a null map. The receivers are unregistered first, so this
     * service never hears the reply to that final save.
     */
    @Override
    public void onDestroy() {
                                                    // Unregister download broadcast receiver
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

                                                    // Unregister save completion broadcast receiver
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the name here keeps startSaving, called from saveIfChanged below, from
            // mistaking a still-unfinished earlier save of the same file for one in progress and
            // skipping the final save.
            savingFilename = "";
        }

                                                    // Unregister load completion broadcast receiver
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

                                                    // Unregister update completion broadcast receiver
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

                                                    // Save pending changes prior to exiting
        saveIfChanged();

                                                    // Release the listeners held by the cacheMap prior to exiting
        if (cacheMap != null) {
            // The map can stay reachable through the static registry after the service is gone.
            // Detaching both listeners stops it from calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
                                                    // Release the cacheMap reference in this service
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Both intent and its action must be non-null, since getAction() and then equals() are called
     * on them. START needs no work beyond the service being started, SET_ITEM is accepted and
     * ignored, and any other unknown action is ignored too.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String          action          = intent.getAction();

        if (!action.equals("com.belsavo.tangingood.AudioCache.action.START")) {
            if (action.equals("com.belsavo.tangingood.AudioCache.action.SAVE_CACHE")) {
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                                                    // default to the current file
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true;
                // without it, the save always happens. startSaving still drops an empty name or a
                // save already in progress.
                if (!intent.getBooleanExtra("com.belsavo.tangingood.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                    saveCache(filename);
            }
            else if (action.equals("com.belsavo.tangingood.AudioCache.action.LOAD_CACHE")) {
                // When FILENAME is missing or empty, the current file is loaded instead; if that
                // is empty too, loadCache ignores the request.
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                                                    // default to the current file
                loadCache((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ? currentFilename : filename);
            }
            else if (!action.equals("com.belsavo.tangingood.AudioCache.action.SET_ITEM")) {
                // These are the same parameters as the public download(); a missing
                // AUTOPLAY_INTENT extra becomes null, so no playback intent is attached.
                if (action.equals("com.belsavo.tangingood.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.belsavo.tangingood.extra.FROM_URI"),
                            intent.getBooleanExtra("com.belsavo.tangingood.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.belsavo.tangingood.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.belsavo.tangingood.extra.AUTOPLAY_INTENT"));
                }
                else if (action.equals("com.belsavo.tangingood.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.belsavo.tangingood.extra.FROM_URI"));
                }
            }
        }

        // After the process is killed, the system does not recreate the service unless new start
        // intents are waiting. For that reason the intent above is expected to be non-null.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again, instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Only a repeat save of the same file is skipped. If a save of another file starts while one
     * is running, savingFilename points to the new file, and the first save's reply no longer
     * matches and is ignored by the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap map) {
                                                    // Abort if no valid filename or map was provided
        if (filename == null || filename.length() <= 0 || map == null)
            return;
                                                    // If a saving call is already in progress for this file
        if (filename.equals(savingFilename)) {
                                                    // ...abort the call
            return;
        }

                                                    // Launch the cache saver to save the in-memory cache map
        final Intent    saverIntent     = new Intent(this, AudioCacheSaver.class);
                                                    // Make the cache map available to the saver
        putCacheMap(filename, map);
                                                    // Pass the filename to the saver
        saverIntent.putExtra("com.belsavo.tangingood.extra.FILENAME", filename);
                                                    // Record the name of the file currently being saved
        savingFilename = filename;
                                                    // Start the cache saver
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * All three saver replies are filtered by savingFilename. Each accepted reply clears
     * savingFilename and then starts a load that was queued in queuedLoadFilename. Only SAVED
     * stamps lastSaveTime, so a cancelled or failed save leaves hasUnsavedChanges true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String          action          = intent.getAction();

                                                    // Handle the SAVED result
            if ("com.belsavo.tangingood.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Replies for a file that is not the one being saved, including stale ones from an
                // earlier overlapping save, are dropped here.
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                                                    // ensure this is for the file being saved
                if (filename != null && filename.equals(savingFilename)) {
                                                    // Note time of save
                    lastSaveTime = System.currentTimeMillis();

                                                    // Prepare an intent for broadcasting a SAVED event
                    Intent      bIntent         = new Intent();
                    bIntent.setAction("com.belsavo.tangingood.AudioCache.broadcast.SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.belsavo.tangingood.extra.FILENAME", filename);
                                                    // Broadcast the event
                    localBroadcaster.sendBroadcast(bIntent);

                                                    // Reset the saving filename
                    savingFilename = "";

                                                    // start a load that was queued while saving was in progress
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                                                    // ...and reset the queued filename
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.belsavo.tangingood.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                                                    // ensure this is for the file being saved
                if (filename != null && filename.equals(savingFilename)) {
                                                    // Broadcast cancelled
                    broadcastCancelled(filename);

                                                    // Reset the saving filename
                    savingFilename = "";

                                                    // start a load that was queued while saving was in progress
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                                                    // ...and reset the queued filename
                        queuedLoadFilename = "";
                    }
                }
            }
            else if ("com.belsavo.tangingood.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                                                    // ensure this is for the file being saved
                if (filename != null && filename.equals(savingFilename)) {
                                                    // handle the error
                    broadcastError();

                                                    // Reset the saving filename
                    savingFilename = "";

                                                    // start a load that was queued while saving was in progress
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                                                    // ...and reset the queued filename
                        queuedLoadFilename = "";
                    }
                }
            }

        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds another cache file into the current map and removes that
     * file. A plain LOADED adopts the loaded map for the current file. Plain FILE_NOT_FOUND and
     * ERROR are matched against loadingFilename and sent out as generic errors.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String          action          = intent.getAction();

                                                    // Handle the LOADED result
            if ("com.belsavo.tangingood.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                // MERGE_AND_DELETE marks a load that was requested to merge another cache file
                // into the current one instead of switching to it.
                boolean         mergeAndDelete  = intent.getBooleanExtra("com.belsavo.tangingood.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                                                    // ...ensure this is not for the current filename
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                                                    // fetch the loaded cacheMap from memory
                            AudioCacheMap   map             = getCacheMap(filename);
                            if (map != null) {
                                                    // Make map current
                                map.evictionListener = evictionListener;
                                                    // ...set up statusBroadcaster to relay the status changes
                                map.statusListener = statusBroadcaster;
                                                    // ...merge the current map into it
                                if (map != cacheMap && cacheMap != null) {
                                    map.addMissingMapFile(cacheMap);
                                }

                                cacheMap = map;
                                                    // Register the merged map under the current filename
                                putCacheMap(currentFilename, cacheMap);

                                                    // delete the merged cache file
                                File            cacheFile       = getFileStreamPath(filename);
                                final String    cacheFilepath   = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask.DeleteCallback   callback        = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {

                                        }
                                    };
                                    // The result of deleting the merged file is ignored.
                                    // markNotFound below is applied whether or not the delete
                                    // succeeds.
                                    new FileDeleteTask(callback)
                                            .execute(cacheFilepath);
                                }
                                                    // mark the file as not found to block further attempts
                                markNotFound(AudioCacheService.this, filename);
                                                    // ...and drop its map from memory
                                if (filename.length() > 0 && cacheMapRegistry != null)
                                    cacheMapRegistry.remove(filename);

                                                    // Note time of change
                                lastChangeTime = System.currentTimeMillis();

                                                    // Broadcast loaded
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                                                    // ...ensure this is for the current filename; reject otherwise
                        if (filename.equals(currentFilename)) {
                            // currentFilename already equals filename here, so switchToFile only
                            // swaps maps. If the registry holds a map for filename that differs
                            // from cacheMap, such as the empty one switchToFile created, that
                            // map's missing entries are merged in and it becomes current. If the
                            // registry holds cacheMap itself, nothing changes.
                            switchToFile(filename, true);

                            if (filename != null && filename.equals(queuedLoadFilename)) {
                                                    // reset the queued filename
                                queuedLoadFilename = "";
                            }

                                                    // Note time of change
                            lastChangeTime = System.currentTimeMillis();

                                                    // Broadcast loaded
                            broadcastLoaded(filename);

                                                    // Reset the loading filename
                            loadingFilename = "";
                        }
                    }
                }

            }
            else if ("com.belsavo.tangingood.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                                                    // ensure this is for the current loading filename; reject otherwise
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                // Only the load tracked in loadingFilename can be cancelled from here; replies for
                // any other name are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                                                    // Broadcast cancelled
                    broadcastCancelled(filename);

                                                    // Reset the loading filename
                    loadingFilename = "";
                }
            }
            else if ("com.belsavo.tangingood.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                boolean         mergeAndDelete  = intent.getBooleanExtra("com.belsavo.tangingood.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only marked not found. No error is
                // broadcast, and loadingFilename is left as it is.
                if (mergeAndDelete) {
                                                    // mark the file as not found to block further attempts
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                                                    // ensure this is for the current loading filename; reject otherwise
                    if (filename != null && filename.equals(loadingFilename)) {
                                                    // handle the error
                        broadcastError();

                                                    // Reset the loading filename
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.belsavo.tangingood.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME");
                boolean         mergeAndDelete  = intent.getBooleanExtra("com.belsavo.tangingood.extra.MERGE_AND_DELETE", false);
                // An error while loading a merge source is dropped silently. Only the load tracked
                // in loadingFilename is reported.
                if (!mergeAndDelete) {
                                                    // ensure this is for the current loading filename; reject otherwise
                    if (filename != null && filename.equals(loadingFilename)) {
                                                    // handle the error
                        broadcastError();

                                                    // Reset the loading filename
                        loadingFilename = "";
                    }
                }
            }

        }

    }

    /**
     * Created and registered in onCreate, and unregistered and cleared in onDestroy.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles the replies that AudioCacheUpdater sends after recording a download in a cache file
     * other than the current one. The URI arrives as KEY and the path as PATH, both set by
     * FileDownloaderReceiver. Only URIs still marked pending change the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String          action          = intent.getAction();

                                                    // Process the SAVED response to SET_DOWNLOADED
            if ("com.belsavo.tangingood.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String      fromUri     = intent.getStringExtra("com.belsavo.tangingood.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String      toPath          = intent.getStringExtra("com.belsavo.tangingood.extra.PATH");
                                                    // Start or restart playback if specified
                    boolean     autoPlay            = intent.getBooleanExtra("com.belsavo.tangingood.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The same PendingIntent the download() caller supplied, carried through
                        // the downloader's and updater's extras. A cancelled PendingIntent is
                        // ignored.
                        PendingIntent       pIntent             = intent.getParcelableExtra("com.belsavo.tangingood.extra.AUTOPLAY_INTENT");
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            }
                            catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }

                    // A URI is still pending here when the download was tagged with another cache
                    // file and its URI is not in the current map. FileDownloaderReceiver then
                    // skipped its own bookkeeping, so the updater's reply finishes it. When the
                    // map does contain the URI, the entry was already removed there, and only the
                    // broadcast below is sent.
                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                                                    // Broadcast downloaded and decrement the active download count
                        broadcastDownloaded(fromUri, toPath);
                        // The count is clamped at zero because downloads that became pending
                        // through handleDownloading were never counted. For example, a count of 0
                        // would otherwise drop to -1. At zero, changes are saved and the
                        // foreground notification is removed.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                                                    // Broadcast downloaded
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.belsavo.tangingood.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only finishes the download bookkeeping; unlike the downloader
                // path, no item status changes and nothing is broadcast.
                String      fromUri      = intent.getStringExtra("com.belsavo.tangingood.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                                                    // Decrement the active download count
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.belsavo.tangingood.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // The same bookkeeping as for CANCELLED. No ERROR broadcast is sent for a failed
                // update.
                String      fromUri      = intent.getStringExtra("com.belsavo.tangingood.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                                                    // Decrement the active download count
                        activeDownloadCount--;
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

    /**
     * Also marks the URI pending, so downloads started by something other than download() are
     * tracked as well. The active-download count is not raised here, which is why the decrements
     * clamp at zero.
     */
    private void handleDownloading(String fromUri, String toPath) {
                                                    // set status
        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

        addPendingDownload(fromUri);

                                                    // Prepare an intent for broadcasting a DOWNLOADING event
        Intent      intent          = new Intent();
        intent.setAction("com.belsavo.tangingood.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belsavo.tangingood.extra.FROM_URI", fromUri);
        intent.putExtra("com.belsavo.tangingood.extra.TO_PATH", toPath);
                                                    // Broadcast the event
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Keeps only the last path segment for display. For example, "/x/y/song.mp3" becomes
     * "song.mp3". A backslash is tried only when the path has no '/'.
     */
    private void handleProgress(String fromUri, long progressBytes, long totalBytes, String toPath) {
                                                    // show the file name in the notification
        String          filename        = "";
        if (toPath != null) {
            filename = toPath;

                                                    // ...remove path
            int lastSlashPos = filename.lastIndexOf('/');
            if (lastSlashPos < 0)
                lastSlashPos         = filename.lastIndexOf('\\');
            if (lastSlashPos >= 0)
                filename = filename.substring(lastSlashPos + 1);
        }

        Notification    notification    = getNotificationBuilder()

                .setContentText(filename)
                .setProgress((int) totalBytes, (int) progressBytes, false) // show completion progress
                .build();
        // Uses the same id as startForegroundWith, so each update replaces the foreground
        // notification instead of posting a new one.
        notificationManager.notify(R.id.audio_download_notification, notification);
    }

    /**
     * The ready flag is set before the status, so the listener that receives DOWNLOADED already
     * sees the item as ready.
     */
    private void handleDownloaded(String fromUri) {
                                                    // set status
        cacheMap.setItemStateReady(fromUri, true);
        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
    }

    /**
     * A null set means nothing is pending, and a null URI is never pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri != null) ? pendingDownloads.contains(fromUri) : false;
    }

    /**
     * The set is created on demand because the receivers set it back to null once it empties.
     * ArraySet ignores duplicates, so adding a URI twice keeps one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Only the item status changes. The caller handles the pending set and the count.
     */
    private void handleCancelled(String fromUri) {
                                                    // Set the item as cancelled
        cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
    }

    /**
     * Created and registered in onCreate, and unregistered and cleared in onDestroy.
     */
    private FileDownloaderReceiver  downloaderReceiver      = null;
    /**
     * Accepts a downloader event only when its AUDIO_CACHE_FILENAME tag matches currentFilename or
     * the current map holds the URI. Events for other cache files that are not in the current map
     * are mostly ignored. The exception is DOWNLOADED, which hands the result to AudioCacheUpdater
     * so it is recorded under the tagged file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String          action          = intent.getAction();

                                                    // check whether the download belongs to the current cache file
            String          filename        = intent.getStringExtra("com.belsavo.tangingood.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current. Such an event is then handled only if the
            // current map contains the URI.
            boolean         isCurrent       = (filename != null && filename.equals(currentFilename));

                                                    // Process the downloading event
            if ("com.belsavo.tangingood.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String          fromUri         = intent.getStringExtra("com.belsavo.tangingood.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String          toPath          = intent.getStringExtra("com.belsavo.tangingood.extra.TO_PATH");
                    handleDownloading(fromUri, toPath);
                }
            }

                                                    // Process the downloaded event
            if ("com.belsavo.tangingood.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String      fromUri      = intent.getStringExtra("com.belsavo.tangingood.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String          toPath          = intent.getStringExtra("com.belsavo.tangingood.extra.TO_PATH");
                        // Read before the pending entry is removed below, so the decision to
                        // decrement the count uses the state from before this event.
                        boolean     isPending           = isPendingDownload(fromUri);
                        handleDownloaded(fromUri);

                                                    // Start or restart playback if specified
                        boolean     autoPlay        = intent.getBooleanExtra("com.belsavo.tangingood.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent       pIntent             = intent.getParcelableExtra("com.belsavo.tangingood.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {

                                    pIntent.send();
                                }
                                catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }

                        // Only downloads that are tagged with the current file or were marked
                        // pending lower the count. For example, a non-current download that is in
                        // the map but was never marked pending changes the status without touching
                        // the count.
                        boolean     trackChange         = (isCurrent || isPending);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                                                    // Broadcast downloaded and decrement the active download count
                        broadcastDownloaded(fromUri, toPath);
                        if (trackChange) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                                                    // let the updater record the download in its own cache file
                    if (!isCurrent) {
                        // Runs for every non-current DOWNLOADED event, whether or not the current
                        // map contains the URI. The tagged cache file therefore also records the
                        // new path.
                        final String        toPath          = intent.getStringExtra("com.belsavo.tangingood.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // Names the updater class explicitly and sets its SET_DOWNLOADED
                            // action, so the intent can only reach that service.
                            Intent      updateIntent    = new Intent("com.belsavo.tangingood.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                                    // Pass on the extras of the originating intent
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            // These three extras are written after putExtras copies the
                            // downloader's extras, so they override any copied values with the
                            // same keys.
                            updateIntent.putExtra("com.belsavo.tangingood.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.belsavo.tangingood.extra.KEY", fromUri);
                            updateIntent.putExtra("com.belsavo.tangingood.extra.PATH",  toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            }
            else if ("com.belsavo.tangingood.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String          fromUri         = intent.getStringExtra("com.belsavo.tangingood.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                            // Missing byte counts default to 0; a total of 0 makes handleProgress
                            // hide the progress bar.
                            long      progressBytes        = intent.getLongExtra("com.belsavo.tangingood.extra.PROGRESS_BYTES", 0);
                            long      totalBytes           = intent.getLongExtra("com.belsavo.tangingood.extra.TOTAL_BYTES", 0);
                            String          toPath          = intent.getStringExtra("com.belsavo.tangingood.extra.TO_PATH");
                            handleProgress(fromUri, progressBytes, totalBytes, toPath);
                }

            }
            else if ("com.belsavo.tangingood.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String          fromUri         = intent.getStringExtra("com.belsavo.tangingood.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The CANCELLED status is set for any accepted event. The pending set and the
                    // count change only for current or pending downloads.
                    handleCancelled(fromUri);
                    boolean     isPending           = isPendingDownload(fromUri);
                    if (isCurrent || isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.belsavo.tangingood.FileDownloader.broadcast.ERROR".equals(action)) {
                String          fromUri         = intent.getStringExtra("com.belsavo.tangingood.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // The ERROR status is always set before the broadcast. A download error with a
                    // message goes out as a targeted ERROR broadcast; without one, it goes out as
                    // the generic form.
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    boolean     isPending           = isPendingDownload(fromUri);
                    String          errMsg          = intent.getStringExtra("com.belsavo.tangingood.extra.ERROR_MESSAGE");
                                                    // If nothing specific is provided
                    if (errMsg == null || errMsg.length() <= 0) {
                                                    // Handle it generically
                        broadcastError();
                    }
                    else {
                                                    // Prepare an intent for broadcasting an ERROR event
                        Intent      eIntent         = new Intent();
                        eIntent.setAction("com.belsavo.tangingood.AudioCache.broadcast.ERROR");
                        eIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    // Pass the error message from the FileDownloader
                        eIntent.putExtra("com.belsavo.tangingood.extra.ERROR_MESSAGE", errMsg);
                        eIntent.putExtra("com.belsavo.tangingood.extra.FILE", fromUri);
                                                    // Broadcast the error event
                        localBroadcaster.sendBroadcast(eIntent);
                    }

                    if (isCurrent || isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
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

    /**
     * Stamped only when the saver confirms a save of savingFilename.
     */
    private long    lastSaveTime;
    /**
     * Stamped by statusBroadcaster and after each accepted load; a value greater than lastSaveTime
     * means there are unsaved changes.
     */
    private long    lastChangeTime;
    /**
     * Raised only in startForegroundWith and lowered by terminal download replies. It is never
     * left below zero, and reaching zero triggers a save and leaves the foreground.
     */
    private int             activeDownloadCount;
    /**
     * URIs with a download in flight; the set is null whenever it is empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Every caller shares and changes the same builder, so values set by one build, such as
     * content text or progress, stay for the next one unless they are set again. download() resets
     * the text to "" before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
                                                    // Use one builder for all updates
                                                    // --lazy initialization
        if (notificationBuilder == null) {
                                                    // The notification channel ID
            final String channelID          = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)         // alert only on the first post
                    .setOngoing(true)
                    .setShowWhen(false);            // hide the time
        }
        return notificationBuilder;
    }

}
