/*
 * A Cordova plugin that lets the web layer hold and release a single wake lock and prod the web
 * view so it keeps running. execute dispatches on the action name. "acquire" takes a screen-dim
 * lock when the first argument is true, otherwise a partial one, and also runs the web view
 * workaround. The other actions are "release", "disableOptimizations" and "setReleaseOnPause".
 * Only one lock lives in wakeLock: acquire refuses while it is set, and release clears it. On
 * pause and resume the same lock is released and reacquired when releaseOnPause is set, and reset
 * or destroy release it.
 */
package com.valrovo.android;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Method;

public class PowerManagement extends CordovaPlugin {

    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager = null;
    /**
     * Defaults to true, so a held lock is dropped while the app is paused unless the web layer
     * turns this off.
     */
    private boolean releaseOnPause = true;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.powerManager = (PowerManager) cordova.getActivity().getSystemService(Context.POWER_SERVICE);
    }

    /**
     * An unknown action returns false without sending a result. Each known action sends exactly
     * one result, and a JSONException from reading args becomes a JSON_EXCEPTION result.
     */
    public boolean execute(String action,JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("PowerManagementPlugin", "Plugin execute called - " + this.toString());
        Log.d("PowerManagementPlugin","Action is "+action);
        PluginResult result = null;
        try {
            if (action.equals("acquire")) {
                // For example, [true] takes a dim lock, while [] or [false] takes a partial lock.
                if (args.length() > 0 && args.getBoolean(0)) {
                    Log.d("PowerManagementPlugin", "Only dim lock");
                    result = acquire(PowerManager.SCREEN_DIM_WAKE_LOCK);
                } else {
                    result = acquire(PowerManager.PARTIAL_WAKE_LOCK);
                }
                // The workaround's own OK result is discarded, so the reply reflects only the
                // acquire.
                disableWebViewOptimizations();
            } else if (action.equals("release")) {
                result = release();
            } else if (action.equals("disableOptimizations")) {
                result = disableWebViewOptimizations();
            } else if (action.equals("setReleaseOnPause")) {
                try {
                    // The inner catch turns a missing or non-boolean first argument into ERROR
                    // rather than JSON_EXCEPTION.
                    this.releaseOnPause = args.getBoolean(0);
                    result = new PluginResult(Status.OK);
                } catch (Exception e) {
                    result = new PluginResult(Status.ERROR, "Could not set releaseOnPause");
                }
            } else {
                return false;
            }
        } catch (JSONException e){
            result = new PluginResult(Status.JSON_EXCEPTION,e.getMessage());
        }
        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Returns OK at once, while the work runs about one second later on the UI thread. It first
     * reflectively calls onShow on the named engine view class. If that class or method is missing
     * or the call throws, it dispatches a VISIBLE window visibility change to the engine view
     * instead.
     */
    private PluginResult disableWebViewOptimizations() {
        Log.d("PowerManagementPlugin", "Disable web view optimizations");
        new Thread() {
            @Override 
            public void run() {    
                try
                { 
                    Log.d("PowerManagementPlugin", "Inside disable web view optimizations");
                    Thread.sleep(1000);
                    PowerManagement.this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("PowerManagementPlugin", "Running disable web view optimizations");
                            View mainView = PowerManagement.this.webView.getEngine().getView();
                            try {
                                Class<?> xwalkClass = Class.forName("org.crosswalk.engine.XWalkCordovaView");
                                Method onShow = xwalkClass.getMethod("onShow", new Class[] {});
                                onShow.invoke(mainView);
                                Log.d("PowerManagementPlugin", "Try of disable web view optimizations");
                            } catch (Exception e) {
                                mainView.dispatchWindowVisibilityChanged(View.VISIBLE);
                                Log.d("PowerManagementPlugin", "Catch of disable web view optimizations");
                            }
                        }
                    });
                }catch(InterruptedException e){
                    Log.d("PowerManagementPlugin", "Interrupted disable web view optimizations");
                }
            }
        }.start();

        return new PluginResult(Status.OK);
    }

    @SuppressWarnings("deprecation")
    private PluginResult acquire(int level) {
        PluginResult result = null;
        
        if (this.wakeLock==null) {
            this.wakeLock = this.powerManager.newWakeLock(level, "PowerManagementPlugin");

            try {
                this.wakeLock.acquire();
                result = new PluginResult(Status.OK);
            } catch (Exception e) {
                this.wakeLock = null;
                result = new PluginResult(Status.ERROR,"Can't acquire wake-lock - check your permissions!");
            }
        } else {
            result = new PluginResult(Status.ILLEGAL_ACCESS_EXCEPTION,"WakeLock already active - release first");
        }
        return result;
    }
    
    /**
     * The field is cleared even when release throws, so the next acquire builds a fresh lock.
     * Calling it with no lock held returns an error result.
     */
    private PluginResult release() {
        PluginResult result = null;
        if (this.wakeLock!=null) {
            try {
                this.wakeLock.release();
                result = new PluginResult(Status.OK,"OK");
            } catch (Exception e) {
                result = new PluginResult(Status.ILLEGAL_ACCESS_EXCEPTION,"WakeLock already released");
            }
            this.wakeLock=null;
        } else {
            result = new PluginResult(Status.ILLEGAL_ACCESS_EXCEPTION,"No WakeLock active - acquire first");
        }
        return result;
    }
    
    /**
     * Releases without clearing the field, so onResume can reacquire the same lock object.
     */
    public void onPause(boolean multitasking) {
        if (this.releaseOnPause) {
            if (this.wakeLock != null) {
                this.wakeLock.release();
            }
        }
        super.onPause(multitasking);
    }
    
    public void onResume(boolean multitasking) {
        if (this.releaseOnPause) {
            if (this.wakeLock != null) {
                this.wakeLock.acquire();
            }
        }
        super.onResume(multitasking);
    }

    /**
     * Reset and destroy share release, and its result is discarded.
     */
    public void onReset() {
        release();
    }

    public void onDestroy() {
        release();
    }
    
}
