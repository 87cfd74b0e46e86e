/*
 * Covers sharing a track and setting one as ringtone, notification sound or alarm sound from the
 * screen and its row context menus. Screen.launch opens the screen, optionally with a given
 * playlist. Screen.choose picks a context entry by title. Results are read back through the
 * started intents, toasts, local broadcasts from SetRingtoneService and the media store row of the
 * new default sound. The permission test checks the order of write-settings and storage requests
 * and shows that a refusal at either step starts no service.
 */
package com.belsavo.tangingood;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneTest
{
	/**
	 * Prefix of SetRingtoneService's action and extra names. Broadcast actions are recorded with
	 * it removed.
	 */
	private static final String SERVICE = "com.belsavo.tangingood.SetRingtoneService.";
	private final Host host = new Host();
	/**
	 * Used to grant or deny storage permission and to read which services were started.
	 */
	private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
	private Audio546069 activity;

	private String sharedText()
	{
		// Takes the next started activity off the shadow's queue, so each share is checked once.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsTheListeningToText()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		activity = Screen.launch(host);
		((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
		host.settle();
		assertTrue(host.service(AudioService.class).isPlaying());

		// The options menu shares the track now playing, while the row menu shares that row's
		// track.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to High Tone", sharedText());
		Screen.choose(activity, 1, R.string.audio_context_menu_share);
		assertEquals("Listening to Middle Tone", sharedText());
	}

	@Test
	public void ringtoneIsOfferedOnlyOnAPhone()
	{
		activity = Screen.launch(host);
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		// With a phone type, the row menu offers the ringtone entry. With none, it drops it.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals(Arrays.asList("Track info", "Play", "Set as ringtone", "Set as notification sound",
				"Set as alarm sound", "Share"), Screen.openMenu(activity, 0));
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(Screen.openMenu(activity, 0).contains("Set as ringtone"));
	}

	@Test
	public void eachSoundTypeMakesACopyOfTheTrackTheDefault() throws Exception
	{
		// Serves a 3-byte body at /song.mp3. No context is registered for /gone.mp3, so requests
		// for it fail with a 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange ->
		{
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		application.grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Tracks come in groups of four: file, title, description, type. That gives three rows
		// here.
		activity = Screen.launch(host, "tone_low.wav", "Low Tone", "", "asset", url + "/song.mp3", "Song", "", "remote",
				url + "/gone.mp3", "Gone", "", "remote");
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Keeps only the action's suffix, such as RINGTONE_SET or ERROR, in order of
				// arrival.
				results.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);

		int[] entries = { R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_ringtone, R.string.audio_context_menu_alarm_sound };
		int[] types = { RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE,
				RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS };
		String[] flags = { "is_alarm", "is_notification", "is_ringtone", "is_alarm" };
		for (int i = 0; i < 4; i++)
		{
			// i / 3 picks rows 0, 0, 0 then 1. The local tone is set as alarm, notification and
			// ringtone, then the served song as alarm.
			Screen.choose(activity, i / 3, entries[i]);
			host.settle();
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);
			// Looks up the new default's media row to check that its type flag is 1 and its path
			// lies under that type's folder.
			try (Cursor row = activity.getContentResolver().query(sound, new String[] { flags[i], "relative_path" }, null, null, null);
					InputStream copy = activity.getContentResolver().openInputStream(sound))
			{
				assertTrue(row.moveToFirst());
				assertEquals(1, row.getInt(0));
				assertTrue(row.getString(1).startsWith(folders[i]));
				// The copy of row 0's tone is expected to hold 32044 bytes, and the served song's
				// copy its 3 bytes.
				assertEquals(i < 3 ? 32044 : 3, copy.readAllBytes().length);
			}
		}
		// Row 2 points at the missing file, so this last attempt ends in ERROR.
		Screen.choose(activity, 2, R.string.audio_context_menu_notification_sound);
		host.settle();
		server.stop(0);
		// Four successes, then the failure, in the order the attempts were made.
		assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
	}

	/** Confirms the write-settings request and gives the settings screen it opens. */
	private IntentForResult writeSettingsScreen()
	{
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's click reach the activity before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		return screen;
	}

	@Test
	public void writeSettingsComesFirstThenStorageAndARefusalSetsNothing()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Screen.launch(host);
		AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
		// Write-settings access is refused, so choosing a sound first asks to open the settings
		// screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		Screen.choose(activity, 1, R.string.audio_context_menu_alarm_sound);
		// Cancelling on the settings screen ends the flow before storage permission is asked for.
		shadowOf(activity).receiveResult(writeSettingsScreen().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		Screen.choose(activity, 1, R.string.audio_context_menu_alarm_sound);
		IntentForResult screen = writeSettingsScreen();
		// Access is granted while the settings screen is open, so returning OK moves on to the
		// storage request.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		// Request code 3 accompanies the alarm request here. The grant then starts the service
		// with row 1's item and the alarm type.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		application.grantPermissions(WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(3, new String[] { WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = application.getNextStartedService();
		assertEquals("Middle Tone", ((AudioItem)set.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));

		application.denyPermissions(WRITE_EXTERNAL_STORAGE);
		Screen.choose(activity, 0, R.string.audio_context_menu_notification_sound);
		// The notification request arrives with code 2. Answering it with a denial leaves no
		// service started.
		activity.onRequestPermissionsResult(2, new String[] { WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(application.getNextStartedService());
	}

	@Test
	public void setRingtoneRefusesWithoutStorageALiveStreamAndARingtoneWithoutAPhone()
	{
		application.grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Row 1 is a live stream. External storage is not yet mounted, so the first attempt fails
		// on storage.
		activity = Screen.launch(host, "tone_low.wav", "Low Tone", "", "asset", "http://127.0.0.1:9/;", "Radio", "", "stream");
		Screen.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once storage is mounted, the stream row is refused for being live.
		Screen.choose(activity, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());

		shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// A bare item in group 1 with no phone present brings the ringtone refusal.
		RoboMenuItem ringtone = new RoboMenuItem(0);
		ringtone.setGroupId(1);
		activity.onContextItemSelected(ringtone);
		assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
		// None of the three refusals started the service.
		assertNull(application.getNextStartedService());
	}
}
