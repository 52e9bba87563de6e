package fr.inria.mimove.quantifiedself.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.helpers.User;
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

import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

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

	/** Main runs its onboarding on a timer thread after a delay: wait for what it does. */
	static <T> T await(Callable<T> what) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			T it = what.call();
			if (it != null)
				return it;
			Thread.sleep(20);
		}
		throw new AssertionError("Main's onboarding did nothing");
	}

	static <T extends android.app.Activity> T follow(final Main main, Class<T> expected) throws Exception {
		Intent next = await(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(main).peekNextStartedActivity();
			}
		});
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Host.follow(main);
	}

	private static View page(AppTutorial tutorial, Class<?> type) {
		ViewPager pager = tutorial.getPager();
		while (!type.isInstance(tutorial.getSlides().get(pager.getCurrentItem()))) {
			tutorial.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
			ShadowLooper.idleMainLooper();
		}
		return tutorial.getSlides().get(pager.getCurrentItem()).getView();
	}

	private static void setTime(View page, int picker, int hour, int minute) {
		TimePicker time = (TimePicker) page.findViewById(picker);
		time.setHour(hour);
		time.setMinute(minute);
	}

	@Test
	public void firstStartRunsTheTutorialAndKeepsWhatTheUserChose() throws Exception {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		Main main = Host.start().get();
		AppTutorial tutorial = follow(main, AppTutorial.class);
		assertFalse(prefs.getBoolean("first_start", true));
		assertFalse(prefs.getBoolean("data_transfer_ambiciti", true));
		assertEquals("1.0", prefs.getString("current_version", ""));

		setTime(page(tutorial, WakeUpTimeFragment.class), R.id.endTimePicker, 6, 30);
		setTime(page(tutorial, BedTimeFragment.class), R.id.startTimePicker, 22, 45);
		View choices = page(tutorial, SetupGuideStepCheckboxesFragment.class);
		choices.findViewById(R.id.automaticSensingCheckbox).performClick();
		choices.findViewById(R.id.sendModeCheckbox).performClick();
		ShadowLooper.idleMainLooper();
		while (tutorial.getPager().getCurrentItem() < tutorial.getSlides().size() - 1) {
			tutorial.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
			ShadowLooper.idleMainLooper();
		}
		assertTrue(shadowOf(tutorial).getLastRequestedPermission().requestedPermissions.length > 0);
		tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		assertTrue(tutorial.isFinishing());

		assertEquals("6:30", prefs.getString("SleepEnd", null));
		assertEquals("22:45", prefs.getString("SleepStart", null));
		assertTrue(User.isSleeping(null, 22) && User.isSleeping(null, 3) && User.isSleeping(null, 6));
		assertFalse(User.isSleeping(null, 21) || User.isSleeping(null, 7));
		assertTrue(prefs.getBoolean("automatic_sensing", false));
		assertFalse(prefs.getBoolean("send_mode", true));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void updateFromTheEarlierAppShowsItsPagesAndAsksAboutDataTransfer() throws Exception {
		prefs.edit().putBoolean("first_start", false).commit();
		final Main main = Host.start().get();
		AmbicitiFirstInstallation pages = follow(main, AmbicitiFirstInstallation.class);
		AlertDialog ask = await(new Callable<AlertDialog>() {
			public AlertDialog call() {
				for (Dialog shown : ShadowDialog.getShownDialogs()) {
					TextView message = (TextView) shown.findViewById(android.R.id.message);
					if (message != null && message.getText().toString().equals(main.getString(R.string.data_transfert_imaformation)))
						return (AlertDialog) shown;
				}
				return null;
			}
		});
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.getBoolean("data_transfer_ambiciti", true));
		assertFalse(prefs.getBoolean("first_start_ambiciti", true));

		ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		Class<?>[] expected = { FromScToAmbiciti.class, LocalizeFragment.class, FinishAmbicitiSetup.class };
		assertEquals(3, pager.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i);
			ShadowLooper.idleMainLooper();
			boolean shown = false;
			for (Fragment page : pages.getSupportFragmentManager().getFragments())
				shown |= expected[i].isInstance(page) && page.isResumed();
			assertTrue(expected[i].getSimpleName(), shown);
		}
		((Button) pager.findViewById(R.id.goButton)).performClick();
		assertTrue(pages.isFinishing());
	}

	@Test
	public void laterUpdateFixesSleepHoursAndJourneysThenShowsPermissionIntro() throws Exception {
		prefs.edit().putBoolean("first_start", false).putBoolean("first_start_ambiciti", false)
				.putBoolean("data_transfer_ambiciti", false).putString("SleepStart", "sleep_start_1")
				.putString("SleepEnd", "sleep_end_2").commit();
		ExperimentHelper.getInstance().init(app);
		Experiment old = new Experiment();
		old.setExperimentId("0a1b2c3d");
		old.setName("Old journey");
		old.setSendToServer(false);
		ExperimentHelper.getInstance().insertExperiment(old);

		Main main = Host.start().get();
		PermissionIntro intro = follow(main, PermissionIntro.class);
		assertEquals("22:00", prefs.getString("SleepStart", null));
		assertEquals("07:00", prefs.getString("SleepEnd", null));
		assertTrue(User.isSleeping(null, 23) && User.isSleeping(null, 7));
		assertFalse(User.isSleeping(null, 8));
		assertTrue(ExperimentHelper.getInstance().getExperimentById("0a1b2c3d").isSendToServer());
		assertFalse(prefs.getBoolean("first_install_marshmalllow", true));

		intro.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
		assertTrue(shadowOf(intro).getLastRequestedPermission().requestedPermissions.length > 0);
		intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
		assertTrue(intro.isFinishing());
	}
}
