/*
 * Receives media-button broadcasts for the component that RemoteControls registers with
 * AudioManager. It forwards only key-up events, and only to the broadcastReceiver of the running
 * PlayerService instance; it drops them when there is no instance or no receiver.
 */
package com.valrovo.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class RemoteControlsReceiver extends BroadcastReceiver {

	public RemoteControlsReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
			

		Log.i("RemoteControlsReceiver","Received action");
		
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			Log.i("RemoteControlsReceiver","Received action media button");
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	        // Key-downs and intents without a key event are ignored, so each press is forwarded
	        // once.
	        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
	        	Log.i("RemoteControlsReceiver","Received action media button key up");
	        	if (PlayerService.instance != null && PlayerService.instance.broadcastReceiver != null) {
	        		Log.i("RemoteControlsReceiver","Forwarding received intent to broadcast receiver");
	        		PlayerService.instance.broadcastReceiver.onReceive(context,intent);
	        	}
	        }
	    }
	} 
}
