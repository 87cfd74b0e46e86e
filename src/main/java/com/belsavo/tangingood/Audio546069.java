/*
 * Shows one audio playlist as a list with playback controls, drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService, and sends most commands to them as
 * service intents. onCreate either builds the playlist at once from string-array resources or asks
 * Audio546069_PlaylistManager to load or expand it. onStart binds both services and registers
 * local broadcast receivers, and onStop saves an expandable playlist, unbinds the services and
 * unregisters the receivers. Broadcasts from the playback service, the playlist manager and the
 * cache service then update the controls, the list and the cache entries. The fields playlist,
 * audioService and audioCacheService are shared by all these paths and may be null, so most
 * methods check them first.
 */
package com.belsavo.tangingood;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavo.tangingood.AudioService.PlaybackState;
import com.belsavo.tangingood.CacheItem.CacheStatus;
import com.belsavo.tangingood.Playlist.RepeatMode;
import com.belsavo.tangingood.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener for the control buttons and the two PlaylistAdapter callbacks, so
 * the adapter reports row taps and context-menu requests straight back to this activity.
 */
public class Audio546069 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener
{
	/**
	 * Each receiver is created and registered in onStart and unregistered and set to null in
	 * onStop; a null field means it is not registered, which is what onStart tests before
	 * registering again.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * Last text given to setTrackTitle. It is saved as StatusText, and several paths compare it
     * with R.string.no_track to tell a real title from the placeholder.
     */
    private String trackTitle;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Inflated content of the track info dialog (id 2). onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads the scroll offset of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track info dialog, filled by showTrackInfo or the metadata
	 * listener in onPrepareDialog and saved across recreation so the dialog can be refilled with
	 * the same content.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) is fetching; non-null while a fetch is pending.
	 * It is saved as GettingTrackInfo, and on recreation its presence makes onCreate reload the
	 * playlist with max age 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so cancelling the progress dialog and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last live stream whose info came back empty. isNewFailedUrl compares against it,
	 * so a stream that already gave no info is not fetched again.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when Playlist.isExpandable says the playlist comes through the PlaylistManager service
	 * instead of being built from resources. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the service and the playlist exist; refreshPlaylistView
	 * and the service connection consume it and clear it, and onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, the
	 * live-stream info listener accepts an empty result without recording the url as failed.
	 */
	private boolean isRetainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, null until the options menu exists or when it has no refresh action.
	 * startRefreshAnimation falls back to startProgressWhenReady while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
	 * starts it then. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; set true for expandable playlists.
	 */
	private boolean needRefreshAction;

    /**
     * True while the track info dialog shows; its OK button and cancel clear it. When true at
     * onCreate, the playlist reload uses max age 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It may be replaced by a loaded, expanded or service playlist,
     * and isSamePlaylist against the service's playlist decides whether playback state applies to
     * this screen.
     */
    private Playlist playlist;
	private AudioCacheControl cacheLoadTask;
	/**
	 * Views looked up lazily with findViewById. seekBar and trackTitleView are set to null in
	 * onStop, and trackTitleView also in playTrack, so they are looked up again when next needed.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate; -1 when the class
	 * is not listed. It picks the activity title used as fallback share text.
	 */
	int activityIndex = -1;

	/**
	 * Sound request kept across the permission dialogs and results: request code 1, 2 or 3
	 * (ringtone, notification, alarm) and the track index, both -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so each message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Control tints replaced by applyThemeColors: the primary tint colors the buttons and times,
	 * the secondary tint the shuffle and repeat indicators when inactive.
	 */
	private int primaryTint = -536870913;
	private int secondaryTint = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceConnected when the connection
	 * arrives. onStart checks both before binding, and onStop clears both after unbinding.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu sound and share entries and for the share action; all start
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Phase of the paused-time blink: each step shows the time when true and hides it when false,
	 * then flips the flag.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the activity's thread; info task
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

    private static boolean sFirstRun = true;

    /**
     * Shared by every instance; isParentReachable passes it this activity and "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is played once both the
     * service and the playlist exist and is then cleared.
     */
    private int pendingAutoPlayTrack = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Swatch color from onToolbarSwatchReady, applied as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Builds share text for an item: the title, then a parenthesised list of whichever of album,
	 * artist and year are non-empty, then the url when the item allows sharing it. For title Song,
	 * album A, no artist and year 1999 it gives Song (A, 1999). With no title the url alone is
	 * used, and a null item gives an empty title; the result is always passed through
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String title = "";
		String album = "";
		String artist = "";
		String year = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				title = item.title;
				album = item.album;
				artist = item.artist;
				year = item.year;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one extra field is present, so a bare
				// title stays bare.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;
						if (hasArtist) title += ", " + artist; 
						if (hasYear) title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// The url is appended after a space only for items that allow sharing it.
				if (item.isUrlShareable())
				{
					String metadata = title;
					if (metadata.length() > 0) metadata += " ";
					metadata += item.url;
					title = metadata;
				}
			}
			else if (item.url != null && item.url.length() > 0)
			{
				// Without a title the url stands in, and here no shareable check is made.
				title = item.url;
			}
		}

		return getString(R.string.listening_to, title);
	}

    /**
     * Second step of setting a sound: stores the request, then asks for WRITE_EXTERNAL_STORAGE,
     * through a rationale dialog when the system says one should be shown. When the permission is
     * already granted it calls setRingtone at once and clears the request. A granted request
     * continues in onRequestPermissionsResult under the same code.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int pendingTrackIndex)
	{
        // Stored first because the dialog callbacks and onRequestPermissionsResult read these
        // fields later instead of the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog only appears when the system reports that the user was asked
			// before; otherwise the system prompt is shown directly below.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode doubles as the permission request
										// code, so onRequestPermissionsResult can tell which sound
										// type to set.
										ActivityCompat.requestPermissions(Audio546069.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									// Cancel or any other button drops the request so no later
									// result acts on it.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
                                        pendingRequestCode = -1;
										Audio546069.this.pendingTrackIndex = -1;
										break;
								}
							}
                        }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        Audio546069.this.pendingTrackIndex = -1;
                    }
                });
			}
			else
			{
                // The code passed in is used directly here; the fields already hold it for the
                // result callback.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types
            switch (requestCode)
			{
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
			// Cleared after the immediate call, since no permission result will follow.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED. Callers pass one day, or 0 while track info is shown or being fetched.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.belsavo.tangingood.Audio546069.PlaylistManager.action.LOAD", null,
				this, Audio546069_PlaylistManager.class);
		intent.putExtra("com.belsavo.tangingood.PlaylistManager.extra.FILENAME",
                "Audio546069_playlist.json");
		intent.putExtra("com.belsavo.tangingood.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

    /**
     * Fills the track info fields for a live stream and swaps the progress dialog (id 3) for the
     * info dialog (id 2). The work is posted to the handler, so the dialog calls run on the
     * activity's thread whether the caller is the StreamInfoTask listener or onPrepareDialog. With
     * no info only the item title shows; otherwise the stream title follows after a blank line and
     * a status block lists the listener counts and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared before posting, so a save that happens meanwhile no longer records a pending
        // fetch.
        trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				String newLine = System.getProperty("line.separator");

				// Compared by identity, so only the shared StreamInfo.empty() instance counts as
				// empty.
				if (info == null || info == StreamInfo.empty())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					if (info.getTitle().length() > 0)
					{
						trackInfoTitle = item.title + newLine + newLine +
								info.getTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Any nonzero status reads as online; the lines that follow are joined with
					// the system line separator.
					trackInfoShoutcast =
						getString(info.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
						getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + newLine +
						getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newLine +
						getString(R.string.metadata_max_listeners, info.maxListeners) +
								newLine +
						getString(R.string.metadata_bitrate, info.bitrate);
				}

				// Artist, album and year stay empty for streams, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// Shown only after all fields are set, because onPrepareDialog reads them to fill
				// the dialog.
				showDialog(2);
				isNewFailedUrl(item.url);
			}
		});

    }

    /**
     * Sets the shuffle indicator for a mode: SHUFFLE gets the primary tint and keeps its drawable,
     * SEQUENTIAL resets the drawable and gets the secondary tint. Any other value resets the
     * drawable, tints it secondary and returns early.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            int tint;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, then
     * updates the icon, stores PLAYLIST_MODE and shows the toast when text is given. When
     * shuffling, the service copy takes this playlist's shuffled order if the sizes match or the
     * service list is empty, so both lists show one order; otherwise the service playlist shuffles
     * on its own.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
		// Set the mode in this activity and the audio service
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean shuffleResolved = false;
				if (playlist != null) {
					Playlist sourcePlaylist = playlist;
					Playlist targetPlaylist = audioServicePlaylist;
					// Reuse this activity's shuffle order when it fits the service playlist
					if (sourcePlaylist != null && sourcePlaylist.shuffledItems != null &&
							(targetPlaylist.items == null || targetPlaylist.items.size() == 0 ||
									sourcePlaylist.shuffledItems.size() == targetPlaylist.items.size())) {
						// A new list is made, so a later reshuffle of either playlist does not
						// reorder the other.
						targetPlaylist.shuffledItems =
								new ArrayList<>(sourcePlaylist.shuffledItems);
						shuffleResolved = true;
					}
				}
				if (!shuffleResolved) {
					audioServicePlaylist.shuffle();
				}
			}
		}
        updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name; savedShuffleMode reads it back with valueOf, so stored
				// names must stay valid constants. commit writes before returning.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * Shows the repeat state: ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat
     * icon, both with the primary tint; OFF and any other value use the plain icon with the
     * secondary tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
	{
        ImageView repeat = findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(
							this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
        }
    }

    /**
	 * Sets the repeat mode of the audio service and of this playlist, and
	 * updates the icon and the preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// The service takes the mode through setRepeatMode, while this playlist's field is set
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

        // change icon
        updateRepeatIcon(repeatMode);

        // update preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name and read back by savedRepeatMode through valueOf, which
				// resolveRepeatMode prefers over the playlist and service values.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Builds an OK and Cancel dialog whose two buttons share clickListener, which tells them apart
	 * by its which argument; cancelling the dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
	{
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows exactly one of play and pause: pause while playing, play otherwise. playing is forced
	 * false unless the service holds this playlist, so playback of another playlist leaves the
	 * play button showing here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && !isPlayingCurrentPlaylist()) playing = false;

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null url other than lastFailedUrl; while lastFailedUrl is null every non-null
	 * url counts as new.
	 */
	private boolean isNewFailedUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * First step of setting a sound when WRITE_SETTINGS is not yet allowed: stores the request,
	 * and on OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult resumes from the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The package uri makes the settings screen open for this app.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(
										Uri.parse("package:com.belsavo.tangingood"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
                                pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
	}

    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            // Reuse a single toast instance
            if (toast == null)
            {
                // Created once with empty text; later calls only replace the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

	/**
	 * Sets the tints and applies them to the controls. primaryColor -1 asks for the text color of
	 * the toolbar theme; if that theme attribute is absent, primaryTint keeps its previous value.
	 * secondaryTint is derived from primaryTint through the toolbar theme, or equals it when no
	 * theme is set. Shuffle and repeat get the secondary tint here, and their icon updaters later
	 * pick a tint per mode.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
				this.primaryTint = primaryColor;
			}
		}
		else
		{
			this.primaryTint = primaryColor;
		}

		// Default used when no toolbar theme attribute resolves.
		this.secondaryTint = this.primaryTint;

		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0)
		{
			this.secondaryTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.createThemedContext(this, toolbarThemeAttr), this.primaryTint);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.primaryTint);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(this.primaryTint);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(this.primaryTint);
		}
	}

	/**
	 * Hands the track to SetRingtoneService. It needs mounted external storage and an item that is
	 * not a live stream. TYPE_RINGTONE also needs a device with a phone radio, while the
	 * notification and alarm types do not. Each failure shows a long toast instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem audioItem = null;
			// An invalid index leaves audioItem null, which leads to the could-not-get-item toast.
			if (playlist.isValidIndex(trackIndex))
			{
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (isCellularDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
				{
					// The service gets the item, the playlist's audio folder and the type; its
					// result is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belsavo.tangingood.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.belsavo.tangingood.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.belsavo.tangingood.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once; does nothing when the layout lacks it.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Makes index current, hands this playlist to the service and starts the service's play action
	 * for that index, after resetting its error count and turning auto-resume off. If the service
	 * is not connected it also binds, and onServiceConnected then refreshes the controls;
	 * otherwise they are refreshed here.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		// The item comes from the adapter, so playlistView must already exist and an index the
		// adapter cannot resolve plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio546069.this, audioService.getClass());
			intent.putExtra("com.belsavo.tangingood.extra.TRACK_INDEX", index);
			startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
			if (!serviceConnected)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
            {
                refreshPlaybackUi();
            }
		}
	}

	/**
	 * Looks the view up once; does nothing when the layout lacks it.
	 */
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public final void onPlaylistItemClick(int index)
	{
		if (index < 0) return;

		playTrack(index);
	}

	/**
	 * Builds the long-press menu for a row. The group id carries the action and the item id
	 * carries the track index, which onContextItemSelected decodes: 6 is track info, 1 to 3 the
	 * sound types, 4 share, and the playback and download groups come from
	 * addPlaybackAndDownloadEntries. Nothing is added for an invalid index.
	 */
	@Override
	public final void onPlaylistContextMenu(final ContextMenu menu, final int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				addPlaybackAndDownloadEntries(menu, index, audioItem);
			}
			else
			{
				// set default context menu title
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone entry is hidden on devices without a phone radio, which setRingtone
            // would refuse anyway.
            if (ringtoneEnabled && isCellularDevice())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * The entries of groups 11 to 19, each where onContextItemSelected acts on it: play, or
	 * pause and stop for the track the service plays from this playlist, and play from the start
	 * while it is prepared; for a downloadable track, download (and play) it, cancel its
	 * download, or delete its downloaded copy.
	 */
	private void addPlaybackAndDownloadEntries(ContextMenu menu, int index, AudioItem audioItem)
	{
		// A row is current only when the service holds this same playlist and the row is its
		// current index; playlist is non-null here because the only caller checks it.
		boolean isCurrentTrack = audioService != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
		if (isCurrentTrack && audioService.isPlaying())
		{
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
		}
		else
		{
			menu.add(14, index, 0, R.string.audio_context_menu_play);
		}
		if (isCurrentTrack && !audioService.isStopped())
		{
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		}
		if (isCurrentTrack && audioService.isPrepared())
		{
			menu.add(18, index, 0, R.string.audio_context_menu_play_from_start);
		}
		if (audioCacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
		{
			// status is read before isCached; a cached item offers only deletion whatever its
			// status.
			CacheStatus status = audioCacheService.getItem(audioItem.url).status;
			if (audioCacheService.isCached(audioItem.url))
			{
				menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
			}
			else if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
			{
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			}
			else
			{
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio546069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class list is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a
	 * request is pending, it continues with the storage check; otherwise the request is dropped.
	 * Every code also reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // write settings permission
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist. Prev and next go to the service only when it holds this
	 * playlist; otherwise they only move this playlist's current index and redraw the list.
	 * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		final int id = v.getId();
		if (id == R.id.play)
		{
			// With no service connected yet, play, pause and stop do nothing.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) trackIndex = playlist.getCurrentIndex();
				intent.putExtra("com.belsavo.tangingood.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.belsavo.tangingood.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingCurrentPlaylist guarantees audioService is non-null inside this branch.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, 
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// resolveShuffleMode reads the stored mode first, so the toggle follows the preference
			// rather than the playlist field.
			if (resolveShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap advances one step and stores the new mode with a toast naming it.
			RepeatMode repeatMode = resolveRepeatMode();

			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Decodes context menu choices: the group id picks the action and the item id is the track
	 * index set in onPlaylistContextMenu. Every handled group returns true; unknown groups and
	 * item id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		if (trackIndex != -1)
		{
			AudioItem audioItem;

			switch (item.getGroupId()) {
				// Sound types need WRITE_SETTINGS first, then storage; each step passes the same
				// code so the chain ends in setRingtone for the matching type.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;

				case 4:
					if (shareEnabled)
					{
						String shareText = "";
						Intent shareIntent = null;

						if (playlist != null)
						{
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								shareText = buildNowPlayingText(audioItem);
								// Falls back to the activity title when the built text is empty.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
											ActivityTitles.getTitle(this, activityIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) startActivity(shareIntent);
					}
					break;

				// Download and play: builds a PendingIntent that later starts AudioService's PLAY
				// action for this track and playlist, carrying a second PendingIntent that reloads
				// this playlist file, and hands it to the cache service together with the
				// download.
				case 11:
					{
						if (playlist != null &&
								(audioItem =
								playlist.getItem(trackIndex)) != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								Intent autoplayServiceIntent;

								// Each PendingIntent takes its own code from
								// RequestCodeGenerator.next(); the system shares PendingIntents
								// whose intents and codes are equal, so distinct codes keep their
								// extras apart.
								int requestCode = RequestCodeGenerator.next();

								PendingIntent pi;
								autoplayServiceIntent = new Intent(
										"com.belsavo.tangingood.audio.action.PLAY",
										null, this, AudioService.class);
								autoplayServiceIntent.putExtra(
										"com.belsavo.tangingood.extra.TRACK_INDEX", trackIndex);
								autoplayServiceIntent.putExtra(
										"com.belsavo.tangingood.extra.PLAYER_TYPE", 0);
								autoplayServiceIntent.putExtra("com.belsavo.tangingood.extra.PLAYLIST_ID",
										playlist.id);
                                autoplayServiceIntent.putExtra(
                                        "com.belsavo.tangingood.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio546069_PlaylistManager.getActionPrefix());

								String itemTitle = audioItem.title;
								if (itemTitle != null && !itemTitle.isEmpty())
								{
									autoplayServiceIntent.putExtra(
											"com.belsavo.tangingood.extra.TITLE", itemTitle);
								}

								Intent playlistLoadIntent =
										Audio546069_PlaylistManager.createLoadIntent(
												this, "Audio546069_playlist.json");
								autoplayServiceIntent.putExtra(
										"com.belsavo.tangingood.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodeGenerator.next(),
												playlistLoadIntent, 0));

								pi = PendingIntent.getService(this,
										requestCode, autoplayServiceIntent, 0);
								if (pi != null)
								{

									// A bound cache service takes the call directly; otherwise a
									// DOWNLOAD intent starts it with the same url and autoplay
									// intent.
									if (audioCacheService != null)
									{
										audioCacheService.download(
												audioItem.url,
												false, true, pi);
									}
									else
									{
										Intent download = new Intent(
												"com.belsavo.tangingood.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										download.putExtra(
												"com.belsavo.tangingood.extra.FROM_URI",
												audioItem.url);
										download.putExtra(
												"com.belsavo.tangingood.extra.AUTOPLAY",
												true);
										download.putExtra(
												"com.belsavo.tangingood.extra.AUTOPLAY_INTENT",
												pi);
										startService(download);
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				// Download only, with AUTOPLAY false on the intent path.
				case 12:
					{
						if (playlist != null &&
								(audioItem =
								playlist.getItem(trackIndex)) != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(
											audioItem.url);
								}
								else
								{
									Intent download = new Intent(
											"com.belsavo.tangingood.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									download.putExtra(
											"com.belsavo.tangingood.extra.FROM_URI",
											audioItem.url);
									download.putExtra(
											"com.belsavo.tangingood.extra.AUTOPLAY",
											false);
									startService(download);
								}
							}
						}
					}
					break;

				// Cancel is sent only while the cache map says the url is queued or downloading;
				// the intent goes to FileDownloader through the cache service's context with the
				// url, a timestamp and the current cache filename.
				case 13: 
					{
						if (playlist != null &&
								audioCacheService != null &&
								(audioItem =
								playlist.getItem(trackIndex)) != null)
						{

							String fromUri = audioItem.url;

							if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0)
							{
								final CacheStatus status =
										audioCacheService.cacheMap.getStatus(fromUri);

								if (status == CacheStatus.QUEUED ||
										status == CacheStatus.DOWNLOADING)
								{
									Intent cancel = new Intent("com.belsavo.tangingood.FileDownloader.action.CANCEL",
											null, audioCacheService.getApplicationContext(),
											FileDownloader.class);

									cancel.putExtra("com.belsavo.tangingood.extra.FROM_URI", fromUri);

									cancel.putExtra("com.belsavo.tangingood.extra.TIMESTAMP",
											System.currentTimeMillis());

									cancel.putExtra(
											"com.belsavo.tangingood.extra.AUDIO_CACHE_FILENAME",
											audioCacheService.currentFilename);

									audioCacheService.startService(cancel);
								}
							}
						}
					}
					break;

				// Both groups play the chosen track through playTrack.
				case 14:
				case 15:
					{
						playTrack(trackIndex);
					}
					break;

				// Pause and stop act only if the service still holds this playlist with that track
				// current, because the menu reflects the state at the moment it was built.
				case 16:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))
					{
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, 
								audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex))
					{
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, 
								audioService.getClass());
						startService(intent);
					}
					break;

				// Play from start: for the current track the service seeks to 0 and the cache
				// value for its url is set to 0; for another track only the cache value is reset,
				// which needs the cache service. The list is redrawn only when something was
				// changed.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean isCurrentTrack =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
	
						boolean doUpdate = false;
						if (isCurrentTrack)
						{
							audioService.errorCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemValue(playlist.getItemUrl(
										trackIndex), 0);
							}
							doUpdate = true;
						}
						else 
						{
							if (audioCacheService != null)
							{
								audioCacheService.setItemValue(playlist.getItemUrl(
										trackIndex), 0);
								doUpdate = true;
							}
						}

						if (doUpdate)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the downloaded copy directly, or through a DELETE intent when the cache
				// service is not bound.
				case 19:
					{
						if (playlist != null &&
								(audioItem =
								playlist.getItem(trackIndex)) != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.delete(
										audioItem.url);
							}
							else
							{
								Intent delete = new Intent(
										"com.belsavo.tangingood.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								delete.putExtra(
										"com.belsavo.tangingood.extra.FROM_URI",
										audioItem.url);
								startService(delete);
							}
						}
					}
					break;

				// Remembers the item and shows the progress dialog; onPrepareDialog for id 3 then
				// starts the fetch.
				case 6:
					if (playlist != null &&
							(audioItem =
							playlist.getItem(trackIndex)) != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the views, restores the saved state and loads or builds the
	 * playlist.
	 *
	 * @param savedInstanceState the state saved by onSaveInstanceState(Bundle),
	 * or null
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Audio546069_activity_title);

		// The music controls come from a ViewStub; if inflation returns null the stub is hidden.
		ViewStub musicControlsViewStub = findViewById(R.id.music_controls);
		if (musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of an
			// assigned one.
			musicControlsViewStub.setInflatedId(View.NO_ID);

			if (musicControlsViewStub.inflate() == null)
			{
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The list view is required; these lines and several methods use it without a null check.
		playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Find the activityIndex
		String[] activityClassNames;

		// Searches the class list for this class by full name, so an entry Audio546069 matches the
		// package name plus .Audio546069; the index stays -1 if no entry matches.
		if (activityIndex == -1)
		{
			int index = -1;
			String myClassName = getClass().getName();

			Resources res = getResources();
			activityClassNames = res.getStringArray(R.array.activity_000_classes);

			String packagePrefix = getPackageName() + ".";

			int len = activityClassNames.length;
			for (int i = 0; i < len; i++)
			{
				String className = activityClassNames[i];
				String fullClassName = packagePrefix + className;

				if (myClassName.equals(fullClassName))
				{
					index = i;
					break;
				}
			}

			activityIndex = index;
		}

		// Load saved values
		//

        boolean disallowLoad = false;

		// Restore the saved state if it exists
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState; LastBad7Html holds
			// lastFailedUrl.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was pending at save time makes the reload below use max age 0.
			if (pendingTrackInfoItem != null) {
				disallowLoad = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();

        if (intent != null) {
			// A non-negative AutoPlayTrack extra asks to play that index once the service and
			// playlist are ready.
			pendingAutoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
        }

		startPlaybackPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file and any other is built at once from resources; while it is loading, its broadcast
		// delivers the playlist later.
		if (!Audio546069_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable)
			{
				needRefreshAction = true;
                // One day, or 0 while track info is shown or being fetched.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || disallowLoad) maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Built synchronously from four parallel string arrays (files, titles,
				// descriptions and types) with the resolved shuffle and repeat modes; the same id
				// and owner are used by expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Audio546069/playlist_0";

				expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;

				Resources res = getResources();
				expander.setEntries(res.getStringArray(R.array.Audio546069_track_files),
						res.getStringArray(R.array.Audio546069_track_titles),
						res.getStringArray(R.array.Audio546069_track_descriptions),
						res.getStringArray(R.array.Audio546069_track_types));

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				// Regenerate the adapter with the updated playlist
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start during loading the expandable flag is read now; after recreation
			// the saved values stay.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// The playlist is still being expanded
			if (Audio546069_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Setup volume control for media playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this,
            findViewById(R.id.contentAdLayout));

        // Last detected display rotation value is stored in displayRotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to use the toolbar theme's text color until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

	/**
	 * Creates the managed dialogs: id 2 shows track info from the audio_track_info layout, filled
	 * later in onPrepareDialog, and id 3 is an indeterminate progress dialog while info is
	 * fetched. Cancelling id 3 stops a running task and removes the dialog, so the next
	 * showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;
		ProgressDialog progDialog;
		switch (id)
		{
			case 2: // track info
				{
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					builder = new android.support.v7.app.AlertDialog.Builder(this);
					builder.setTitle(R.string.track_info_dialog_title);
					builder.setView(trackInfoView);
					builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() 
						{
							@Override
							public final void onClick(DialogInterface dialog,
									int whichButton)
							{
								showingTrackInfo = false;
							}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
					});
					dialog = builder.create();
				}
				break;
			case 3: // getting track info
				progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the list menu, shows share as an always-visible icon when enabled, and keeps
	 * refresh only when needRefreshAction is set. A refresh animation requested before the menu
	 * existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater itemInflater = getMenuInflater();
		itemInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(itemInflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showBanner(this,
            findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels a running info fetch and drops the service reference; both services were already
	 * unbound in onStop.
	 */
	@Override
	public void onDestroy()
    {
	    if (trackInfoTask != null)
	    {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
	    }
	    pendingTrackInfoItem = null;

		audioService = null;

	    super.onDestroy();
	}

	/**
	 * Handles the options menu. goto_current_track only shows the no-current-track toast, and
	 * refresh saves the scroll position and expands the playlist again. Shuffle items apply the
	 * mode and still pass to the superclass; repeat items return true only when a playlist exists.
	 */
	@Override	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, 
								audioService.getClass());
						startService(intent);
					}
				}
				return true;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.refresh:
				{
					saveScrollPosition();
					expandPlaylist();
				}
				return true;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);

			case R.id.repeat_mode_off:
                if (playlist != null)
                {
					setRepeatMode(RepeatMode.OFF, null);
					return true;
                }
				return super.onOptionsItemSelected(item);

			case R.id.repeat_mode_single:
                if (playlist != null)
                {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					return true;
                }
				return super.onOptionsItemSelected(item);

			case R.id.repeat_mode_all:
                if (playlist != null)
                {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					return true;
                }
				return super.onOptionsItemSelected(item);

			// Share prefers the service's now-playing text while a track is prepared, adding the
			// current item's url when shareable; then this playlist's current item; then the
			// activity title.
			case R.id.share:
				{
					String shareText = "";
					AudioItem currentItem;

					if (audioService != null && audioService.isPrepared())
					{
						String trackTitle = audioService.getNowPlayingText();
						// The no_track placeholder is never shared as a title.
						if (trackTitle != null && trackTitle.length() > 0 &&
								!trackTitle.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to,
									trackTitle);
						}

						currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (currentItem.isUrlShareable())
							{
								if (shareText.length() > 0) shareText += " ";
								shareText += currentItem.url;
							}
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}

					if (shareText.length() == 0)
					{
						shareText = getString(R.string.listening_to,
								ActivityTitles.getTitle(this, activityIndex));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				break;
	
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Scroll position and playback state are stored on every pause, and isRetainingInstance is
	 * reset.
	 */
	@Override
	public void onPause()
    {
		super.onPause();

        saveScrollPosition();

		isRetainingInstance = false;
	}

    /**
     * Prepares managed dialogs before each showing. For id 2 the artist, album, year, status and
     * description sections each have a heading, a line and a text view, shown only when their text
     * is non-empty. For id 3 it starts the info fetch: a StreamInfoTask for a live stream not
     * already failed, an AssetInfoTask for an asset file, and a RemoteInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
	    super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView, lineView, contentView;
        ScrollView scrollView;

		switch (id)
		{
			case 2: // track info
                if (showingTrackInfo && trackInfoView != null)
                {
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title falls back to track_has_no_title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    contentView = trackInfoView.findViewById(R.id.artist_text);
                    textView = (TextView)contentView;

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = trackInfoView.findViewById(R.id.album_text);
                    textView = (TextView)contentView;

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = trackInfoView.findViewById(R.id.year_text);
                    textView = (TextView)contentView;

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = trackInfoView.findViewById(R.id.shoutcast_text);
                    textView = (TextView)contentView;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = trackInfoView.findViewById(R.id.description_text);
                    textView = (TextView)contentView;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                final ScrollView fScrollView = scrollView;
                                // Scrolling is posted so it runs after the text is laid out,
                                // restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        fScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

			case 3: // getting track info
				if (pendingTrackInfoItem != null)
				{
					if (pendingTrackInfoItem.type.isLiveStream())
					{
						String url = pendingTrackInfoItem.url;

						// A url that already returned empty info is not fetched again; the dialog
						// shows the item's own fields at once.
						if (isNewFailedUrl(url))
						{
							final AudioItem getInfoItem = pendingTrackInfoItem;

							StreamInfoTask task = new StreamInfoTask(
									new StreamInfoListener()
									{
										@Override
										public void onStreamInfoResult(StreamInfo info, boolean isComplete)
										{
											// Partial results are ignored; only the complete one
											// replaces the progress dialog.
											if (!isComplete) return;

											// A result counts even when empty if the activity is
											// being recreated. Otherwise an empty result records
											// the url as failed and shows the item's own details.
											if ((info != null && info != StreamInfo.empty()) || isRetainingInstance)
											{
												lastFailedUrl = null;
												showTrackInfo(getInfoItem, info);
											}
											else
											{
												lastFailedUrl = getInfoItem.url;
												showTrackInfo(getInfoItem, info);
											}
										}
									});
							// Stored so cancelling the progress dialog or onDestroy can stop it.
							trackInfoTask = task;
							task.execute(new String[] { getInfoItem.url });
						}
						else
						{
							showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
						}
					}
                    else
                    {
						final AudioItem getInfoItem = pendingTrackInfoItem;

						// Listener for items that are not live streams: on the complete result it
						// fills artist, album and year from the metadata and swaps the dialogs on
						// the handler.
						MetadataListener listener =
							new MetadataListener()
							{
								@Override
								public void onMetadataResult(
										final MetadataWrapper metadata,
										boolean isComplete)
								{
									if (!isComplete) return;

									// Cleared on completion so a save after this point does not
									// restore a finished fetch.
									trackInfoTask = null;
									pendingTrackInfoItem = null;

									if (handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(3);

												trackInfoTitle = getInfoItem.title;
												trackInfoArtist = metadata.getArtist();
												trackInfoAlbum = metadata.getAlbum();
												trackInfoYear = metadata.getYear();
												trackInfoShoutcast = "";
												trackInfoDescription = getInfoItem.description;
												trackInfoScrollY = 0;

												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
							};

						// Asset items are opened from the app's assets, under the playlist's
						// audioFolder when one is set; folder audio and url a.mp3 give
						// audio/a.mp3.
						if (getInfoItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try
							{
								String assetPath = getInfoItem.url;
								String assetFolder = playlist.audioFolder;
								if (assetFolder != null && !"".equals(assetFolder))
								{
									assetPath = assetFolder + "/" + assetPath;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}
							catch (IOException e)
							{
								// A failed open closes the progress dialog and shows an error
								// toast instead of the info dialog.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);

											Toast.makeText(Audio546069.this,
													R.string.error_getting_track_information,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
	                    else
	                    {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { getInfoItem.url });
						}
                    }
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the progress dialog
					// closes with an error toast.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);

								Toast.makeText(Audio546069.this,
										R.string.error_getting_track_information,
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, both resolved
     * from the stored preference first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem menuItem = shuffleSubMenu.findItem(resolveShuffleMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
			    RepeatMode repeatMode = resolveRepeatMode();
                int menuItemId;
                switch (repeatMode)
                {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Codes 1, 2 and 3 come from ensureStoragePermissionThenSet and map to the ringtone,
		// notification and alarm types. A denied or empty result sets nothing.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// Cleared for every code, including those passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist it calls AdManager.reset and reads the manager's stored status:
	 * EXPANDED expands again and SAVED reloads the file with max age one day; any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

	    if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus playlistStatus = Audio546069_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
	    super.onResume();
	}

	/**
	 * Marks that the activity is being recreated, so the live-stream info listener accepts an
	 * empty result without recording the url as failed.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog, menu and title state under the keys onCreate reads back. pendingTrackInfoItem
	 * is written only when set, so its key is absent otherwise.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// absent and onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", trackTitle);
	}

	/**
	 * Binds the playback service unless it is bound or binding, binds the cache service, and
	 * registers each of the four local receivers not yet registered, then refreshes the controls.
	 * BIND_AUTO_CREATE creates a service that is not running.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.belsavo.tangingood.audio.action.START", null, this, 
					AudioService.class);
			intent.putExtra("com.belsavo.tangingood.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					BIND_AUTO_CREATE);
		}

		// Register audioServiceReceiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.belsavo.tangingood.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.belsavo.tangingood.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.belsavo.tangingood.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.belsavo.tangingood.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.belsavo.tangingood.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, intentFilter);
	        }
		}

		// Register setRingtoneReceiver
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.belsavo.tangingood.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.belsavo.tangingood.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, intentFilter);
			}
		}

		// Register playlistManagerReceiver
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter(
							"com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction(
					"com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}

		// Register audioCacheServiceReceiver
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.belsavo.tangingood.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

        // With no service connected yet, this shows the idle controls until onServiceConnected
        // refreshes them.
        refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache sync, unbinds both services and unregisters the receivers. Only the cache service
	 * reference is dropped here; audioService is dropped in onDestroy.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio546069_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceConnected)
		{
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Unregister audioServiceReceiver
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister setRingtoneReceiver
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister playlistManagerReceiver
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Unregister audioCacheServiceReceiver
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cleared so the views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls background alone; themeColor goes to applyThemeColors,
	 * where -1 means use the toolbar theme text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout musicControls =
					findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.belsavo.tangingood.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.belsavo.tangingood.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/** Reconciles the cache entries with the files and the playback state. */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Listens for the cache service's LOADED broadcast, which names the loaded file in an extra.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reconciles the cache entries once audio_cache.dat has loaded
			if ("audio_cache.dat".equals(intent.getStringExtra("com.belsavo.tangingood.extra.FILENAME")))
			{
				startCacheSync();
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, apply the resolved modes, sync it into the service, refresh the list and icons,
	 * and hand it to the service if the service followed the old playlist. LOADED also saves the
	 * playlist and refreshes the controls, while EXPANDED stops the refresh animation. NOT_LOADED
	 * starts an expansion, and ERROR with status ERROR_EXPANDING stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service is bound and has no playlist or this one
				boolean serviceFollowsPlaylist = true;

				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					serviceFollowsPlaylist = false;
				}

				// Modes are resolved before playlist is replaced, so the preference or the old
				// playlist decides them.
				RepeatMode repeatMode = resolveRepeatMode();
				ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist loadedPlaylist =
						Audio546069_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge new list with audioService list if they're different
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());

					// Written back after the modes and current index have been applied.
					savePlaylist();

					if (serviceFollowsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

                    refreshPlaybackUi();

					// A paused service restarts the time blink after the reload.
					if (audioService != null && isPlayingCurrentPlaylist())
					{
                        if (audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            scheduleBlink();
                        }
					}
				}
			}
			else if ("com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing was loaded from the file, so the playlist is built again through
				// expansion.
				expandPlaylist();
			}
			else if ("com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceFollowsPlaylist = true;

				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))
				{
					serviceFollowsPlaylist = false;
				}

				RepeatMode repeatMode = resolveRepeatMode();
				ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist expandedPlaylist =
						Audio546069_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge new list with audioService list if they're different
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());

					if (serviceFollowsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.belsavo.tangingood.Audio546069.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.belsavo.tangingood.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Updates the controls from playback broadcasts, but only while the service holds this
     * playlist; broadcasts about another playlist are dropped here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.belsavo.tangingood.broadcast.STATE_CHANGED".equals(action))
			{
				String statusString = intent.getStringExtra("com.belsavo.tangingood.extra.STATE");
				intent.getIntExtra("com.belsavo.tangingood.extra.PLAYER_TYPE", 0);

				PlaybackState status = PlaybackState.valueOf(statusString);
				// STATE is parsed by enum name. Preparing shows the new title and resets the time
				// to 0:00, Playing refreshes the seek bar and times, Paused starts the blink, and
				// Stopped resets the time and blanks a real title.
				switch (status)
				{
					case Preparing:
						{
							if (audioService != null)
							{
								String nowPlayingText = audioService.getNowPlayingText();
								setTrackTitle(nowPlayingText);
							}
							updatePlayPauseButtons(true);

                            stopBlink();

							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
						break;
					case Playing:
						{
                            refreshPlaybackUi();
							updatePlayPauseButtons(true);

                            stopBlink();
						}
						break;
					case Paused:
						{
							updatePlayPauseButtons(false);

							// Blink the current time while paused
                            scheduleBlink();
						}
						break;
					case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);

                            stopBlink();

                            // A real title is cleared to empty on stop, while the no_track
                            // placeholder is left as is.
                            if (trackTitle != null &&
                                    !trackTitle.equals(
                                    getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
						}
						break;
					default:
						break;
				}

				// Redrawn after every state change so the adapter rebinds its rows against the new
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.belsavo.tangingood.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions are ignored until a seek bar has been found, for example by
				// refreshPlaybackUi.
				if (seekBar != null)
				{
					int seekPosition =
							intent.getIntExtra("com.belsavo.tangingood.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.belsavo.tangingood.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
						intent.getStringExtra("com.belsavo.tangingood.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; while stopped, a new text blanks the title unless it
				// already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == PlaybackState.Stopped)
				{
                    if (trackTitle != null &&
                            !trackTitle.equals(
                            getString(R.string.no_track)))
                    {
						nowPlayingText = "";
                    }
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.belsavo.tangingood.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.belsavo.tangingood.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.belsavo.tangingood.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Background pass over this playlist that checks cached items against their files and the
	 * playback state. A pinned item whose file is gone loses its ready state, a downloaded item is
	 * marked ready when its file exists and reset to NONE when it does not. With a bound playback
	 * service, queued items are passed to download again when a network exists, stale playing
	 * marks become STOPPED, and the current track gets its live status. onPostExecute redraws the
	 * list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio546069 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheChanged = false;

			// Sync cache entries with the cache directory and with the
			// playback state of the current track
			if (activity.playlist != null &&
					activity.audioCacheService != null)
			{
				boolean sdcardMounted = false;

				// Read-only media still allows checking whether files exist.
				String storageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(storageState) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
				{
					sdcardMounted = true;
				}

				boolean networkAvailable = NetworkUtils.isNetworkAvailable();

				AudioItem currentItem = null;
				if (activity.audioService != null)
				{
					// When the service holds another playlist, currentItem becomes
					// AudioItem.empty() and currentPlaylist stays false, so the live status block
					// at the end of the loop is skipped.
					boolean currentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (currentPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) continue;

						String url = audioItem.url;


						CacheItem cacheItem;
						boolean isCurrentItem = false;

						// Urls are matched by AudioItem.getBaseUrl of both, ignoring case.
						if (currentItem != null && audioItem.url != null && currentItem.url != null)
						{
							String itemBaseUrl = AudioItem.getBaseUrl(audioItem.url);
							String currentBaseUrl = AudioItem.getBaseUrl(currentItem.url);
							isCurrentItem = itemBaseUrl.equalsIgnoreCase(currentBaseUrl);
						}

						if (activity.audioCacheService.contains(url))
						{
							cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.pinned)
							{
								// For pinned items, check existence and unpin if file has been
								// deleted from device

								boolean fileExists = false;

								if (sdcardMounted &&
										activity.audioCacheService != null &&
										cacheItem.filename != null &&
										cacheItem.filename.length() > 0)
								{
									File destFile = new File(activity.audioCacheService.getItemPath(url));
									if (destFile.exists())
									{
										fileExists = true;
									}
								}

								if (!fileExists)
								{
									activity.audioCacheService.setItemStateReady(url, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.status == CacheStatus.DOWNLOADED)
							{
								boolean fileExists = false;

								if (sdcardMounted &&
										activity.audioCacheService != null &&
										cacheItem.filename != null &&
										cacheItem.filename.length() > 0)
								{
									File destFile = new File(activity.audioCacheService.getItemPath(url));
									if (destFile.exists())
									{
										fileExists = true;
									}
								}

								// Pin downloaded items whose file exists, otherwise reset their status
								if (fileExists)
								{
									activity.audioCacheService.setItemStateReady(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheStatus.NONE);
								}
								cacheChanged = true;
							}

							CacheStatus cacheStatus = cacheItem.status;

							// With a network, a queued downloadable item is handed to download
							// again; otherwise a PLAYING or STREAMING mark on a row that is not
							// the service's current track becomes STOPPED.
							if (networkAvailable &&
									cacheStatus == CacheStatus.QUEUED)
							{
								if (audioItem.isDownloadable() &&
										!audioItem.type.isLiveStream())
								{
									activity.audioCacheService.download(
											audioItem.url);
								}
							}
							else if (!currentPlaylist ||
									!isCurrentItem)
							{
								if ((cacheStatus == CacheStatus.PLAYING ||
										cacheStatus == CacheStatus.STREAMING))
								{
									activity.audioCacheService.setItemStatus(url, CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// The current track gets STREAMING or PLAYING while playing and PAUSED
						// while paused, whether or not the cache already held an entry for it.
						if (currentPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(url, CacheStatus.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheStatus.PLAYING);
								}
								cacheChanged = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(url, CacheStatus.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the pinned and downloaded file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;

						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null) continue;

						String url = audioItem.url;


						CacheItem cacheItem;

						if (activity.audioCacheService.contains(url))
						{
							cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.pinned)
							{
								// For pinned items, check existence and unpin if file has been
								// deleted from device

								boolean fileExists = false;

								if (sdcardMounted &&
										activity.audioCacheService != null &&
										cacheItem.filename != null &&
										cacheItem.filename.length() > 0)
								{
									File destFile = new File(activity.audioCacheService.getItemPath(url));
									if (destFile.exists())
									{
										fileExists = true;
									}
								}

								if (!fileExists)
								{
									activity.audioCacheService.setItemStateReady(url, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.status == CacheStatus.DOWNLOADED)
							{
								boolean fileExists = false;

								if (sdcardMounted &&
										activity.audioCacheService != null &&
										cacheItem.filename != null &&
										cacheItem.filename.length() > 0)
								{
									File destFile = new File(activity.audioCacheService.getItemPath(url));
									if (destFile.exists())
									{
										fileExists = true;
									}
								}

								// Pin downloaded items whose file exists, otherwise reset their status
								if (fileExists)
								{
									activity.audioCacheService.setItemStateReady(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheStatus.NONE);
								}
								cacheChanged = true;
							}
						}
					}
				}
			}

			// Handed to onPostExecute, which redraws only when it is true.
			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
        protected final void onPostExecute(Object result)
		{
            final boolean cacheChanged = ((Boolean)result).booleanValue();

			// A cancelled task redraws nothing.
			if (!isCancelled())
			{
				if (cacheChanged && activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected when the playlists differ.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();

			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();

				// The comparison uses the field playlist, not the argument; both callers assign
				// the argument to playlist first, so both refer to the same object there.
				Playlist current = playlist;
				boolean unchanged = true;
				// unchanged stays true only when the service holds this very object or one with
				// every listed field equal.
				if (current != audioServicePlaylist)
				{
					if (current instanceof Playlist)
					{
						if (!ObjectUtils.areEqual(audioServicePlaylist.expandMode, current.expandMode) ||
								!ObjectUtils.areEqual(audioServicePlaylist.id, current.id) ||
								!ObjectUtils.areEqual(audioServicePlaylist.ownerClassName, current.ownerClassName) ||
								!ObjectUtils.areEqual(audioServicePlaylist.audioFolder, current.audioFolder) ||
								!ObjectUtils.areEqual(audioServicePlaylist.shuffleMode, current.shuffleMode) ||
								!ObjectUtils.areEqual(audioServicePlaylist.name, current.name) ||
								!ObjectUtils.areEqual(audioServicePlaylist.repeatMode, current.repeatMode) ||
								!ObjectUtils.areEqual(audioServicePlaylist.lastUpdated, current.lastUpdated) ||
								!ObjectUtils.areEqual(audioServicePlaylist.items, current.items) ||
								!ObjectUtils.areEqual(audioServicePlaylist.shuffledItems, current.shuffledItems))
						{
							unchanged = false;
						}
					}
					else
					{
						unchanged = false;
					}
				}

				if (!unchanged)
				{
					// When the service holds a different playlist the method returns here, without
					// handing over the new one.
					if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}

					// The service's index is kept if it still points at the service's current
					// item; otherwise the item is searched in the new list by equals and then by
					// url ignoring case, so a reordered list finds the track at its new position.
					int index = audioServicePlaylist.getCurrentIndex();

					// Find the service's current track in the new playlist,
					// first by item and then by url
					if (index == -1 ||
							!AudioItem.isSameItem(
							audioServicePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						index = -1;
						if (audioItem != null)
						{
				            if (loadedPlaylist.items != null)
				            {
				            	int count = loadedPlaylist.items.size();
				            	for (int i = 0; i < count; i++)
				            	{
				            		if (audioItem.equals(loadedPlaylist.items.get(i)))
				            		{
				            			index = i;
				            			break;
				            		}
				            	}
				            }

				            if (index == -1)
				            {
				            	String audioItemUrl = audioItem.url;
				            	if (loadedPlaylist.items != null && audioItemUrl != null)
				            	{
				            		int count = loadedPlaylist.items.size();
				            		for (int i = 0; i < count; i++)
				            		{
				            			if (audioItemUrl.equalsIgnoreCase(
				            					loadedPlaylist.items.get(i).url))
				            			{
				            				index = i;
				            				break;
				            			}
				            		}
				            	}
				            }
						}
					}

					// A miss leaves index -1, so the new playlist keeps its own current index.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Carries the service's playback state over to the new playlist.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist, which makes the new one its playlist.
			audioService.setPlaylist(loadedPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Creates or updates the adapter for playlist and restores the saved scroll row, then, with a
	 * service bound, runs a pending autoplay. AutoPlayTrack plays its index and
	 * startPlaybackPending plays track 0 when the service is stopped, or paused on another
	 * playlist; a playing service is left alone. The request is cleared afterwards either way.
	 */
	private void refreshPlaylistView()
	{
		boolean isCurrentPlaylist = false;

		if (playlistView == null) return;

		// Create an adapter and hook it up to the RecyclerView
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this, this, playlist);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		// With no playlist the method stops after updating the adapter.
		if (playlist == null) return;

		if (audioService != null)
		{
			// AutoPlayTrack takes precedence over startPlaybackPending when both are set.
			if (pendingAutoPlayTrack >= 0)
			{
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrack(pendingAutoPlayTrack);
				}
				else if (audioService.isPaused())
				{
					if (!isCurrentPlaylist) playTrack(pendingAutoPlayTrack);
				}

				pendingAutoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused())
				{
					if (!isCurrentPlaylist) playTrack(0);
				}
			}
			else
			{
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; distinct from getPreferences,
	 * which holds the scroll state.
	 */
	private SharedPreferences getPrefs()
	{
        return getSharedPreferences("com.belsavo.tangingood.AudioActivity",
                Context.MODE_PRIVATE);
	}

	/**
	 * Mode from the preference, else the playlist, else the service, else OFF. savedRepeatMode
	 * defaults a missing key to OFF, so the later fallbacks apply only when no preferences object
	 * is returned.
	 */
	private RepeatMode resolveRepeatMode() {
		RepeatMode repeatMode = savedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as resolveRepeatMode, ending with SEQUENTIAL; a missing key already reads as
	 * SEQUENTIAL.
	 */
	private ShuffleMode resolveShuffleMode()
	{
		ShuffleMode shuffleMode = savedShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf on the stored name; a name that is not a RepeatMode constant throws
	 * IllegalArgumentException.
	 */
	private RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeName = prefs.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name());
			return RepeatMode.valueOf(modeName);
		}

		return null;
	}

	private ShuffleMode savedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			String modeName = prefs.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			return ShuffleMode.valueOf(modeName);
		}

		return null;
	}

	/**
	 * Scrolls to the row stored by saveScrollPosition in this activity's own preferences, or row 0
	 * if none was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		int listIndex = 0;
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, along with the playlist's playback state
	 * name and current index.
	 */
	private void saveScrollPosition()
    {
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * True when a service is bound and holds the same playlist as this one, whatever its play
     * state; most playback UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Starts a fresh expansion: sets the manager's current playlist to one built from an expander
	 * with the id, modes and owner but no entries, then asks the manager service to expand from
	 * the four resource arrays and save to the playlist file. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
	 */
	private void expandPlaylist() 
	{
		Intent intent = new Intent(
				"com.belsavo.tangingood.Audio546069.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio546069_PlaylistManager.class);

		// Same id and owner as the playlist built in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio546069/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio546069_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio546069_track_files);

		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio546069_track_titles);

		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio546069_track_descriptions);

		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio546069_track_types);

		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.FILENAME",
                "Audio546069_playlist.json");
		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		// Start playlist expansion refresh animation
		startRefreshAnimation();
	}

	/**
	 * Asks the manager service to write the playlist file; the outcome arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.belsavo.tangingood.Audio546069.PlaylistManager.action.SAVE", null,
				this, Audio546069_PlaylistManager.class);
		intent.putExtra(
				"com.belsavo.tangingood.PlaylistManager.extra.FILENAME",
                "Audio546069_playlist.json");
		// The playlist travels through the manager's static current playlist rather than the
		// intent, so it is set before the service starts.
		Audio546069_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other value throws IllegalArgumentException, so
	 * callers, including the error toasts in setRingtone, must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Before Android M no runtime check exists, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service also
	 * counts as cellular.
	 */
	private boolean isCellularDevice()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return !(telephonyManager != null &&
				telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Needs writable media: MEDIA_MOUNTED_READ_ONLY counts as unmounted here, unlike in
	 * CacheSyncTask.
	 */
	private static boolean isExternalStorageMounted()
	{
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise records the request so
	 * onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops a request that has not started yet.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the text even when the view is absent, so onSaveInstanceState and the no_track checks
	 * still see it.
	 */
	private void setTrackTitle(String text)
    {
        trackTitle = text;
        if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
    }

	/**
	 * Syncs the seek bar, times, title and play and pause buttons with the service. When the
	 * service holds this playlist the seek bar is enabled and, for a prepared track, set to its
	 * duration and position and polled each second while playing. Otherwise everything resets to
	 * 0:00, no_track and the play button, the blink stops and the list is redrawn.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);

			if (audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when none is shown or it is the no_track placeholder.
				if (trackTitleView == null || trackTitle == null ||
						trackTitle.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String positionText;
				// A position of -1 shows the bar at 0 and the time 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTime(positionText);

				int duration = audioService.getDuration();
				setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

				if (audioService.isPlaying())
				{
					// progressRunnable reposts itself every second while the service keeps
					// playing.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags seek; the service seeks only if it still holds this
					// playlist, but the time text follows the drag either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}

		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlink();

		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}

    /**
     * On connect: takes the service from the LocalBinder, refreshes the controls and restarts the
     * blink if paused on this playlist. If the service has a non-empty playlist that is the same
     * as this one, the activity adopts the service's object; if it has none or an empty one, it
     * receives this playlist. Pending autoplay then runs and the icons are updated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			LocalBinder localBinder = (LocalBinder)service;
			audioService = (AudioService)localBinder.serviceRef.get();
			serviceConnected = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist())
			{
                if (audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    scheduleBlink();
                }
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopt the service's playlist when it is the same one
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's object means later changes here and in the
						// service act on one playlist.
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						// Regenerate the adapter with the updated playlist
						PlaylistAdapter adapter =
								(PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}

				// Pending autoplay runs here or in refreshPlaylistView, whichever first has both a
				// service and a playlist, under the same rule. Each one clears the request.
				if (pendingAutoPlayTrack >= 0)
				{
					// && binds tighter than ||, so a stopped service always plays and a paused one
					// only when it holds another playlist; a playing service is left alone.
					if (audioService.isStopped() || audioService.isPaused() &&
							!playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceConnected = false;
		}
	};

	/**
	 * On connect: switches the cache service to audio_cache.dat, first storing and saving the map
	 * of any other file it was using, merges this activity's own Audio546069_cache.dat into it
	 * through AudioCacheLoader, and starts the cache sync if the map was already in memory.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder serviceBinder)
		{
			LocalBinder localBinder = (LocalBinder)serviceBinder;
			audioCacheService = (AudioCacheService)localBinder.serviceRef.get();
			cacheServiceBound = true;
			// Without a map in memory for audio_cache.dat, the sync waits for its LOADED broadcast
			boolean cacheMapInPlace = AudioCacheService.getCacheMap("audio_cache.dat") != null;

			// Switch the cache service to this activity's cache file,
			// saving the cache currently in use
			if ("audio_cache.dat".length() > 0)
			{
				final String cacheFilename =
						"audio_cache.dat";

				if (audioCacheService.cacheMap != null)
				{
					if (!cacheFilename.equals(
							audioCacheService.currentFilename))
					{
						// With no current file the switch is made directly; otherwise the old map
						// is stored under its name and saved before switching.
						if (audioCacheService.currentFilename == null ||
								audioCacheService.currentFilename.length() <= 0)
						{
							audioCacheService.switchToFile(cacheFilename, true);
						}
						else
						{
							AudioCacheService.putCacheMap(
									audioCacheService.currentFilename,
									audioCacheService.cacheMap);

							audioCacheService.saveCache(
									audioCacheService.currentFilename);

							audioCacheService.switchToFile(cacheFilename, false);
						}
					}
				}
				else
				{
					audioCacheService.switchToFile(
							cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the cache service
			final String ownCacheFilename =
					"Audio546069_cache.dat";

			// Merging is skipped when the cache service reports the file as not found or it is
			// already the current file.
			if (ownCacheFilename.length() > 0 &&
					!AudioCacheService.isNotFound(audioCacheService, ownCacheFilename) &&
					!ownCacheFilename.equals(audioCacheService.currentFilename))
			{
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra(
						"com.belsavo.tangingood.extra.FILENAME",
						ownCacheFilename);
				intent.putExtra(
						"com.belsavo.tangingood.extra.MERGE_AND_DELETE",
						true);
				audioCacheService.startService(intent);
			}

			// Reconciles the cache entries with the files and the playback state
			if (cacheMapInPlace)
			{
				startCacheSync();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheLoadTask = null;
		}
	};

	private void stopBlink()
	{
		// Stops blinking and leaves the current time visible
		if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Posts the blink task once and marks the controller running, so repeated Paused broadcasts do
	 * not stack timers.
	 */
	private void scheduleBlink()
	{
		if (blinkController != null)
		{
			BlinkController controller = blinkController;
			if (!controller.running)
			{
				controller.handler.postDelayed(controller.task, controller.intervalMillis);
				controller.running = true;
			}
		}
	}

	/**
	 * Each run toggles the current time between visible and invisible through blinkVisible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? 
						View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time from the service position and reschedules itself each second
	 * until the service stops playing; a position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
        @Override
        public final void run()
        {
			if (audioService == null || seekBar == null) return;

			int playerPosition = audioService.getCurrentPosition();

			if (playerPosition != -1)
			{
				seekBar.setProgress(playerPosition);
				setCurrentTime(TimeFormatter.format(playerPosition));
			}
			else
			{
				seekBar.setProgress(playerPosition);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000L);
			}
        }
    };
}
