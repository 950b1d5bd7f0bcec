/*
 * Checks the PowerManagement plugin from the page's side: each test calls it through exec, then
 * reads its last reply and the wake lock that ShadowPowerManager saw created most recently. The
 * tests cover plain and dim locks, the error replies for a second acquire or a release with no
 * lock held, letting the lock go around activity pause and resume, and a step that is posted to
 * the main looper later.
 */
package com.valrovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class PowerManagementTest extends CordovaApp {

	private static void assertResult(Status status, String message, Results results) {
		PluginResult result = results.last();
		// PluginResult reports its status as an int, so the expected Status is compared by its
		// ordinal.
		assertEquals(status.ordinal(), result.getStatus());
		assertEquals(message, result.getStrMessage());
	}

	private static PowerManager.WakeLock lock() {
		return ShadowPowerManager.getLatestWakeLock();
	}

	@Test
	public void acquireAndReleaseWakeLock() throws Exception {
		assertResult(Status.OK, "OK", exec("PowerManagement", "acquire"));
		assertTrue(lock().isHeld());
		// The lock's flags are private, so they are read by reflection; a bare acquire asks for a
		// partial lock.
		assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) field(lock(), "mFlags"));
		assertResult(Status.ILLEGAL_ACCESS_EXCEPTION, "WakeLock already active - release first", exec("PowerManagement", "acquire", true));
		assertResult(Status.OK, "OK", exec("PowerManagement", "release"));
		assertFalse(lock().isHeld());
		assertResult(Status.ILLEGAL_ACCESS_EXCEPTION, "No WakeLock active - acquire first", exec("PowerManagement", "release"));

		// With true as its argument, acquire makes a dim screen lock instead.
		exec("PowerManagement", "acquire", true);
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK, (int) field(lock(), "mFlags"));
		assertTrue(lock().isHeld());
	}

	@Test
	public void releaseOnPauseFollowsTheActivity() throws Exception {
		exec("PowerManagement", "acquire");
		assertResult(Status.OK, "OK", exec("PowerManagement", "setReleaseOnPause", true));
		// With releaseOnPause on, pausing lets the lock go and resuming takes it again.
		controller.pause();
		assertFalse(lock().isHeld());
		controller.resume();
		assertTrue(lock().isHeld());

		exec("PowerManagement", "setReleaseOnPause", false);
		controller.pause();
		assertTrue(lock().isHeld());
		controller.resume();
		assertTrue(lock().isHeld());

		// With no argument there is no flag to read, so the call fails.
		assertResult(Status.ERROR, "Could not set releaseOnPause", exec("PowerManagement", "setReleaseOnPause"));
	}

	@Test
	public void disableOptimizationsRunsOnTheWebViewLater() throws Exception {
		assertResult(Status.OK, "OK", exec("PowerManagement", "disableOptimizations"));
		// About a second later its step is queued on the UI thread; idling runs it on the web view.
		Thread.sleep(1500);
		Looper main = activity.getMainLooper();
		// Not idle means the step is waiting in the queue; idle() then runs it.
		assertFalse(shadowOf(main).isIdle());
		shadowOf(main).idle();
	}
}
