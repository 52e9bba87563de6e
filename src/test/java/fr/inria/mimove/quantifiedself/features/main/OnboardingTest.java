/*
 * Tests the onboarding that Main picks from the saved preferences: the tutorial on first start,
 * the pages for the update from the earlier app, and the permission intro after later updates.
 * Each test sets the preferences, starts through Host.start, and builds whatever activity
 * Host.onboarding names, after asserting its class. Waits poll through Host.until. The update test
 * also connects to the crowdsourcing service and reads back what it stored there.
 */
package fr.inria.mimove.quantifiedself.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowServerTask;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowValue;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSExperiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSOptIn;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Station;
import fr.inria.mimove.quantifiedself.commons.helpers.User;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.main.ui.AmbicitiFirstInstallation;
import fr.inria.mimove.quantifiedself.features.main.ui.AppTutorial;
import fr.inria.mimove.quantifiedself.features.main.ui.BedTimeFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.FinishAmbicitiSetup;
import fr.inria.mimove.quantifiedself.features.main.ui.FromScToAmbiciti;
import fr.inria.mimove.quantifiedself.features.main.ui.LocalizeFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.main.ui.PermissionIntro;
import fr.inria.mimove.quantifiedself.features.main.ui.SetupGuideStepCheckboxesFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.WakeUpTimeFragment;

