package com.valrovo.android;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.file.FileUtils;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches Valrovo as Android would and hands the tests its Cordova plugins. */
@RunWith(RobolectricTestRunner.class)
public abstract class CordovaApp {

	protected ActivityController<Valrovo> controller;
	protected Valrovo activity;
	protected CordovaWebView webView;
	protected PluginManager plugins;

	/** What a plugin sends back to the page. */
	protected class Results extends CallbackContext {
		// The File plugin answers from another thread.
		final List<PluginResult> sent = new CopyOnWriteArrayList<>();

		Results() {
			super("test", webView);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			sent.add(result);
		}

		PluginResult last() {
			return sent.get(sent.size() - 1);
		}
	}

	@Before
	public void launch() throws Exception {
		// Each test is a new app process: the File plugin's static handle starts empty.
		Field filePlugin = FileUtils.class.getDeclaredField("filePlugin");
		filePlugin.setAccessible(true);
		filePlugin.set(null, null);
		controller = Robolectric.buildActivity(Valrovo.class).setup();
		activity = controller.get();
		webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
		plugins = webView.getPluginManager();
	}

	/** Reads a private field that the host keeps out of the public API. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null)
					throw e;
			}
		}
	}

	/** Calls a plugin as the web page's cordova.exec would, and returns what it sent back. */
	protected Results exec(String service, String action, Object... args) throws Exception {
		Results results = new Results();
		plugins.getPlugin(service).execute(action, new JSONArray(args).toString(), results);
		return results;
	}
}
