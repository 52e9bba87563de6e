package fr.inria.mimove.quantifiedself.features.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.routes.controlers.RoutingManager;
import fr.inria.mimove.quantifiedself.features.routes.ui.MapRouteInfoMenuFragment;
import fr.inria.mimove.quantifiedself.features.routes.ui.RoutesFragment;
import fr.inria.mimove.quantifiedself.features.splash.ui.Splash;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The Routes screen on a device whose location is off: the settings request and its answer. */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingsTest {

	static {
		// Spinners tell their listener once the picked row is laid out, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** Host's device, but with location off and no fix yet; then the start from the launcher. */
	private static ActivityController<Main> startWithLocationOff() {
		// Both providers are off and neither has a last fix, so no location exists at all.
		LocationManager lm = (LocationManager) Host.device().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setLastKnownLocation(provider, null);
			shadowOf(lm).setProviderEnabled(provider, false);
		}
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// Advances time by the splash delay so the splash starts Main.
		ShadowLooper.idleMainLooper(Constants.SPLASH_TIME, TimeUnit.MILLISECONDS);
		return Host.main(shadowOf(splash.get()).getNextStartedActivity());
	}

	private static void pickMyLocation(Main main) {
		Spinner from = MapRouteInfoMenuFragment.fromSpinner;
		// Row 1 is "my location", as the assert below shows.
		from.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(main.getString(R.string.shared_string_my_location), ((TextView) from.getSelectedView()).getText());
	}

	@Test
	public void locationTurnedOnFromTheSettingsRequestGivesMyLocation() {
		ActivityController<Main> ctl = startWithLocationOff();
		Main main = ctl.get();
		// Waits for more than one city, so a row other than the first could have been picked.
		Host.until(() -> RoutingManager.getInstance().getCityList() != null && RoutingManager.getInstance().getCityList().size() > 1);
		main.findViewById(R.id.route).performClick();
		ShadowLooper.idleMainLooper();

		// The map asks, under request code 1, for the location settings
		assertEquals(RoutesFragment.REQUEST_CHECK_SETTINGS, shadowOf(main).getLastIntentSenderRequest().requestCode);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// Meanwhile, without a fix: no city is chosen for the user, and "my location" is no start
		assertEquals(0, MapRouteInfoMenuFragment.citySpinner.getSelectedItemPosition());
		pickMyLocation(main);
		main.findViewById(R.id.map_go_route_button).performClick();
		assertEquals(main.getString(R.string.mark_first_location_first), ShadowToast.getTextOfLatestToast());

		// The user turns location on; the answer comes back through Main
		ctl.pause();
		Host.locate(Host.LAT, Host.LNG);
		shadowOf(main).callOnActivityResult(RoutesFragment.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(Host.LAT, RoutesFragment.mCurrentLocation.getLatitude(), 1e-9);
		ctl.resume();
		ShadowLooper.idleMainLooper();
		// Nothing is stored yet for the start. Picking "my location" after the fix stores its
		// coordinates.
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("FROM_ADDRESS_DESC", null));
		pickMyLocation(main);
		// 1e-4 allows for the value being stored as a float.
		assertEquals(Host.LNG, PreferenceManager.getDefaultSharedPreferences(main).getFloat("FROM_ADDRESS_LON", 0), 1e-4);

		// The user goes home and comes back (Main stopped, then restarted): a new fix still reaches
		// the map, whose menu is not shown twice
		ctl.pause().stop();
		ctl.restart().resume();
		ShadowLooper.idleMainLooper();
		// A position different from the first fix, so the check below proves the new one reached
		// the map.
		Host.locate(45.19, 5.72);
		ShadowLooper.idleMainLooper();
		assertEquals(45.19, RoutesFragment.mCurrentLocation.getLatitude(), 1e-9);
		// Exactly one menu fragment after the restart.
		assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof MapRouteInfoMenuFragment).count());
	}
}
