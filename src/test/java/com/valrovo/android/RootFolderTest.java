/*
 * Tests the RootFolder plugin alongside the File plugin. getRootFolders lists the app's external
 * storage root and registers it as a File plugin filesystem, and resolve then asks the File plugin
 * to turn a cdvfile URL for that root into a native file URL. The static helpers are checked
 * against each external storage state that Robolectric sets.
 */
package com.valrovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.apache.cordova.file.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class RootFolderTest extends CordovaApp {

	/** Asks the File plugin, as a page would, what a cdvfile URL stands for. */
	private PluginResult resolve(String url) throws Exception {
		Results results = exec("File", "resolveLocalFileSystemURI", url);
		// The File plugin replies on another thread, so this polls every 50 ms, for up to 5
		// seconds, until a result arrives.
		for (int i = 0; i < 100 && results.sent.isEmpty(); i++)
			Thread.sleep(50);
		return results.last();
	}

	private JSONArray getRootFolders(Object... args) throws Exception {
		Results results = exec("RootFolder", "getRootFolders", args);
		assertEquals(PluginResult.Status.OK.ordinal(), results.last().getStatus());
		return new JSONArray(results.last().getMessage());
	}

	@Test
	public void getRootFoldersListsAndRegistersRoots() throws Exception {
		String root = activity.getExternalFilesDirs(null)[0].getAbsolutePath();
		String[] segments = root.split("/");
		String url = "cdvfile://localhost/" + segments[1] + segments[2] + "/";

		JSONArray list = getRootFolders();
		assertEquals(1, list.length());
		JSONObject first = list.getJSONObject(0);
		assertEquals(root, first.getString("path"));
		assertEquals("/" + segments[1] + "/" + segments[2], first.getString("name"));
		assertEquals("file://" + root + "/", new JSONObject(resolve(url).getMessage()).getString("nativeURL"));

		// Once registered, a later call only lists, unless it is asked to register again.
		List<?> filesystems = field(FileUtils.getFilePlugin(), "filesystems");
		// Dropping the filesystem that the first call added shows whether the next call registers
		// it again.
		filesystems.remove(filesystems.size() - 1);
		assertEquals(list.toString(), getRootFolders().toString());
		assertEquals(PluginResult.Status.ERROR.ordinal(), resolve(url).getStatus());
		assertEquals(list.toString(), getRootFolders(true).toString());
		assertEquals(PluginResult.Status.OK.ordinal(), resolve(url).getStatus());
	}

	@Test
	public void staticHelpersFollowExternalStorageState() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(RootFolder.isAvailable());
		assertTrue(RootFolder.isWritable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertTrue(RootFolder.isAvailable());
		assertFalse(RootFolder.isWritable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(RootFolder.isAvailable());
		assertFalse(RootFolder.isWritable());
		// The SD card path is the external storage directory with a trailing slash.
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", RootFolder.getSdCardPath());
	}
}
