package com.belsavo.tangingood;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.belsavo.tangingood.Playlist.PlaylistExpander;
import com.belsavo.tangingood.Playlist.PlaylistExpander.ExpanderState;
import com.belsavo.tangingood.Playlist.PlaylistLoader;
import com.belsavo.tangingood.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves the 
 * Playlists for this Audio app in a background thread and reports the 
 * results through local broadcasts.
 */
public class Audio546069_PlaylistManager extends IntentService {
	/** The manager for sending local broadcasts. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/** A static variable for the app's current playlist */
	private static Playlist currentPlaylist;
	/** The playlist loader that loads this app's playlists. */
	private volatile PlaylistLoader loader;
	/** The playlist expander that expands this app's playlists. */
	private volatile PlaylistExpander expander;
	/** An indicator of whether or not things were cancelled by the user. */
	private volatile boolean cancelled;
	/** This service's current playlist status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an {@link IntentService} that handles loading, expanding and 
	 * saving Playlists.
	 */
	public Audio546069_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio546069_PlaylistManager");
	}
	
	/**
	 * Creates an {@link Intent} to load the Playlist with the given fileName.
	 * 
	 * @param context  The context the intent is created for.
	 * @param fileName  The fileName to load.
	 * @return the created intent
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", 
				null, 
				context, 
				Audio546069_PlaylistManager.class);
		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Loads a Playlist from the given fileName and updates this service's 
	 * status accordingly.
	 * 
	 * @param fileName  The fileName that contains the Playlist.
	 * @param maxAgeInMillisecs  The maximum accepted age of the stored 
	 * Playlist; 0 or less accepts any age.
	 * 
	 * @return The loaded Playlist, or null if none was loaded.
	 */
	private Playlist loadPlaylist(final String fileName, 
			final long maxAgeInMillisecs) {
		Playlist playlist = null;
		// The field is replaced before loading, so a CANCEL or onDestroy acts on the loader that
		// is currently running.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of this
				// load, not from its end.
				long loadStartTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or SKIPPED load returns null without setting a status. The caller's
				// LOADING status is then left stored and sent in PLAYLIST_NOT_LOADED.
				if (!loader.isCancelled() 
						&& loader.state != LoaderState.SKIPPED) {
					long ageInMillisecs = loadStartTimeMillis 
							- loader.loadTimeMillis;
					// A negative age means the stored time is later than the start of the load. It
					// is then STALE unless any age is accepted. For example, with the one-day
					// limit of 86400000, a file stored 90000000 ms earlier is STALE.
					if (maxAgeInMillisecs <= 0 || (ageInMillisecs >= 0 
							&& (ageInMillisecs 
									<= maxAgeInMillisecs))) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);					
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);					
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last stored status of this service.
	 * 
	 * @param contextWrapper  The context whose shared preferences are read.
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences("com.belsavo.tangingood.Audio546069.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			// The status lives in shared preferences. It outlives this service and the process, so
			// the value read may come from an earlier run.
			if (sharedPreferences.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored string that is not a
				// PlaylistStatus name.
				status =  PlaylistStatus.valueOf(sharedPreferences
						.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.belsavo.tangingood.Audio546069.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio546069_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist to the given fileName.
	 * 
	 * @param playlist  The Playlist to save.
	 * @param fileName  The fileName to save to.
	 */
	private void savePlaylist(final Playlist playlist, 
			final String fileName) {
		// A null or empty name, or no playlist, is reported as ERROR_SAVING without touching any
		// file.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, so a CANCEL during the save reaches this
			// loader.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	/**
	 * Sets this service's status and stores it in the shared preferences.
	 * 
	 * @param status  The new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The status is kept in the field before broadcastError runs, because broadcastError reads
		// the field. Callers must set the status before broadcasting an error.
		writeStatus("STATUS", status);
	}
	
	/**
	 * Broadcasts that this Service has completed saving a Playlist.
	 * 
	 * @param fileName  The fileName that the Playlist was saved to.
	 */
	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() 
				+ "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Stores the given status under the given key in the shared preferences.
	 * 
	 * @param key  The preference key.
	 * @param status  The status to store.
	 */
	private void writeStatus(String key, PlaylistStatus status) {		
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.belsavo.tangingood.Audio546069.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously. Status changes here come from onHandleIntent on the
				// worker thread, so the main thread does not block.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error has occurred while handling an intent of this 
	 * service, together with the current status.
	 * 
	 * @param fileName  The fileName involved, or null.
	 * @param playListId  The <i>playlistId</i> involved, or null.
	 */
	private void broadcastError(final String fileName, 
			final String playListId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() 
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra(
					"com.belsavo.tangingood.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playListId != null) {
			intent.putExtra(
					"com.belsavo.tangingood.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio546069_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio546069_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio546069_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING also counts as loading here. isSaving treats it the same way.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = Audio546069_PlaylistManager.readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Initializes the Service and obtains the local broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load or save in progress is marked CANCELLED on destroy, except while status is
		// SAVING, so a save is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null 
				&& (loader.state == LoaderState.LOADING 
					|| loader.state == LoaderState.SAVING)) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && (expander.state == ExpanderState.EXPANDING 
				|| expander.state == ExpanderState.WAITING)) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	/**
	 * Initiates the requested Actions based on the given {@link Intent}.
	 * 
	 * @param intent  Describes the desired actions to perform.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD")
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(
						"com.belsavo.tangingood.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAgeInMillisecs = intent.getLongExtra(
						"com.belsavo.tangingood.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, 
							maxAgeInMillisecs);
					// Cancellation is checked first, so a cancelled load never reports
					// PLAYLIST_LOADED even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);						
					} else {						
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() 
									+ "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(
									"com.belsavo.tangingood.PlaylistManager.extra.STATUS", 
									status.name());
							notLoadedIntent.putExtra(
									"com.belsavo.tangingood.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							Audio546069_PlaylistManager.currentPlaylist = playlist;
							if (currentPlaylist != null) {
								Intent playlistLoadedIntent 
									= new Intent();
								playlistLoadedIntent.setAction(
										getActionPrefix() 
										+ "broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								playlistLoadedIntent.putExtra(
									"com.belsavo.tangingood.PlaylistManager.extra.FILENAME", fileName);
								playlistLoadedIntent.putExtra(
									"com.belsavo.tangingood.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND")
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylistAfterExpanding = false;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// Expanding needs a playlist loaded earlier in this process. Without one, the
				// error broadcast carries no file name or playlist id.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					playlistId = currentPlaylist.id;
					int filesResId = intent.getIntExtra(
							"com.belsavo.tangingood.PlaylistManager.extra.FILES_RES_ID", 
							Resources.ID_NULL);
					int titlesResId = intent.getIntExtra(
							"com.belsavo.tangingood.PlaylistManager.extra.TITLES_RES_ID", 
							Resources.ID_NULL);
					int descriptionsResId = intent.getIntExtra(
							"com.belsavo.tangingood.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							Resources.ID_NULL);
					int typesResId = intent.getIntExtra(
							"com.belsavo.tangingood.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							Resources.ID_NULL);
					String fileName = intent.getStringExtra(
							"com.belsavo.tangingood.PlaylistManager.extra.FILENAME");
					
					// A null FILENAME still reads the save flag. The later save then ends in
					// ERROR_SAVING. Only an empty name skips saving.
					if (!"".equals(fileName)) {
						savePlaylistAfterExpanding = intent.getBooleanExtra(
								"com.belsavo.tangingood.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);																		
						broadcastError(null, playlistId);
					} else {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new PlaylistExpander(
										currentPlaylist.id, 
										currentPlaylist.sourceId);
								if (expander != null) {
									String[] filesArray = 
											resources.getStringArray(filesResId);
									String[] titlesArray = 
											resources.getStringArray(titlesResId);
									String[] descriptionsArray = 
											resources.getStringArray(descriptionsResId);
									String[] typesArray = 
											resources.getStringArray(typesResId);
									expander.path = currentPlaylist.sourcePath;
									expander.name = currentPlaylist.name;
									expander.type = currentPlaylist.type;
									expander.label = currentPlaylist.label;
									expandedPlaylist = expander.setEntries(
										filesArray, 
										titlesArray, 
										descriptionsArray, 
										typesArray)
										.expand();
								}
							}
						}
					}
				}
				
				// The expander is checked for cancellation before the result. A cancelled
				// expansion is reported as cancelled even when a playlist was returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);																		
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						currentPlaylist = expandedPlaylist;
						if (currentPlaylist != null) {
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(getActionPrefix() 
									+ "broadcast.PLAYLIST_EXPANDED");
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedPlaylistIntent.putExtra(
									"com.belsavo.tangingood.PlaylistManager.extra.PLAYLIST_ID", 
									currentPlaylist.id);
							broadcastManager.sendBroadcast(expandedPlaylistIntent);
						}
						
						// The save runs only after the expanded playlist has become current and
						// PLAYLIST_EXPANDED has been sent.
						if (savePlaylistAfterExpanding) {							
							String fileName = intent.getStringExtra(
								"com.belsavo.tangingood.PlaylistManager.extra.FILENAME");
							savePlaylist(expandedPlaylist, fileName);
						}
					}
				}
			} else if ((getActionPrefix() 
					+ "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(
						"com.belsavo.tangingood.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
	    	// takes effect on work the worker thread is already doing. Other actions only queue
	    	// and are handled in order by onHandleIntent.
	    	if ((getActionPrefix() + "action.CANCEL")
					.equals(action)) {
	    		// The flag is volatile because the worker thread reads it. Nothing shown resets
	    		// it, so it stays set for the rest of this instance's life.
	    		cancelled = true;
	    		if (loader != null) {
	    			loader.state = LoaderState.CANCELLED;
	    		} 
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// stopSelf lets onDestroy cancel whatever is still running.
	    		stopSelf();
	    	} 
    	}
        return super.onStartCommand(intent, flags, startId);
    }
	
}
