/*
 * Opens the settings screen from Main's drawer and drives its preferences by clicking their rows
 * in the PreferenceFragment's list. It then checks the effects elsewhere: scheduled alarms, the
 * bottom bar and its icons, User.isSleeping and the home's noise display. openSettings runs before
 * each test and stores the controller, Main and the fragment that tap and dialogOf use. The
 * default SharedPreferences are shared state, both seeded and read by the tests.
 */
package fr.inria.mimove.quantifiedself.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.app.settings.ui.Settings;
import fr.inria.mimove.quantifiedself.commons.helpers.User;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.main.NavigationTest;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.receivers.AirAlarmReceiver;
import fr.inria.mimove.quantifiedself.receivers.SoundAlarmReceiver;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, opened from Main's drawer, and what each preference's readers do with it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Tests read back and seed the app's default preferences through this.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<Main> controller;
	private Main main;
	private PreferenceFragment screen;

	@Before
	public void openSettings() {
		NavigationTest.onboarded();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		controller = Host.start();
		main = controller.get();
		// Clears what Main started during the start, so follow opens the activity that the
		// drawer's settings item starts.
		shadowOf(main).clearNextStartedActivities();
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.settings, 0);
		Settings settings = Host.follow(main);
		ShadowLooper.idleMainLooper();
		// The preferences fragment is the one placed in the activity's content root.
		screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps the preference's row, as the user does. */
	private void tap(String key) {
		// Finds the row by comparing each adapter item by identity with the Preference, so a key
		// without a row clicks nothing; idling afterwards runs the work the click posted.
		ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(key))
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	private AlertDialog dialogOf(String key) {
		tap(key);
		// The preference's dialog exists only once the tap has shown it.
		return (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog();
	}

	private List<ScheduledAlarm> alarms() {
		// Robolectric's shadow lists the alarms that are set and not cancelled.
		return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void automaticSensingArmsThenCancelsBothAlarms() {
		// The first tap switches sensing on and arms two repeating alarms; the second switches it
		// off and cancels both.
		tap("automatic_sensing");
		assertTrue(prefs.getBoolean("automatic_sensing", false));
		assertEquals(2, alarms().size());
		for (ScheduledAlarm alarm : alarms()) {
			String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
			// Each alarm's interval matches its receiver: SoundAlarmReceiver repeats at
			// AUTOMATIC_SENSING_PERIOD, the other at AIR_AUTOMATIC_SENSING_PERIOD, and the next
			// assertion checks that the other is AirAlarmReceiver.
			assertEquals(receiver.equals(SoundAlarmReceiver.class.getName()) ? Constants.AUTOMATIC_SENSING_PERIOD
					: Constants.AIR_AUTOMATIC_SENSING_PERIOD, alarm.interval);
			assertTrue(receiver.equals(SoundAlarmReceiver.class.getName()) || receiver.equals(AirAlarmReceiver.class.getName()));
		}
		tap("automatic_sensing");
		assertFalse(prefs.getBoolean("automatic_sensing", true));
		assertEquals(0, alarms().size());
	}

	@Test
	public void bottomBarAndEachQuickAccessIconShowOrHide() {
		View bar = main.findViewById(R.id.action_bar);
		// Hiding the bar also hides its separator at once; tapping again shows the bar.
		tap("bottom_action_bar");
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.action_bar_separator).getVisibility());
		tap("bottom_action_bar");
		assertEquals(View.VISIBLE, bar.getVisibility());

		String[] keys = { "today_icon", "statistics_icon", "maps_icon", "journey_icon", "routes_icon", "photo_icon" };
		int[] icons = { R.id.home, R.id.statistics, R.id.map, R.id.journey, R.id.route, R.id.photo };
		// keys and icons are parallel arrays: tapping the key at index i hides the icon at index
		// i.
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
			assertEquals(keys[i], View.GONE, main.findViewById(icons[i]).getVisibility());
		}
		// The layout is checked after a pause and resume: with all six icons hidden there is no
		// separator and the content has a zero bottom margin.
		controller.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.action_bar_separator).getVisibility());
		assertEquals(0, ((ViewGroup.MarginLayoutParams) main.findViewById(R.id.container_body).getLayoutParams()).bottomMargin);

		// Showing one icon again brings back the separator and a positive bottom margin after the
		// next resume.
		tap("maps_icon");
		assertEquals(View.VISIBLE, main.findViewById(R.id.map).getVisibility());
		controller.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar_separator).getVisibility());
		assertTrue(((ViewGroup.MarginLayoutParams) main.findViewById(R.id.container_body).getLayoutParams()).bottomMargin > 0);
	}

	@Test
	public void sleepHoursPickedInSettingsAreTheHoursUserIsSleepingReads() {
		// One dialog holds both pickers; OK saves a sleep range of 23:00 to 6:30.
		AlertDialog picker = dialogOf("SleepStart");
		((TimePicker) picker.findViewById(R.id.startTimePicker)).setHour(23);
		((TimePicker) picker.findViewById(R.id.endTimePicker)).setHour(6);
		((TimePicker) picker.findViewById(R.id.endTimePicker)).setMinute(30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The range wraps past midnight: hours 23, 0 and 6 count as sleeping, and 22, 7 and 12 do
		// not.
		assertTrue(User.isSleeping(null, 23) && User.isSleeping(null, 0) && User.isSleeping(null, 6));
		assertFalse(User.isSleeping(null, 22) || User.isSleeping(null, 7) || User.isSleeping(null, 12));

		// Reopening shows the saved times. Cancelling after moving the start to 20 keeps "23:0",
		// the hour and minute stored without zero padding.
		AlertDialog again = dialogOf("SleepStart");
		assertEquals(23, ((TimePicker) again.findViewById(R.id.startTimePicker)).getHour());
		assertEquals(30, ((TimePicker) again.findViewById(R.id.endTimePicker)).getMinute());
		((TimePicker) again.findViewById(R.id.startTimePicker)).setHour(20);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("23:0", prefs.getString("SleepStart", null));

		// a value that is no time: the fallback hours, 0 to 8
		prefs.edit().putString("SleepStart", "sleep_start_9").putString("SleepEnd", "").commit();
		assertTrue(User.isSleeping(null, 0) && User.isSleeping(null, 8));
		assertFalse(User.isSleeping(null, 23));
	}

	@Test
	public void displayOptionShowsTheLevelAsAFaceInsteadOfTheNumber() {
		Date now = new Date();
		// Seeds a noise refresh of 62, type LOUD, dated now, so the home has a current level to
		// show.
		prefs.edit().putString("NOISE_REFRESH_TIME", DateUtils.getDateInDBFormat(now))
				.putString("NOISE_REFRESH_DAY", DateUtils.dayToParamFormat(now)).putString("NOISE_REFRESH_TYPE", "LOUD")
				.putInt("NOISE_REFRESH_VALUE", 62).commit();
		AlertDialog options = dialogOf("display_icon_option");
		// Item 1 of the option list selects the face display, read back below as option 1.
		options.getListView().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, Settings.dislayIconOption(prefs));

		// Going to statistics and back to home shows the home again after the option changed.
		main.findViewById(R.id.statistics).performClick();
		main.findViewById(R.id.home).performClick();
		ShadowLooper.idleMainLooper();
		View noise = main.findViewById(R.id.noiseCircularView);
		// The face icon replaces the number layout, while the description text still starts with
		// the value 62.
		assertEquals(View.VISIBLE, noise.findViewById(R.id.pollutionIcon).getVisibility());
		assertEquals(View.GONE, noise.findViewById(R.id.pollutionValueLayout).getVisibility());
		assertTrue(((TextView) main.findViewById(R.id.soundDescriptionTextView)).getText().toString().startsWith("62 "));
	}
}
