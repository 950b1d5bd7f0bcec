/*
 * Checks the launched app: the web view shows the configured start page, and the File,
 * RemoteControls, RootFolder and PowerManagement plugins are all created.
 */
package com.valrovo.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.file.FileUtils;
import org.junit.Test;

public class StartTest extends CordovaApp {

	@Test
	public void startLoadsConfigAndCreatesPlugins() {
		assertTrue(webView.getUrl().endsWith("/www/index.html"));
		// The File plugin loads at start-up, before any page calls it.
		FileUtils loaded = FileUtils.getFilePlugin();
		assertNotNull(loaded);
		// The static handle and the manager's plugin are the same object.
		assertSame(loaded, plugins.getPlugin("File"));
		assertTrue(plugins.getPlugin("RemoteControls") instanceof RemoteControls);
		assertTrue(plugins.getPlugin("RootFolder") instanceof RootFolder);
		assertTrue(plugins.getPlugin("PowerManagement") instanceof PowerManagement);
	}
}
