/*
 * Runs a foreground service that keeps audio playback going and exposes it to the system. It shows
 * an ongoing media notification with undo, play or pause, and stop buttons. On API 21+ it
 * publishes track metadata and playback state through a media session, and on older devices
 * through a RemoteControlClient. onCreate builds the control PendingIntents, gets the AudioManager
 * and goes foreground. Clients reach the service through LocalBinder or the static instance, and
 * should call setRemoteControls before setCallback, since both the broadcast receiver and the
 * media session callback call doCallback on it. updateInfo and updateBluetoothInfo refresh the
 * shared notification builder and the session, and onDestroy undoes the registrations, the
 * notification and the wake lock.
 */
package com.valrovo.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;

import sk.martinus.valrovo.R;

public class PlayerService extends Service {

	private final IBinder mBinder = new LocalBinder();
    private NotificationManager notificationManager;
    /**
     * One id is shared by startForeground, notify and cancel, so each updateInfo replaces the
     * foreground notification instead of adding a second one.
     */
    private final int notificationId = 1;
    private RemoteControlClient remoteControlClient;
    private AudioManager audioManager;
    private PendingIntent mediaPendingIntent;
    /**
     * Cleared only when getting the AudioManager throws in onCreate; it is what the media button
     * register and unregister methods check.
     */
    private boolean mediaButtonAccess = true;
    /**
     * Created at most once, in setCallback, and unregistered in onDestroy when set.
     */
    public BroadcastReceiver broadcastReceiver;
    private PendingIntent pendingIntent;
    private PendingIntent playPendingIntent;
    private PendingIntent pausePendingIntent;
    private PendingIntent undoPendingIntent;
    private PendingIntent stopPendingIntent;
    private RemoteControls remoteControls;
    /**
     * Single builder kept across updates: created lazily in ensureBuilder and changed in place by
     * every later call, so stale fields and actions carry over unless overwritten.
     */
    private NotificationCompat.Builder builder;
	/**
	 * Acquired only on API 21+ in startForegroundWithNotification, released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
    private MediaSessionCompat mediaSession;

    private static final String NOTIFICATION_CHANNEL_ID = "notification_channel_playback";
    private static final String NOTIFICATION_CHANNEL_NAME = "Player";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Player notifications";

    public static PlayerService instance;

    /**
     * Acts only on API 26+. An existing channel is left as is and its lockscreen visibility is
     * just logged, so changes to the settings below reach only devices where the channel does not
     * yet exist.
     */
    public static void registerNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = notificationManager
                    .getNotificationChannel(NOTIFICATION_CHANNEL_ID);