import java.lang.reflect.Field;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The onboarding Main chooses after its delay: first start, the update from the earlier app, later updates. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Opens the activity Main's onboarding started, after its delay, at the start. */
	private static <T extends android.app.Activity> T follow(Class<T> expected) {
		// Asserts that the recorded onboarding intent names the expected class, then builds the
		// activity from that same intent so its extras carry over.
		assertEquals(expected.getName(), Host.onboarding.getComponent().getClassName());
		return Robolectric.buildActivity(expected, Host.onboarding).setup().get();
	}

	private static void next(android.app.Activity intro) {
		// Presses the intro library's next button and runs the looper so the pager actually moves.
		intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View page(AppTutorial tutorial, Class<?> type) {
		// Pages forward only, so the wanted slide type must lie at or after the current slide.
		while (!type.isInstance(tutorial.getSlides().get(tutorial.getPager().getCurrentItem())))
			next(tutorial);
		return tutorial.getSlides().get(tutorial.getPager().getCurrentItem()).getView();
	}

	private static void setTime(View page, int picker, int hour, int minute) {
		((TimePicker) page.findViewById(picker)).setHour(hour);
		((TimePicker) page.findViewById(picker)).setMinute(minute);
	}

	@Test
	public void firstStartRunsTheTutorialAndKeepsWhatTheUserChose() throws Exception {
		// a new process: no bias fetched yet
		Field lastCheck = ApplicationUtils.class.getDeclaredField("lastNetworkBiasCheck");
		lastCheck.setAccessible(true);
		lastCheck.set(null, 0L);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Host.start();
		AppTutorial tutorial = follow(AppTutorial.class);
		// Starting alone already clears the first-start and data-transfer flags and stores the
		// version, before any tutorial page is passed.
		assertFalse(prefs.getBoolean("first_start", true) || prefs.getBoolean("data_transfer_ambiciti", true));
		assertEquals("1.0", prefs.getString("current_version", ""));
		// Waits until a fetched bias is stored under the bias key.
		Host.until(() -> "2.5".equals(prefs.getString("bias", null)));

		// Wake time 6:30 goes on the end picker and bed time 22:45 on the start picker.
		setTime(page(tutorial, WakeUpTimeFragment.class), R.id.endTimePicker, 6, 30);
		setTime(page(tutorial, BedTimeFragment.class), R.id.startTimePicker, 22, 45);
		View choices = page(tutorial, SetupGuideStepCheckboxesFragment.class);
		// One click on each box flips its default, so automatic sensing ends on and send mode ends
		// off, as asserted below.
		choices.findViewById(R.id.automaticSensingCheckbox).performClick();
		choices.findViewById(R.id.sendModeCheckbox).performClick();
		// Pages to the last slide; passing through the slides must request permissions, which is
		// checked next.
		while (tutorial.getPager().getCurrentItem() < tutorial.getSlides().size() - 1)
			next(tutorial);
		assertTrue(shadowOf(tutorial).getLastRequestedPermission().requestedPermissions.length > 0);
		tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		assertTrue(tutorial.isFinishing());

		// Times set in the tutorial are stored as H:mm with no zero padding on the hour, as in
		// 6:30.
		assertEquals("6:30", prefs.getString("SleepEnd", null));
		assertEquals("22:45", prefs.getString("SleepStart", null));
		// isSleeping takes whole hours over a window that wraps midnight: with 22:45 to 6:30,
		// hours 22, 3 and 6 count, and 21 and 7 do not.
		assertTrue(User.isSleeping(null, 22) && User.isSleeping(null, 3) && User.isSleeping(null, 6));
		assertFalse(User.isSleeping(null, 21) || User.isSleeping(null, 7));
		assertTrue(prefs.getBoolean("automatic_sensing", false));
		assertFalse(prefs.getBoolean("send_mode", true));
		// Finishing the tutorial leaves exactly two alarms scheduled.
		assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	/** CSOptIn as the service's readers see it, with a value class they can make. */
	public static class OptIn extends GoFlowData<Station, OptIn.Answer> {
		public static String CS_CLASS_ID = CSOptIn.CS_CLASS_ID;

		public static class Answer extends GoFlowValue {
			public static final Integer CLASS_VERSION = 1;
			String deviceId;
			boolean accept;
		}
	}

	/** Waits until the crowdsourcing service holds an item of that class at the app's station. */
	private static <D extends GoFlowData> void stored(Class<D> type, Predicate<D> which) {
		Host.until(() -> {
			try {
				for (D item : new GoFlowServerTask<D>(type, "_station") {}.execute())
					if (which.test(item))
						return true;
				return false;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	private AlertDialog dataTransferDialog() {
		// Finds among the shown dialogs the one whose message equals the data transfer string
		// resource, and returns null if there is none.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) shown.findViewById(android.R.id.message);
			if (message != null && message.getText().toString().equals(app.getString(R.string.data_transfert_imaformation)))
				return (AlertDialog) shown;
		}
		return null;
	}

	@Test
	public void updateFromTheEarlierAppShowsItsPagesAndSendsTheDataTransferAnswer() {
		// Only first_start is cleared, leaving the other flags unset so Main takes the path for
		// the update from the earlier app.
		prefs.edit().putBoolean("first_start", false).commit();
		Host.start();
		// connected, as after a measurement
		SendDataHelper.getInstance().connectCrowdsourcing(true);
		// Waits for a sender client, so the data transfer answer has a connection to go through.
		Host.until(() -> GoFlowFactory.getSingleton().getSenderClient() != null);
		AmbicitiFirstInstallation pages = follow(AmbicitiFirstInstallation.class);
		Host.until(() -> dataTransferDialog() != null);
		// Accepting clears both flags and must store an opt-in with accept true for this device's
		// UID.
		dataTransferDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("data_transfer_ambiciti", true) || prefs.getBoolean("first_start_ambiciti", true));
		String device = GoFlowFactory.getSingleton().getDeviceInfo().getDeviceUID().toString();
		stored(OptIn.class, o -> o.getCrowdSourcedValue().accept && device.equals(o.getCrowdSourcedValue().deviceId));
		// the publisher the answer went through still carries the next push
		Experiment journey = new Experiment();
		// The id is the key the second stored() call looks for on the service.
		journey.setExperimentId("5e7a9b1c");
		SendDataHelper.getInstance().sendExperimentToServer(journey);
		stored(CSExperiment.class, e -> "5e7a9b1c".equals(e.getCrowdSourcedValue().getExperimentId()));

		ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		Class<?>[] expected = { FromScToAmbiciti.class, LocalizeFragment.class, FinishAmbicitiSetup.class };
		assertEquals(3, pager.getAdapter().getCount());
		// Selects each of the three pages in turn and runs the looper so the page is resumed
		// before its class and state are checked.
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i);
			ShadowLooper.idleMainLooper();
			Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertTrue(expected[i].isInstance(page) && page.isResumed());
		}
		// goButton is looked up inside the pager, on the last page selected, and must finish the
		// activity.
		pager.findViewById(R.id.goButton).performClick();
		assertTrue(pages.isFinishing());
	}

	@Test
	public void theDataTransferPromptWaitsForAMainThatIsStillOpen() {
		// Clears the first-start flags and leaves the data transfer and experiment fix flags
		// unset, so the delayed update steps still have work to do.
		prefs.edit().putBoolean("first_start", false).putBoolean("first_start_ambiciti", false)
				.putBoolean("first_install_marshmalllow", false).commit();
		Host.device();
		// Main goes through its whole lifecycle to destroy before the delayed steps run.
		Robolectric.buildActivity(Main.class).setup().pause().stop().destroy();
		// the delayed update steps run after Main is gone
		Host.until(() -> !prefs.getBoolean("first_fix_send_to_server_experiments", true));
		ShadowLooper.idleMainLooper();
		assertNull(dataTransferDialog());
	}

	@Test
	public void laterUpdateFixesSleepHoursAndJourneysThenShowsPermissionIntro() {
		// SleepStart and SleepEnd hold values that are not times, which the update must replace
		// with 22:00 and 07:00.
		prefs.edit().putBoolean("first_start", false).putBoolean("first_start_ambiciti", false)
				.putBoolean("data_transfer_ambiciti", false).putString("SleepStart", "sleep_start_1")
				.putString("SleepEnd", "sleep_end_2").commit();
		// An experiment stored with sendToServer false, which the update must turn to true.
		ExperimentHelper.getInstance().init(app);
		Experiment old = new Experiment();
		old.setExperimentId("0a1b2c3d");
		old.setSendToServer(false);
		ExperimentHelper.getInstance().insertExperiment(old);

		Host.start();
		PermissionIntro intro = follow(PermissionIntro.class);
		// The replacement values have zero-padded hours, unlike times saved by the tutorial.
		assertEquals("22:00", prefs.getString("SleepStart", null));
		assertEquals("07:00", prefs.getString("SleepEnd", null));
		// The end hour itself counts as sleeping: 7 for 07:00 here, as 6 did for 6:30 in the
		// tutorial test.
		assertTrue(User.isSleeping(null, 23) && User.isSleeping(null, 7));
		assertFalse(User.isSleeping(null, 8));
		assertTrue(ExperimentHelper.getInstance().getExperimentById("0a1b2c3d").isSendToServer());

		// One page forward must trigger the permission request.
		next(intro);
		assertTrue(shadowOf(intro).getLastRequestedPermission().requestedPermissions.length > 0);
		intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		assertTrue(intro.isFinishing());
	}
}
