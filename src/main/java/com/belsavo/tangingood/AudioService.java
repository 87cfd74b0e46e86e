/*
 * Drives one MediaPlayer through a Playlist, turning start commands, player callbacks and
 * audio-focus changes into state changes that it announces by local broadcast. onStartCommand
 * either plays at once or, when the intent names a playlist other than the held one, stores the
 * request and fires the load intent. The loaded playlist then arrives through the static instance
 * and is adopted on the main-thread handler, which plays the stored track. play() builds a fresh
 * player for each track and prepares it asynchronously, and onPrepared starts it only once audio
 * focus is granted. setState copies each state into the playlist and keeps a position broadcast
 * running once a second while playing.
 */
package com.belsavo.tangingood;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belsavo.tangingood.Playlist.RepeatMode;
import com.belsavo.tangingood.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: an asset through the asset manager under the playlist's
 * audio folder, anything else by its url. It is started with the play, pause, stop, previous and
 * next actions, bound through a LocalBinder, and tells what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener
{
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_START = "com.belsavo.tangingood.audio.action.START";
	static final String ACTION_PLAY = "com.belsavo.tangingood.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.belsavo.tangingood.audio.action.PAUSE";
	static final String ACTION_STOP = "com.belsavo.tangingood.audio.action.STOP";
	static final String ACTION_PREV = "com.belsavo.tangingood.audio.action.PREV";
	static final String ACTION_NEXT = "com.belsavo.tangingood.audio.action.NEXT";
	private static final String EXTRA = "com.belsavo.tangingood.extra.";
	private static final String BROADCAST = "com.belsavo.tangingood.broadcast.";
	/**
	 * Period between POSITION_CHANGED broadcasts while a track plays.
	 */
	private static final long POSITION_INTERVAL_MILLIS = 1000L;

	/** The running service, which the playlist manager hands its playlists to. */
	private static AudioService instance;

	/** Errors in a row; the screen resets it when the user acts. */
	public int errorCount;
	/**
	 * Bound to the main looper, so handovers posted from any thread and the position updater both
	 * run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String nowPlayingText = "";
	private boolean prepared;
	private boolean streaming;
	/** Set when a passing loss of audio focus paused the player: focus regained resumes it. */
	private boolean autoResume;
	/** A play request for a playlist that the playlist manager is loading. */
	private String pendingPlaylistId;
	/**
	 * Track to play once the pending playlist arrives; -1 lets play() choose the current or first
	 * track.
	 */
	private int pendingTrackIndex = -1;

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops rescheduling itself once playback leaves Playing; setState and releasePlayer
			// also remove it before anything re-posts it.
			if (playbackState != PlaybackState.Playing) return;
			broadcastPosition(getCurrentPosition());
			handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
		}
	};

	String getPlayAction() { return ACTION_PLAY; }

	String getPauseAction() { return ACTION_PAUSE; }

	String getStopAction() { return ACTION_STOP; }

	String getPrevAction() { return ACTION_PREV; }

	String getNextAction() { return ACTION_NEXT; }

	/**
	 * A playlist that the playlist manager loaded goes to the running service when it has none,
	 * or when a play request waits for it.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * The same for the playlist that an expansion gives.
	 */
	static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist)
	{
		final AudioService service = instance;
		// With no running service the loaded playlist is simply dropped here.
		if (service == null || playlist == null) return;
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				service.adoptPlaylist(playlist);
			}
		});
	}

	private void adoptPlaylist(Playlist loaded)
	{
		// A playlist is taken when none is held or when its id matches the waiting request; any
		// other loaded playlist is ignored, so it cannot replace the one already playing.
		boolean awaited = pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
		if (playlist == null || awaited) setPlaylist(loaded);
		if (awaited)
		{
			pendingPlaylistId = null;
			play(pendingTrackIndex);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Published for handOver; onDestroy clears it only if it still points at this service.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	@Override
	public void onDestroy()
	{
		stop();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// Example: with playlist "a" held and "b" named, the request is stored and waits for
			// "b" to load; an intent naming no playlist, or "a", plays the held one at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				requestPlaylist(playlistId, index, intent);
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			// The new current index is played only when the playlist reports that it moved.
			if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			{
				play(playlist.getCurrentIndex());
			}
		}
		// A killed service is not restarted to replay a lost command.
		return START_NOT_STICKY;
	}

	/**
	 * Remembers the request, shows the track's title, and asks the playlist manager to load the
	 * playlist with the intent that came with the request. onPlaylistLoaded then plays it.
	 */
	private void requestPlaylist(String playlistId, int index, Intent intent)
	{
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		String title = intent.getStringExtra(EXTRA + "TITLE");
		if (title != null) setNowPlayingText(title);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (loadIntent != null)
		{
			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				// A cancelled load intent means the playlist will not arrive, so the waiting
				// request is dropped.
				pendingPlaylistId = null;
			}
		}
	}

	/**
	 * Plays the playlist's track at index, or resumes it when it is the paused one. An invalid
	 * index plays the current track, or the first.
	 */
	void play(int index)
	{
		if (playlist == null || playlist.size() == 0) return;
		// Example: index -1 with a current item at 3 plays track 3; with no current item it plays
		// track 0.
		if (!playlist.isValidIndex(index)) index = playlist.getCurrentItem() != null ? playlist.getCurrentIndex() : 0;
		// Same index and same item on a paused player resumes from where it stopped instead of
		// rebuilding the player.
		if (playbackState == PlaybackState.Paused && player != null &&
				playlist.isCurrentIndex(index) && AudioItem.isSameItem(currentItem, playlist.getItem(index)))
		{
			resume();
			return;
		}

		// The old player is released before a new one is made; the mp != player checks in the
		// callbacks ignore anything that still arrives from it.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ?
				currentItem.title : currentItem.url);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				String assetPath = currentItem.url;
				// Example: audioFolder "music" and url "a.mp3" open the asset "music/a.mp3"; an
				// empty or null folder uses the url alone.
				if (playlist.audioFolder != null && playlist.audioFolder.length() > 0)
				{
					assetPath = playlist.audioFolder + "/" + assetPath;
				}
				AssetFileDescriptor fd = getAssets().openFd(assetPath);
				try
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					// Closed whether or not setDataSource succeeds.
					fd.close();
				}
				streaming = false;
			}
			else
			{
				String cachedPath = getCachedPath(currentItem.url);
				// A downloaded copy plays from disk; without one the url is streamed, which
				// isStreaming then reports.
				streaming = cachedPath == null;
				player.setDataSource(streaming ? currentItem.url : cachedPath);
			}
			// Preparing is broadcast before prepareAsync; onPrepared moves on to Playing, or to
			// Paused when focus is refused.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			// Any failure to open or set the source counts as an error and stops playback.
			fail();
		}
	}

	/**
	 * The downloaded copy of the url in the screen's audio cache, or null when there is none.
	 */
	private static String getCachedPath(String url)
	{
		// Only the map registered under audio_cache.dat is consulted; an entry marked ready whose
		// file is gone falls back to streaming.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cacheMap == null || !cacheMap.isCached(url)) return null;
		String path = cacheMap.getItemPath(url);
		return new File(path).exists() ? path : null;
	}

	private void pause()
	{
		// Ignored unless playing, so a preparing or stopped player is left alone.
		if (playbackState != PlaybackState.Playing) return;
		player.pause();
		setState(PlaybackState.Paused);
	}

	private void resume()
	{
		// Without focus the player stays paused and no state change is broadcast.
		if (!requestFocus()) return;
		player.start();
		setState(PlaybackState.Playing);
	}

	void stop()
	{
		releasePlayer();
		if (audioManager != null) audioManager.abandonAudioFocus(this);
		// Stopped and the empty text are broadcast only on a change, so a second stop, as from
		// onDestroy after a stop command, sends nothing.
		if (playbackState != PlaybackState.Stopped)
		{
			setState(PlaybackState.Stopped);
			setNowPlayingText("");
		}
	}

	void seekTo(int millis)
	{
		// Dropped before preparation or after release, when there is no usable player.
		if (!prepared) return;
		player.seekTo(millis);
		broadcastPosition(millis);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// A callback from a player that play() has since replaced is ignored.
		if (mp != player) return;
		prepared = true;
		if (!requestFocus())
		{
			setState(PlaybackState.Paused);
			return;
		}
		player.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Goes on by the repeat mode and the play order, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player) return;
		// A track that finished normally ends the run of errors.
		errorCount = 0;
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player) fail();
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail()
	{
		// Errors in a row; onCompletion resets it and the screen may too.
		errorCount++;
		String title = currentItem != null ? currentItem.title : "";
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		releasePlayer();
		// Playback stops on an error rather than moving to the next track; the now-playing text is
		// left as it was.
		setState(PlaybackState.Stopped);
		broadcast(intent);
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// Example: a passing loss while playing pauses and sets autoResume, so the next gain
		// resumes; a permanent loss pauses and clears it, and a loss while already paused leaves
		// it unset, so a later gain does not start playback.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			if (autoResume && playbackState == PlaybackState.Paused) resume();
			autoResume = false;
		}
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
		{
			autoResume = false;
			pause();
		}
		else if (playbackState == PlaybackState.Playing)
		{
			autoResume = true;
			pause();
		}
	}

	private boolean requestFocus()
	{
		// With no AudioManager, focus counts as granted.
		return audioManager == null || audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
				AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionUpdater);
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState state)
	{
		playbackState = state;
		// Mirrored into the playlist so that its state agrees with the service's.
		if (playlist != null) playlist.playbackState = state;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		broadcast(intent);
		handler.removeCallbacks(positionUpdater);
		// Removing first keeps a single updater queued; only Playing starts it, one interval
		// later.
		if (state == PlaybackState.Playing) handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcastPosition(int position)
	{
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The new playlist takes on the service's current state.
		if (playlist != null) playlist.playbackState = playbackState;
	}

	void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	void setRepeatMode(RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null) playlist.repeatMode = repeatMode;
	}

	RepeatMode getRepeatMode()
	{
		// The playlist's mode wins; the service's own field matters only while no playlist is
		// held.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	AudioItem getCurrentItem()
	{
		return currentItem;
	}

	String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/** Prepared: playing or paused. */
	boolean isPrepared()
	{
		return prepared;
	}

	boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** True while it plays a track from its url rather than a file on the device. */
	boolean isStreaming()
	{
		return streaming;
	}

	int getDuration()
	{
		// -1 while no prepared player exists.
		return prepared ? player.getDuration() : -1;
	}

	int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}
}
