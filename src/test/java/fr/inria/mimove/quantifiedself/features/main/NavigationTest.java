/*
 * Tests Main's navigation under Robolectric. The drawer and the bottom bar either switch the
 * fragment in the body container or start activities, the info icon opens the help screen of the
 * visible section, and Back steps back through sections before asking to leave. Each test begins
 * in start(), which marks onboarding as done and builds Main. pick and tap clear the recorded
 * started activities before acting and run the main looper afterwards, so started() reads only
 * what the last action launched.
 */
package fr.inria.mimove.quantifiedself.features.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.settings.ui.Settings;
import fr.inria.mimove.quantifiedself.features.calibration.ui.Calibration;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.journey.ui.Experimentation;
import fr.inria.mimove.quantifiedself.features.main.ui.CreditsActivity;
import fr.inria.mimove.quantifiedself.features.main.ui.InfoActivity;
import fr.inria.mimove.quantifiedself.features.main.ui.JourneyInfoActivity;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.main.ui.MapInfoActivity;
import fr.inria.mimove.quantifiedself.features.main.ui.PollutionInfoActivity;
import fr.inria.mimove.quantifiedself.features.map.ui.NoiseMap;
import fr.inria.mimove.quantifiedself.features.photo.ui.CameraActivity;
import fr.inria.mimove.quantifiedself.features.routes.ui.MapRouteInfoMenuFragment;
import fr.inria.mimove.quantifiedself.features.routes.ui.RouteInfoActivity;
import fr.inria.mimove.quantifiedself.features.routes.ui.RoutesFragment;
import fr.inria.mimove.quantifiedself.features.statistics.ui.StatisticsFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Main's drawer, bottom bar, info icon and Back, and the help screens they open. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private Main main;
	private NavigationView drawer;

	/** A user who went through the onboarding already, so Main starts nothing by itself. */
	public static void onboarded() {
		// Sets the onboarding flags to false and current_version to 1.0, using commit so the
		// values are written before Main reads them on creation; it is public so other tests can
		// reuse it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_start", false).putBoolean("first_start_ambiciti", false)
				.putBoolean("data_transfer_ambiciti", false).putBoolean("first_fix_sleeping_hour", false)
				.putBoolean("first_fix_send_to_server_experiments", false)
				.putBoolean("first_install_marshmalllow", false).putString("current_version", "1.0").commit();
	}

	@Before
	public void start() {
		// Must run before Main is built, because the preferences decide whether Main starts any
		// onboarding.
		onboarded();
		main = Host.start().get();
		drawer = (NavigationView) main.findViewById(R.id.navigation_view);
	}

	private void pick(int item) {
		shadowOf(main).clearNextStartedActivities();
		// Acts as if the drawer item with that id were chosen; idling the looper lets the
		// resulting fragment switch or activity start finish before the asserts.
		drawer.getMenu().performIdentifierAction(item, 0);
		ShadowLooper.idleMainLooper();
	}

	private void tap(int view) {
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(view).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Fragment shown() {
		// The fragment now in the body container, or null when the container is empty.
		return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
	}

	private String started() {
		// Consumes the next recorded start; if nothing was started, getComponent is called on null
		// and the test fails.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	private void section(Class<?> fragment, int subtitle) {
		// Checks the fragment class and the action bar subtitle together, since a section switch
		// must update both.
		assertEquals(fragment, shown().getClass());
		assertEquals(main.getString(subtitle), main.getSupportActionBar().getSubtitle());
	}

	@Test
	public void drawerAndBottomBarOpenEachSectionOrActivity() {
		pick(R.id.graphs);
		section(StatisticsFragment.class, R.string.statistics);
		pick(R.id.map);
		section(NoiseMap.class, R.string.maps);
		pick(R.id.journey);
		section(Experimentation.class, R.string.experimentation_title);
		pick(R.id.route);
		// Route puts the menu fragment in the body while RoutesFragment must also be added under
		// its tag.
		assertEquals(MapRouteInfoMenuFragment.class, shown().getClass());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("RoutesFragment").isAdded());
		pick(R.id.today);
		section(HomeFragment.class, R.string.today);

		// Each of these items starts an activity, and the today section must stay in place behind
		// it.
		int[] items = { R.id.photo, R.id.calibration, R.id.credits, R.id.learnMore, R.id.settings };
		Class<?>[] screens = { CameraActivity.class, Calibration.class, CreditsActivity.class, InfoActivity.class, Settings.class };
		for (int i = 0; i < items.length; i++) {
			pick(items[i]);
			assertEquals(screens[i].getName(), started());
			section(HomeFragment.class, R.string.today);
		}
		pick(R.id.feedback);
		// Feedback starts a chooser that wraps an email intent of type message/rfc822.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// The bottom bar's ids reach the same sections, and statistics chosen there must also
		// check the matching drawer item.
		tap(R.id.statistics);
		section(StatisticsFragment.class, R.string.statistics);
		assertTrue(drawer.getMenu().findItem(R.id.graphs).isChecked());
		tap(R.id.map);
		section(NoiseMap.class, R.string.maps);
		tap(R.id.journey);
		section(Experimentation.class, R.string.experimentation_title);
		tap(R.id.route);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("RoutesFragment").isAdded());
		tap(R.id.home);
		section(HomeFragment.class, R.string.today);
		tap(R.id.photo);
		assertEquals(CameraActivity.class.getName(), started());
	}

	private <T extends Activity> T help(Class<T> type) {
		// Taps the info icon, peeks at the started activity without consuming it so the class can
		// be checked, then builds that activity.
		tap(R.id.infoIcon);
		assertEquals(type.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
		return Host.follow(main);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void infoIconOpensTheHelpOfTheSectionShown() {
		// From the home section the first tap passes pollutantId 0; help() then clears that start
		// and taps again.
		tap(R.id.infoIcon);
		assertEquals(0, shadowOf(main).peekNextStartedActivity().getIntExtra("pollutantId", -1));
		PollutionInfoActivity pollution = help(PollutionInfoActivity.class);
		// The pollution help pager has two pages.
		assertEquals(2, ((ViewPager) pollution.findViewById(R.id.pager)).getAdapter().getCount());
		pick(R.id.map);
		assertFalse(text(help(MapInfoActivity.class), R.id.useText).isEmpty());
		pick(R.id.journey);
		assertFalse(text(help(JourneyInfoActivity.class), R.id.useText).isEmpty());
		pick(R.id.route);
		help(RouteInfoActivity.class);
		pick(R.id.graphs);
		// The statistics section hides the info icon altogether.
		assertEquals(View.GONE, main.findViewById(R.id.infoIcon).getVisibility());

		pick(R.id.credits);
		CreditsActivity credits = Host.follow(main);
		assertFalse(text(credits, R.id._TV_DevTeamText).isEmpty());
		assertFalse(text(credits, R.id._TV_LinksText).isEmpty());
		pick(R.id.learnMore);
		InfoActivity info = Host.follow(main);
		assertTrue(((Toolbar) info.findViewById(R.id.toolbar)).getTitle().toString().endsWith(" 1.0"));
		assertFalse(text(info, R.id.aboutText).isEmpty());
	}

	@Test
	public void backClosesDrawerReturnsHomeDismissesRouteMenuAndAsksBeforeLeaving() {
		DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// Opens the drawer without animation; after Back, one second of looper time and one drawn
		// frame pass before the drawer must be closed.
		layout.openDrawer(drawer, false);
		assertTrue(layout.isDrawerOpen(drawer));
		main.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View screen = main.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		ShadowLooper.idleMainLooper();
		assertFalse(layout.isDrawerOpen(drawer));

		// From another section, Back returns to today and checks the today drawer item again.
		pick(R.id.graphs);
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		section(HomeFragment.class, R.string.today);
		assertTrue(drawer.getMenu().findItem(R.id.today).isChecked());

		// From the route menu, the first Back leaves RoutesFragment shown with its subtitle, and
		// the second Back returns home.
		pick(R.id.route);
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		section(RoutesFragment.class, R.string.routes);

		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		section(HomeFragment.class, R.string.today);
		tap(R.id.infoIcon);
		assertEquals(PollutionInfoActivity.class.getName(), started());
		HomeFragment home = (HomeFragment) shown();
		// On the second home page, Back only moves the pager to page 0; the latest dialog staying
		// the same object shows that no new dialog appeared.
		home.mPager.setCurrentItem(1);
		Dialog before = ShadowDialog.getLatestDialog();
		main.onBackPressed();
		assertEquals(0, home.mPager.getCurrentItem());
		assertSame(before, ShadowDialog.getLatestDialog());

		// On home page 0, Back shows an exit dialog whose positive button finishes Main.
		main.onBackPressed();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}
}
