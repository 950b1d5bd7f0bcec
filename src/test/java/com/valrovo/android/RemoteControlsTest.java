/*
 * Robolectric tests that drive the RemoteControls plugin through exec calls and check what
 * PlayerService produces: the notification posted under id 1, the media session's internal fields,
 * the metachanged broadcasts, and the action strings sent to the JS callback. The service and
 * callback fields are set separately in each test. startPlayer must bind the service before the
 * first setAudioInfo. After each call that posts work, the main looper is idled so that
 * connections, broadcasts and updates have run before anything is asserted.
 */
package com.valrovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class RemoteControlsTest extends CordovaApp {

	/**
	 * Set by bindPlayerService. session() reads the service through it, and the cancel test
	 * destroys it to run PlayerService's teardown.
	 */
	private ServiceController<PlayerService> service;
	/**
	 * The Results of setCallback. It stays null until startPlayer or an explicit setCallback, so
	 * received() must not run before either.
	 */
	private Results callback;

	/** setAudioInfo's arguments as the page sends them; index 6 is not read. */
	private static Object[] info(String song, String artwork, boolean playing) {
		// Index 7 picks the middle action's label. With playing true the notification shows Undo,
		// Pause, Stop; with false it shows Undo, Play, Stop.
		return new Object[] {"Album", "Artist", song, artwork, 10, 100, null, playing, "Undo", "Pause", "Play", "Stop"};
	}

	/** Android's part: the bound service hands its binder to the plugin's connection. */
	private void bindPlayerService() {
		service = Robolectric.buildService(PlayerService.class).create();
		// Without this mapping, the plugin's bindService for PlayerService would not be answered
		// with this instance's binder, and session() would read a service the plugin never talks
		// to.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, PlayerService.class), service.get().onBind(null));
	}

	/** setCallback, then a first setAudioInfo that starts and binds PlayerService. */
	private void startPlayer() throws Exception {
		bindPlayerService();
		callback = exec("RemoteControls", "setCallback");
		setAudioInfo(info("Song 1", "", true));
	}

	private void setAudioInfo(Object... args) throws Exception {
		exec("RemoteControls", "setAudioInfo", args);
		// setAudioInfo's effects arrive through posted work, so idling here lets the notification
		// and broadcasts exist before they are asserted.
		shadowOf(activity.getMainLooper()).idle();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing is posted under id 1, which the cancel test relies on.
		return shadowOf(nm).getNotification(1);
	}

	private List<Intent> metaChanged() {
		List<Intent> sent = new ArrayList<>();
		// The broadcast history builds up over a test, so index 0 is the first metachanged sent
		// and index 1 the second.
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents())
			if ("com.android.music.metachanged".equals(intent.getAction()))
				sent.add(intent);
		return sent;
	}

	private MediaSessionCompat session() throws Exception {
		return field(service.get(), "mediaSession");
	}

	/** What androidx keeps of a session that Robolectric's MediaController does not hand back. */
	private static <T> T kept(MediaSessionCompat session, String name) throws Exception {
		return field(field(session, "mImpl"), name);
	}

	/** The MEDIA control intent that PlayerService registers with AudioManager. */
	private PendingIntent mediaControlIntent() {
		// FLAG_NO_CREATE returns only an intent that already exists. It therefore finds one only
		// after PlayerService has created it.
		return PendingIntent.getBroadcast(activity, 0, new Intent("com.valrovo.android.control.MEDIA"), PendingIntent.FLAG_NO_CREATE);
	}

	/** The action strings the JS callback has received, each keeping the callback. */
	private List<String> received() {
		List<String> actions = new ArrayList<>();
		for (PluginResult result : callback.sent) {
			// Each event must keep the callback, or the next event could not reach the same JS
			// function.
			assertTrue(result.getKeepCallback());
			actions.add(result.getStrMessage());
		}
		return actions;
	}

	private void send(PendingIntent intent, Intent fillIn) throws Exception {
		// The fill-in's extras, such as a KeyEvent, are merged into the pending intent. A null
		// fill-in sends it unchanged.
		intent.send(activity, 0, fillIn);
		shadowOf(activity.getMainLooper()).idle();
	}

	private void broadcast(Intent intent) {
		activity.sendBroadcast(intent);
		shadowOf(activity.getMainLooper()).idle();
	}

	private static Intent key(int action, int code) {
		return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code));
	}

	@Test
	public void setAudioInfoShowsNotificationAndSession() throws Exception {
		File art = new File(activity.getCacheDir(), "art.png");
		try (FileOutputStream out = new FileOutputStream(art)) {
			// A 7x5 bitmap, so a large icon 7 pixels wide shows the artwork was loaded from this
			// file URL.
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		startPlayer();
		Application app = activity.getApplication();
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		setAudioInfo(info("Song 1", "file://" + art.getPath(), true));
		Notification n = notification();
		assertEquals("Album", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Song 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(7, ((BitmapDrawable) n.getLargeIcon().loadDrawable(activity)).getBitmap().getWidth());
		assertEquals("Undo", n.actions[0].title);
		assertEquals("Pause", n.actions[1].title);
		assertEquals("Stop", n.actions[2].title);
		MediaSessionCompat session = session();
		MediaMetadataCompat metadata = kept(session, "mMetadata");
		assertEquals("Song 1", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
		assertEquals("Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
		assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
		// The count of 2 asserted below means the artwork-only update sent no metachanged
		// broadcast. Index 1 is therefore Song 2's.
		assertEquals("Song 1", metaChanged().get(0).getStringExtra("track"));

		setAudioInfo(info("Song 2", "", false));
		n = notification();
		assertEquals("Song 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Still three actions while paused; only the middle label changes.
		assertEquals(3, n.actions.length);
		assertEquals("Play", n.actions[1].title);
		assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getController().getPlaybackState().getState());
		assertEquals("false", metaChanged().get(1).getStringExtra("playing"));

		// The same info again changes nothing.
		setAudioInfo(info("Song 2", "", false));
		assertSame(n, notification());
		assertEquals(2, metaChanged().size());
	}

	@Test
	public void notificationButtonsReachCallback() throws Exception {
		startPlayer();
		// The same info as startPlayer, so this call leaves the notification as it is.
		setAudioInfo(info("Song 1", "", true));
		Notification playing = notification();
		// The buttons are sent from the playing notification: Undo, Pause, Stop.
		send(playing.actions[0].actionIntent, null);
		send(playing.actions[1].actionIntent, null);
		send(playing.actions[2].actionIntent, null);
		setAudioInfo(info("Song 1", "", false));
		// After pausing, the middle button of the new notification reports PLAY.
		send(notification().actions[1].actionIntent, null);
		assertEquals(List.of("UNDO", "PAUSE", "STOP", "PLAY"), received());

		// The content intent, tapped on the notification, opens the Valrovo activity.
		send(playing.contentIntent, null);
		assertEquals(Valrovo.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void headphonesAndPhoneStateReachCallback() throws Exception {
		startPlayer();
		broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		// The state extra's value is passed to the callback as the action string.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", "RINGING"));
		assertEquals(List.of("HEADPHONESOFF", "RINGING"), received());
	}

	@Test
	public void mediaKeysReachCallback() throws Exception {
		startPlayer();
		// Through the manifest's receiver: only the key release is reported.
		broadcast(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		broadcast(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
		// A released STOP key is reported as PAUSE.
		broadcast(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
		// Through the media session.
		MediaSessionCompat.Callback sessionCallback = kept(session(), "mCallback");
		// HEADSETHOOK gives TOGGLE, PREVIOUS gives PREV, and REWIND, with no mapping, gives
		// UNKNOWN.
		sessionCallback.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		sessionCallback.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		sessionCallback.onMediaButtonEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_REWIND));
		// Through the MEDIA control intent registered with AudioManager.
		PendingIntent media = mediaControlIntent();
		// Unlike the receiver path, key presses sent to this intent are reported: STEP_BACKWARD as
		// UNDO and PLAY as PLAY.
		send(media, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD));
		send(media, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		assertEquals(List.of("NEXT", "PAUSE", "TOGGLE", "PREV", "UNKNOWN", "UNDO", "PLAY"), received());
	}

	@Test
	public void cancelAudioInfoStopsPlayerService() throws Exception {
		startPlayer();
		setAudioInfo(info("Song 1", "", true));
		// Cancelling both unbinds and stops the service, which the next two assertions check.
		exec("RemoteControls", "cancelAudioInfo");
		Application app = activity.getApplication();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		MediaSessionCompat session = session();
		// Destroying the service removes its notification, releases its wake lock and destroys its
		// session.
		service.destroy();
		assertNull(notification());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue((Boolean) kept(session, "mDestroyed"));

		// A player started again is sent the same info anew, once it is bound.
		bindPlayerService();
		setAudioInfo(info("Song 1", "", true));
		// One connection only: the earlier binding was released, not kept alongside the new one.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		setAudioInfo(info("Song 1", "", true));
		assertEquals("Song 1", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The plugin's onDestroy, when the app closes, lets go of a bound service too.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void playbackChannelIsCreatedOnce() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		PlayerService.registerNotificationChannel(activity);
		// Registering a second time must not add a channel, so the count stays 1.
		PlayerService.registerNotificationChannel(activity);
		assertEquals(1, nm.getNotificationChannels().size());
		NotificationChannel channel = nm.getNotificationChannel("notification_channel_playback");
		assertEquals("Player", channel.getName());
		assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
	}

	@Test
	public void eventsWithoutCallbackOrKeyOrArgumentsAreDropped() throws Exception {
		bindPlayerService();
		// setAudioInfo is called before any setCallback. The noisy broadcast then has no callback,
		// and nothing is sent on this call's Results.
		Results info = exec("RemoteControls", "setAudioInfo", info("Song 1", "", true));
		shadowOf(activity.getMainLooper()).idle();
		broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(info.sent.isEmpty());

		callback = exec("RemoteControls", "setCallback");
		// With three arguments, the title falls back to a fixed string and no metachanged
		// broadcast is sent.
		setAudioInfo("Album", "Artist", "Song 1");
		assertEquals("Audiokniha", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(metaChanged().isEmpty());

		// A media button intent without a KeyEvent extra, and a MEDIA intent sent with no fill-in,
		// must report nothing.
		broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON));
		PendingIntent media = mediaControlIntent();
		send(media, null);
		assertTrue(received().isEmpty());
	}
}