            if(notificationChannel != null) {
                Log.i("PlayerService", "Channel " + notificationChannel.getLockscreenVisibility());
            }
            else {
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        NOTIFICATION_CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                channel.enableLights(true);
                channel.enableVibration(true);

                notificationManager.createNotificationChannel(channel);
            }

        }
    }

	/**
	 * Binder handed to clients bound to this service.
	 */
	public class LocalBinder extends Binder {

		/**
		 * Lets clients bound in the same process call the service's public methods directly.
		 */
		PlayerService getService() {
			return PlayerService.this;
		}
	}

	/**
	 * audioManager must be fetched before startForegroundWithNotification, because on pre-21
	 * devices that method registers the RemoteControlClient with it. pendingIntent is also needed
	 * there as the notification's content intent.
	 */
	@Override
	public void onCreate() {
		Log.i("PlayerService", "create");

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, Valrovo.class);
        // Tapping the notification opens the Valrovo activity; FLAG_UPDATE_CURRENT makes an
        // existing matching PendingIntent take this intent's extras.
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Static handle to the running service, set on each creation and cleared at destroy.
        instance = this;
        playPendingIntent = getPendingIntentFor("PLAY", 0);
        pausePendingIntent = getPendingIntentFor("PAUSE", 0);
        undoPendingIntent = getPendingIntentFor("UNDO", 0);
        stopPendingIntent = getPendingIntentFor("STOP", 0);
        // MEDIA is handed to the AudioManager as the media button receiver, so hardware buttons
        // arrive as a MEDIA broadcast.
        mediaPendingIntent = getPendingIntentFor("MEDIA", 0);

		try {
	        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		} catch (Exception e) {
			mediaButtonAccess = false;
			// can't get audio manager. No need to crash.
		}
		startForegroundWithNotification();
	}

	/**
	 * Called from setCallback once the receiver that handles the MEDIA broadcast is registered.
	 */
	public void registerMediaButtonEvent() {
		if (mediaButtonAccess)
			audioManager.registerMediaButtonEventReceiver(mediaPendingIntent);
	}

	public void unregisterMediaButtonEvent() {
		if (mediaButtonAccess)
			audioManager.unregisterMediaButtonEventReceiver(mediaPendingIntent);
	}

	private PendingIntent getPendingIntentFor(String action, int flag) {
		// The action name becomes the intent action suffix. For example "PAUSE" gives
		// com.valrovo.android.control.PAUSE, which is matched by the filter in setCallback, and
		// the extra repeats "PAUSE" for the receiver to read.
		Intent intent = new Intent("com.valrovo.android.control." + action);
		intent.putExtra("action", action);
		// All control broadcasts share request code 0 and differ only by action string, which is
		// enough to keep them distinct PendingIntents. With flag 0, an existing match is reused
		// with its original extras.
		return PendingIntent.getBroadcast(this, 0, intent, flag);
	}

	public void setRemoteControls(RemoteControls remoteControls) {
		this.remoteControls = remoteControls;
	}

	/**
	 * The receiver object is made once, but the filter and registration run on every call. Every
	 * matched broadcast is passed on to remoteControls.doCallback, including noisy-audio and
	 * phone-state intents.
	 */
	public void setCallback() {
		if (broadcastReceiver == null) {
			broadcastReceiver = new BroadcastReceiver() {
				@Override
	    		public void onReceive(Context context, Intent intent) {
					Log.i("PlayerService", "Broadcast receiver callback");
	    			String intentAction = intent.getAction();
	    			// Only the service's own control intents carry the "action" extra. Other
	    			// intents skip this block but still fall through to doCallback.
	    			if (intentAction.startsWith("com.valrovo.android.control")) {

	    	    	    Bundle extras = intent.getExtras();
	    	    	    if (extras != null) {
	    	    	        String action = extras.getString("action");
	    	    	        Log.i("PlayerService", action);
	    	    	        if (action.equals("STOP")) {
	    	    	        }
	    	    	    }
	    			}
	    			remoteControls.doCallback(intent);
	    		}
	    	};
		}
		// The receiver only hears these exact actions; a new control action needs an entry here as
		// well as a PendingIntent.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.AUDIO_BECOMING_NOISY");
		filter.addAction("android.intent.action.PHONE_STATE");
		filter.addAction("com.valrovo.android.control.UNDO");
		filter.addAction("com.valrovo.android.control.PAUSE");
		filter.addAction("com.valrovo.android.control.PLAY");
		filter.addAction("com.valrovo.android.control.STOP");
		filter.addAction("com.valrovo.android.control.MEDIA");
		registerReceiver(broadcastReceiver, filter);
		registerMediaButtonEvent();
	}

	/**
	 * The channel is registered before the builder is created, so the channel id exists on API
	 * 26+. Every call then re-applies the style and the fields below.
	 */
	private NotificationCompat.Builder ensureBuilder(String title, String text,  Boolean showAllActions) {
		if (builder == null) {
		    registerNotificationChannel(this);
		    builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID );
		}

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // The session exists only on API 21+ after startForegroundWithNotification. Compact-view
        // indices 0, 1 and 2 point to the three actions updateInfo adds: undo, play or pause, and
        // stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaSession != null) {
            Log.i("PlayerService", "Setting session on the media style");
            mediaStyle.setMediaSession(mediaSession.getSessionToken());

            if (showAllActions)
                mediaStyle.setShowActionsInCompactView(0, 1, 2);

        }
        builder.setStyle(mediaStyle);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(pendingIntent);
        builder.setWhen(0);
		builder.setOngoing(true);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setSmallIcon(R.drawable.ic_stat_notify_headphones_book);
		// Repeated notify calls with the same id update silently instead of alerting again.
		builder.setOnlyAlertOnce(true);

		return builder;
	}

	/**
	 * Returns early until onCreate has set notificationManager. For example, isPlaying true gives
	 * the actions undo, pause and stop, while false swaps in play at the same middle position.
	 */
	public void updateInfo(String title, String text, String image, Boolean isPlaying,
	                       String undoLabel, String pauseLabel, String playLabel, String stopLabel) {
		if (notificationManager == null)
			return;
		try {

		    ensureBuilder(title, text, true);

            // clear the previously added actions before adding the current ones
            try {
                // NotificationCompat.Builder offers no public way to drop actions, so its mActions
                // list is replaced by reflection. If the field is missing or inaccessible, the
                // exceptions are swallowed and each call adds three more actions.
                Field actions = builder.getClass().getDeclaredField("mActions");
                actions.setAccessible(true);
                actions.set(builder, new ArrayList<>());
            }
            catch (NoSuchFieldException e) { }
            catch (IllegalAccessException e)  { }

			builder.addAction(R.drawable.ic_action_fa_history, undoLabel, undoPendingIntent);
			if (isPlaying){
				builder.addAction(R.drawable.ic_action_fa_pause, pauseLabel, pausePendingIntent);
			} else {
				builder.addAction(R.drawable.ic_action_fa_play, playLabel, playPendingIntent);
			}
			builder.addAction(R.drawable.ic_action_fa_stop, stopLabel, stopPendingIntent);

			if (image != null) {
				Bitmap icon = BitmapFactory.decodeFile(image.replace("file://", ""));
				builder.setLargeIcon(icon);
			}

			// Any exception above is only logged, so the notification keeps its previous content.
			notificationManager.notify(notificationId, builder.build());
		} catch (Exception e) {
			Log.e("RemoteControls", e.toString());
		}
	}

	/**
	 * Branches on the same API level as startForegroundWithNotification, so it uses whichever of
	 * RemoteControlClient or media session was created. A null position or duration fails on
	 * unboxing and is caught and logged.
	 */
	public void updateBluetoothInfo(String album, String artist, String title,
			Long position, Long duration, Boolean isPlaying) {
		if (notificationManager == null || audioManager == null)
			return;
		try {
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                RemoteControlClient.MetadataEditor ed = remoteControlClient.editMetadata(true);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
                ed.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
                ed.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
                ed.apply();
                if (isPlaying) {
                    // Position is passed with playback speed 1.0 so the remote display can advance
                    // the time itself.
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING, position,
                            1.0f);
                } else {
                    remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
            } else {
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,album)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,duration)
                        .build();

                mediaSession.setMetadata(metadata);

                if (isPlaying) {
                    // Only the opposite transition is advertised: a playing state offers pause, a
                    // paused state offers play.
                    PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PAUSE)
                            .setState(PlaybackStateCompat.STATE_PLAYING, position, 1, SystemClock.elapsedRealtime())
                            .build();
                    mediaSession.setPlaybackState(state);
                } else {
                    PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                            .setActions(PlaybackStateCompat.ACTION_PLAY)
                            .setState(PlaybackStateCompat.STATE_PAUSED, position, 1, SystemClock.elapsedRealtime())
                            .build();
                    mediaSession.setPlaybackState(state);
                }
            }
			// Also sends the com.android.music.metachanged broadcast with the same fields, for
			// receivers that listen for that action; "playing" is sent as the string "true" or
			// "false".
			Intent i = new Intent("com.android.music.metachanged");
			i.putExtra("id", 1);
			i.putExtra("track", title);
			i.putExtra("artist", artist);
			i.putExtra("album", album);
			i.putExtra("playing", isPlaying.toString());
			sendBroadcast(i);

		} catch (Exception e) {
			Log.e("RemoteControls", e.toString());
		}
	}

	/**
	 * Called from onCreate. The null checks keep the session or RemoteControlClient from being
	 * created twice, and any exception is logged, leaving the service not in the foreground.
	 */
	private void startForegroundWithNotification() {

		try {
		    Log.i("PlayerService", "Starting foreground with notification");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (remoteControlClient == null) {
                    Log.i("PlayerService", "API " + Build.VERSION.SDK_INT + " lower then 21");
                    Log.i("PlayerService", "Using RemoteControlClient API.");
                    // The RemoteControlClient gets a broadcast PendingIntent built on
                    // ACTION_MEDIA_BUTTON.
                    remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, new Intent(
                            Intent.ACTION_MEDIA_BUTTON), 0));
                    audioManager.registerRemoteControlClient(remoteControlClient);
                }
            } else {
                if (mediaSession == null) {
                    Log.i("PlayerService", "API " + Build.VERSION.SDK_INT + " greater or equals 21");
                    Log.i("PlayerService", "Using MediaSession API.");

                    mediaSession = new MediaSessionCompat(this,
                            "PlayerServiceMediaSession");

                    // These flags ask for media buttons and transport controls to be routed to
                    // this session's callback.
                    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                    // onMediaButtonEvent passes the raw button intent to remoteControls and
                    // returns false. The other overrides only log and defer to the base
                    // implementation.
                    mediaSession.setCallback(new MediaSessionCompat.Callback() {
                        @Override
                        public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
                            Log.d("MEDIA CALLBACK", "onMediaButtonEvent called: " + mediaButtonEvent);
                            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                Log.d("MEDIA CALLBACK", "ACTION_DOWN");
                            }
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                Log.d("MEDIA CALLBACK", "ACTION_UP");
                            }

                            remoteControls.doCallback(mediaButtonEvent);
                            return false;
                        }

                        @Override
                        public void onSkipToNext() {
                            Log.d("MEDIA CALLBACK", "onSkipToNext called (media button pressed)");
                            super.onSkipToNext();
                        }

                        @Override
                        public void onPause() {
                            Log.d("MEDIA CALLBACK", "onPause called (media button pressed)");
                            super.onPause();
                        }

                        @Override
                        public void onPlay() {
                            Log.d("MEDIA CALLBACK", "onPlay called (media button pressed)");
                            super.onPlay();
                        }

                        @Override
                        public void onStop() {
                            Log.d("MEDIA CALLBACK", "onStop called (media button pressed)");
                            super.onStop();
                        }
                    });
                    // A session must be active to receive media button events.
                    mediaSession.setActive(true);
                }
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off; it has no timeout
                // and is held until onDestroy.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alx:BackgroundMode");
                wakeLock.acquire();
            }

            // Builds the first notification with no actions and no compact view; updateInfo adds
            // the buttons later.
            ensureBuilder("Audiokniha", "Valrovo", false);

            Log.i("PlayerService", "Starting foreground");
            startForeground(notificationId, builder.build());
            Log.i("PlayerService", "Started foreground");
        } catch (Exception e) {
		    Log.e("PlayerService", e.toString());
        }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("PlayerService", "Received start id " + startId + ": " + intent);
        return START_STICKY; // run until explicitly stopped.
    }

	@Override
    public void onDestroy() {
        Log.i("PlayerService", "destroy");
        instance = null;

	    if (broadcastReceiver != null)
	        unregisterReceiver(broadcastReceiver);
	    
	    unregisterMediaButtonEvent();
        // Releases whichever of RemoteControlClient or media session was created for this API
        // level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSession.release();
        }
        // Removes the foreground notification, and cancel clears the same id in case it was
        // re-posted by notify.
        stopForeground(true);
        notificationManager.cancel(notificationId);

        // Checked for null because the lock is acquired only on API 21+; it is then nulled so it
        // is not released a second time.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
