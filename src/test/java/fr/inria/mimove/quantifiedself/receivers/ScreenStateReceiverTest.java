/*
 * Runs MeasurementsService while the display is off and checks what it does to the screen. It
 * takes a wake lock and sets brightness to manual at 10. The screen-on broadcast releases the
 * lock, and the next screen-off restores the user's automatic mode and brightness of 200. A second
 * run right after a screen-off takes no wake lock.
 */
package fr.inria.mimove.quantifiedself.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;

/** A background sensing wakes a screen long off, dimmed, and gives the user's brightness back afterwards. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateReceiverTest {

	static void screen(Application app, boolean on) {
		// The display state changes before the broadcast, so a receiver that reads it sees the new
		// state; idling then lets the receiver run.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(on ? Display.STATE_ON : Display.STATE_OFF);
		app.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sensingWakesTheScreenDimmedOnlyLongAfterItWentOff() throws Exception {
		Application app = Host.device();
		ContentResolver settings = app.getContentResolver();
		// The user's own settings before sensing, which must be restored afterwards.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 200);
		// The display goes off without any ACTION_SCREEN_OFF broadcast, unlike the later case
		// where the screen has just been turned off.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
		Intent sensing = new Intent(app, MeasurementsService.class);
		Robolectric.buildService(MeasurementsService.class, sensing).create().startCommand(0, 1);

		// The wake lock the service took is the latest one created.
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wake.isHeld());
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
		// Dimmed: manual mode at brightness 10 while the lock is held.
		assertEquals(10, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
		screen(app, true);
		// The screen-on broadcast releases the service's lock.
		assertFalse(wake.isHeld());
		screen(app, false);
		// The next screen-off gives back automatic mode and brightness 200.
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertEquals(200, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));

		// the screen went off just now: the next sensing leaves it off
		ShadowPowerManager.clearWakeLocks();
		// A new service instance with start id 2, run just after the screen-off broadcast.
		Robolectric.buildService(MeasurementsService.class, sensing).create().startCommand(0, 2);
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}
}
