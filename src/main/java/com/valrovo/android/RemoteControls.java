/*
 * Bridges JavaScript to a bound PlayerService: JavaScript keeps a callback with setCallback,
 * pushes now-playing metadata with setAudioInfo, and tears the service down with cancelAudioInfo.
 * The first setAudioInfo starts and binds the service, and the connection is asynchronous. Once
 * onServiceConnected hands back the service, later calls forward only the metadata that changed
 * since the last forwarded call. In the other direction, doCallback turns headset, media-button
 * and control intents into short action strings and sends them to the kept callback. The service
 * reaches doCallback through the reference it receives in setRemoteControls.
 */
package com.valrovo.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class RemoteControls extends CordovaPlugin {
	
    /**
     * The JavaScript callback kept from setCallback. doCallback sends nothing while it is null,
     * and each result keeps it open so it can fire many times.
     */
    private CallbackContext callbackContext;
	
	/**
	 * Set in initialize so the anonymous ServiceConnection can pass this plugin to the service;
	 * inside that class, plain this would be the connection.
	 */
	private RemoteControls that;
	/**
	 * Set in onServiceConnected and cleared on disconnect or cancel. setAudioInfo forwards
	 * metadata only while it is non-null.
	 */
	private PlayerService playerService;
	/**
	 * Becomes true as soon as bindService is called, before the connection arrives, so it does not
	 * mean playerService is ready.
	 */
	private boolean isBound = false;
	/**
	 * These fields cache the values last forwarded by setAudioInfo, which compares new values
	 * against them to skip unchanged updates. A null field never equals a new value, so it forces
	 * an update.
	 */
	private String lastAlbum = null;
	private String lastAlbumArtist = null;
	private String lastSong = null;
	private String lastArtworkPath = null;
	private Boolean lastPlaying = null;
	private Long lastSongPosition = null;
	private Long lastSongDuration = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		that = this;
	}
	
    /**
     * Executes the request and returns PluginResult.
     *
     * @param action          The action to execute.
     * @param args              JSONArray of arguments for the plugin.
     * @param callbackContext   The callback id used when calling back into JavaScript.
     * @return                  Always true.
     * @throws JSONException    
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Unknown actions match no branch and still return true, so Cordova never reports them as
        // invalid.
        if (action.equals("setCallback")) {
            this.setCallback(callbackContext);
        } else if (action.equals("setAudioInfo")) {
            this.setAudioInfo(callbackContext, args);
        } else if (action.equals("cancelAudioInfo")) {
            this.cancelAudioInfo();
        } 
        
        return true;
    }
	
	/**
	 * Any exception is only logged and no result is sent. For example, an intent without an action
	 * makes getAction().equals throw.
	 */
	public void doCallback(Intent intent) {
		try {
			if (this.callbackContext != null) {
				Log.i("RemoteControls", "do callback");
				
				// This value is sent for keys with no mapping, such as fast forward, rewind and
				// record, so JavaScript still gets a result for them.
				String action = "UNKNOWN";
				
				if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
					Log.i("RemoteControls", "becoming noisy");
					
					Log.i("RemoteControls", "headset off");
					action = "HEADPHONESOFF";
	            }
				else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
					KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					int eventAction = event.getAction(); 
					// Key-downs return without sending, so one press gives one result, sent on its
					// key-up.
					if (eventAction == KeyEvent.ACTION_DOWN) {
					    Log.d("RemoteControls", "ACTION_DOWN");
					    return;
					}
					else if (eventAction == KeyEvent.ACTION_UP) {
					    Log.d("RemoteControls", "ACTION_UP");
					}
					
				    switch (event.getKeyCode()) { 
				    	case KeyEvent.KEYCODE_MEDIA_PLAY: 
				    		action = "PLAY"; 
				    		break; 
				    	case KeyEvent.KEYCODE_MEDIA_PAUSE: 
				    		action = "PAUSE"; 
				    		break; 
				    	// Stop is reported as PAUSE, and the headset hook and play/pause keys both
				    	// map to TOGGLE.
				    	case KeyEvent.KEYCODE_MEDIA_STOP: 
				    		action = "PAUSE"; 
				    		break;
				    	case KeyEvent.KEYCODE_HEADSETHOOK: 
				    		action = "TOGGLE";
				    		break;
				    	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
				    		action = "TOGGLE";
				    		break; 
				    	case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: 
				    		break; 
				    	case KeyEvent.KEYCODE_MEDIA_REWIND: 
				    		break; 
				    	case KeyEvent.KEYCODE_MEDIA_NEXT: 
				    		action = "NEXT"; 
				    		break; 
				    	case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
				    		action = "PREV"; 
				    		break; 
				    	case KeyEvent.KEYCODE_MEDIA_RECORD: 
				    		break; 
				    	case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: 
				    		action = "UNDO";
				    		break;
				    } 
					
				}
				else if (intent.getAction().startsWith("com.valrovo.android.control")) {
					Log.i("RemoteControls", "control received");
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						action = bundle.getString("action");
						Log.i("RemoteControls", action);
						if (action.equals("MEDIA")) {
							KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
							// Unlike the media-button branch above, this one maps only key-downs.
							// A MEDIA key-up is sent as the literal "MEDIA".
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
							    switch (event.getKeyCode()) { 
							    	case KeyEvent.KEYCODE_MEDIA_PLAY: 
							    		action = "PLAY"; 
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_PAUSE: 
							    		action = "PAUSE"; 
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_STOP: 
							    		action = "PAUSE"; 
							    		break;
							    	case KeyEvent.KEYCODE_HEADSETHOOK: 
							    		action = "TOGGLE";
							    		break;
							    	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: 
							    		action = "TOGGLE";
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: 
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_REWIND: 
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_NEXT: 
							    		action = "NEXT"; 
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_PREVIOUS: 
							    		action = "PREV"; 
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_RECORD: 
							    		break; 
							    	case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: 
							    		action = "UNDO";
							    		break;
							    } 
							}
						}
					}
				}
				else {
					// Any other intent forwards its "state" extra. If the intent has no extras at
					// all, "UNKNOWN" is sent.
					Log.i("RemoteControls", "not headset");
					Bundle bundle = intent.getExtras();
					if (bundle != null) 
						action = bundle.getString("state");
				}		
			
				PluginResult result = new PluginResult(PluginResult.Status.OK, action);
		        // Keeping the callback lets the same JavaScript callback receive every later
		        // event.
		        result.setKeepCallback(true);
		        this.callbackContext.sendPluginResult(result);
			}
		} catch (Exception e) {
			Log.e("RemoteControls", e.toString());
		}
	}
	
	private void setCallback(CallbackContext callbackContext) {
		Log.d("RemoteControls", "setting callback on service");
		this.callbackContext = callbackContext;
	}
	
	private void setAudioInfo(CallbackContext callbackContext, JSONArray args) {

		// startService keeps the service running apart from the binding, and the binding delivers
		// the LocalBinder. playerService is still null on this first call, so the update below is
		// logged as unavailable and dropped.
		if (!isBound) {
			Activity activity = this.cordova.getActivity();
			Intent intent = new Intent(this.cordova.getActivity(), PlayerService.class);
			activity.startService(intent);
			activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			isBound = true;
		}
		
		try {
			
			String albumArtist;
			String album;
			String song;
			String artworkPath;
			Long songPosition;
			Long songDuration;
			Boolean playing;
			String undoLabel;
			String pauseLabel;
			String playLabel;
			String stopLabel;
			
			// Argument layout: 0 album, 1 album artist, 2 song, 3 artwork path, 4 position, 5
			// duration, 7 playing, 8 to 11 the undo, pause, play and stop labels. Index 6 is not
			// read. A missing index throws, and the catch below then skips the whole update.
			album = args.getString(0);
			albumArtist = args.getString(1);
			song = args.getString(2);
    		artworkPath = args.getString(3);
			
			songPosition = args.getLong(4);
			
			songDuration = args.getLong(5);
			
			playing = args.getBoolean(7);
			
			undoLabel = args.getString(8);
			pauseLabel = args.getString(9);
			playLabel = args.getString(10);
			stopLabel = args.getString(11);
			
			if (this.playerService != null) {
				
				Activity activity = this.cordova.getActivity();
	        	AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	        	// Re-registers RemoteControlsReceiver for hardware media keys on every update made
	        	// while the service is present.
	        	audio.registerMediaButtonEventReceiver(new ComponentName(activity.getPackageName(), RemoteControlsReceiver.class.getName()));
        	
				// Display info is sent when album, album artist, song, artwork path or playing
				// state differ from the last call; position and duration are not compared here.
				// For example, if only the position moves from 1000 to 2000, only
				// updateBluetoothInfo below runs.
				if (album == null || !album.equals(lastAlbum) || 
						albumArtist == null || !albumArtist.equals(lastAlbumArtist)
						|| song == null || !song.equals(lastSong) 
						|| artworkPath == null || !artworkPath.equals(lastArtworkPath)
						|| playing == null || !playing.equals(lastPlaying)) {
					
					Log.i("RemoteControls", "updating info on player service");
					playerService.updateInfo(album, song, artworkPath, playing, undoLabel, pauseLabel, playLabel, stopLabel);
				}

				// This second check ignores artwork but compares position and duration, so
				// progress changes reach only updateBluetoothInfo.
				if (album == null || !album.equals(lastAlbum) || 
					albumArtist == null || !albumArtist.equals(lastAlbumArtist) ||
					song == null || !song.equals(lastSong) || 
					songPosition == null || !songPosition.equals(lastSongPosition) || 
					songDuration == null || !songDuration.equals(lastSongDuration) || 
					playing == null || !playing.equals(lastPlaying)) {
					
					Log.i("RemoteControls", "updating bluetooth info on player service");
	                playerService.updateBluetoothInfo(album, albumArtist, song, songPosition, songDuration, playing);
				}
				
				// The cache is updated only when the service was present. Values dropped before
				// the connection therefore still count as changed on the next call.
				this.lastAlbum = album;
				this.lastAlbumArtist = albumArtist;
				this.lastSong = song;
				this.lastArtworkPath = artworkPath;
				this.lastPlaying = playing;
				this.lastSongPosition = songPosition;
				this.lastSongDuration = songDuration;
			
			}
			else {
				Log.e("RemoteControls", "player service not available");
			}

		} catch (Exception e) {
			Log.e("RemoteControls", e.toString());
		}
	}
	
	/**
	 * Returns true when the screen is off. It uses isScreenOn below KitKat Watch (API 20) and
	 * isInteractive from then on.
	 */
	private boolean isDimmed() {
		PowerManager pm = (PowerManager) this.cordova.getActivity().getSystemService(Context.POWER_SERVICE);
	    boolean isScreenOn;
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
	        isScreenOn = pm.isScreenOn();
	    else
	        isScreenOn = pm.isInteractive();
	
	    return !isScreenOn;
	}
	
	private void cancelAudioInfo() {
		try {
			// The service is unbound and then stopped, because startService alone keeps it alive.
			// isBound is reset only if both calls succeed; the stopped service and the cache are
			// dropped with it, so the next service is sent everything.
			if (isBound) {
				Activity activity = this.cordova.getActivity();
				Intent intent = new Intent(this.cordova.getActivity(), PlayerService.class);
				activity.unbindService(serviceConnection);
				activity.stopService(intent);
				
				isBound = false;
				playerService = null;
				// Clearing lastPlaying alone makes both change checks true on the next
				// setAudioInfo.
				lastPlaying = null;
			}
		} catch (Exception e) {
			Log.e("RemoteControls", e.toString());
		}	
	}
	
	@Override
	public void onDestroy() {
		Log.e("RemoteControls", "ON DESTROY");
		// Unbinds and stops the service before the plugin is destroyed.
		this.cancelAudioInfo();
	    super.onDestroy();
	}

	@Override
	public void onPause(boolean multitasking) {
	    super.onPause(multitasking);
	}
	
	@Override
	public void onResume(boolean multitasking) {
	    super.onResume(multitasking);
	}
	
	/**
	 * This connection is passed to both bindService and unbindService. The LocalBinder cast works
	 * only for a service running in this process. After the cast, the service gets this plugin and
	 * sets up its callback.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		 
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	Log.i("RemoteControls", "service connected");
        	playerService = ((PlayerService.LocalBinder) binder).getService();
        	playerService.setRemoteControls(that);
        	playerService.setCallback();
        }
 
        public void onServiceDisconnected(ComponentName className) {
        	Log.i("RemoteControls", "service disconnected");
        	// isBound stays true here. Because the binding used BIND_AUTO_CREATE, Android calls
        	// onServiceConnected again if the service is recreated.
        	playerService = null;
        }
    };

}
