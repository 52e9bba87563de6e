/*
 * Sends ACTION_BOOT_COMPLETED and reads back the alarms it leaves. Without the automatic_sensing
 * preference there are none. With it there are two, one for each sensing period. Turning the
 * preference off while Main runs leaves none at the next boot.
 */
package fr.inria.mimove.quantifiedself.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.app.Constants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** After a reboot the alarms come back only with the user's consent, and switching off cancels them. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	static List<ShadowAlarmManager.ScheduledAlarm> boot() {
		Application app = RuntimeEnvironment.getApplication();
		// Delivered like the system broadcast. Idling the main looper lets the receiver run before
		// the alarms are read.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void rebootWithoutConsentArmsNothing() {
		assertTrue(boot().isEmpty());
	}

	@Test
	public void rebootRearmsBothAlarmsAndSwitchingOffCancelsThem() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("automatic_sensing", true).commit();
		List<ShadowAlarmManager.ScheduledAlarm> armed = boot();
		assertEquals(2, armed.size());
		// Comparing the sum of the intervals avoids depending on which alarm was scheduled first.
		assertEquals(Constants.AUTOMATIC_SENSING_PERIOD + Constants.AIR_AUTOMATIC_SENSING_PERIOD, armed.get(0).interval + armed.get(1).interval);

		// The preference is switched off with Main running; the boot after that must arm nothing.
		Host.start();
		prefs.edit().putBoolean("automatic_sensing", false).commit();
		assertTrue(boot().isEmpty());
	}
}
