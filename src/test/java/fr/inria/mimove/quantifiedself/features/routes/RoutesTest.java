/*
 * Plans routes on Main's Routes screen under Robolectric, with Places answering geocoder lookups
 * from a three-entry address book. Each test starts with openRoutes, which resets RoutesFragment's
 * static route list and marker sets, starts Main through Host and waits for the city list before
 * tapping the route tab. An address end is set by stopping Main, following into
 * SearchAddressActivity, typing, tapping the first suggestion and restarting Main, in that order.
 * Checks read statics of RoutesFragment and MapRouteInfoMenuFragment directly: spinners, text
 * views, markers and the route list.
 */
package fr.inria.mimove.quantifiedself.features.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DistanceUtils;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.routes.controlers.RoutingManager;
import fr.inria.mimove.quantifiedself.features.routes.models.Route;
import fr.inria.mimove.quantifiedself.features.routes.ui.MapRouteInfoMenuFragment;
import fr.inria.mimove.quantifiedself.features.routes.ui.RouteInfoActivity;
import fr.inria.mimove.quantifiedself.features.routes.ui.RoutesFragment;
import fr.inria.mimove.quantifiedself.features.routes.ui.SearchAddressActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Planning a route on the Routes screen, against the air-quality server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoutesTest.Places.class)
public class RoutesTest {

	static {
		// Spinners tell their listener once the picked row is laid out, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** The device's geocoder: an address book searched by words and by nearness (about 1 km). */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Shared by both lookups and filled once by the static block below; add only appends, so
		 * adding the same entry twice would return it twice.
		 */
		static final List<Address> book = new ArrayList<>();

		static void add(String line, double lat, double lng) {
			Address a = new Address(Locale.ENGLISH);
			a.setAddressLine(0, line);
			a.setLatitude(lat);
			a.setLongitude(lng);
			book.add(a);
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			// Case-insensitive substring match on the first address line, in book order, stopping
			// at max: "villette" matches only the Porte de la Villette entry.
			List<Address> found = new ArrayList<>();
			for (Address a : book)
				if (found.size() < max && a.getAddressLine(0).toLowerCase().contains(name.toLowerCase()))
					found.add(a);
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Matches within 0.01 degrees in both latitude and longitude: 48.8575, 2.3465 finds
			// Place du Chatelet, off by 0.0003 and 0.0005.
			List<Address> found = new ArrayList<>();
			for (Address a : book)
				if (found.size() < max && Math.abs(a.getLatitude() - lat) < 0.01 && Math.abs(a.getLongitude() - lng) < 0.01)
					found.add(a);
			return found;
		}
	}

	static {
		Places.add("Porte de la Villette, 75019 Paris", 48.8990, 2.3850);
		Places.add("Place du Chatelet, 75001 Paris", 48.8578, 2.3470);
		Places.add("Place Bellecour, 69002 Lyon", 45.7578, 4.8320);
	}

	private ActivityController<Main> ctl;
	private Main main;

	/** From the start to the Routes screen (bottom bar), whose route menu opens by itself. */
	private void openRoutes() {
		// As in a new process: the screen's static state starts empty
		RoutesFragment.currentRoutesList = null;
		RoutesFragment.startMarkers.clear();
		RoutesFragment.endMarkers.clear();
		ctl = Host.start();
		main = ctl.get();
		// Waits until the city list has loaded with more than one city before opening the tab.
		Host.until(() -> RoutingManager.getInstance().getCityList() != null && RoutingManager.getInstance().getCityList().size() > 1);
		main.findViewById(R.id.route).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks the row whose text starts with {@code text}, as a tap in the spinner's list does. */
	private static void pick(Spinner spinner, String text) {
		// Compares the text each row renders, by prefix; idling after setSelection lets the
		// real-selection listener fire before the caller checks.
		for (int i = 0; i < spinner.getCount(); i++)
			if (((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString().startsWith(text)) {
				spinner.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError(text + " not in the spinner");
	}

	private static String shown(Spinner spinner) {
		return ((TextView) spinner.getSelectedView()).getText().toString();
	}

	/** Types into SearchAddressActivity's field until the geocoder's suggestions show. */
	private AutoCompleteTextView type(String text) {
		// Main is paused and stopped first, matching the restart and resume in choose.
		ctl.pause().stop();
		SearchAddressActivity search = Host.follow(main);
		AutoCompleteTextView address = (AutoCompleteTextView) search.getSupportActionBar().getCustomView().findViewById(R.id.address);
		address.setText(text);
		// Polls because the suggestions fill the adapter only after the geocoder has answered.
		Host.until(() -> address.getAdapter().getCount() > 0);
		return address;
	}

	/** Taps the first suggestion, then comes back to Main. */
	private void choose(AutoCompleteTextView address) {
		// The first suggestion's view is built from the adapter and passed to the item-click
		// listener as a tap would; picking it must finish the search screen.
		View row = address.getAdapter().getView(0, null, new FrameLayout(main));
		address.getOnItemClickListener().onItemClick(null, row, 0, 0);
		assertTrue(((SearchAddressActivity) address.getContext()).isFinishing());
		// After Main restarts, idling the looper runs the work posted on its return before the
		// checks.
		ctl.restart().resume();
		ShadowLooper.idleMainLooper();
	}

	private View mapView() {
		return main.getSupportFragmentManager().findFragmentByTag("RoutesFragment").getChildFragmentManager()
				.findFragmentById(R.id.mapItenerary).getView();
	}

	/** A long press at the middle of the map. */
	private void longPressMap() {
		View map = mapView();
		// Both events share the down time; idling 100 ms past the long-press timeout between them
		// makes the gesture a long press rather than a tap.
		long down = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		map.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Whether the map is centred on the device's fix (the stand-in map keeps its camera target). */
	private boolean centredOnFix() throws Exception {
		// Reads the field named target from gMap's class by reflection and accepts a centre within
		// 1e-6 degrees of Host's fix.
		java.lang.reflect.Field target = RoutesFragment.gMap.getClass().getDeclaredField("target");
		target.setAccessible(true);
		LatLng centre = (LatLng) target.get(RoutesFragment.gMap);
		return Math.abs(centre.latitude - Host.LAT) < 1e-6 && Math.abs(centre.longitude - Host.LNG) < 1e-6;
	}

	/**
	 * Returns the first route of that type; iterating throws NullPointerException if no route list
	 * has been set yet.
	 */
	private static Route route(String type) {
		for (Route r : RoutesFragment.currentRoutesList)
			if (r.getRouteType().equals(type))
				return r;
		throw new AssertionError("no " + type + " route");
	}

	/** The route's length and time are shown, and each of its points has a marker of its type. */
	private void assertShown(String type) {
		Route r = route(type);
		assertEquals(DistanceUtils.distanceToString(r.getDistance()), RoutesFragment.distanceText.getText().toString());
		// getDuration is multiplied by 1000 before formatting, so it is read as seconds: 90
		// becomes 90000 ms.
		assertEquals(DateUtils.millisToString(r.getDuration() * 1000, main), RoutesFragment.durationText.getText().toString());
		// subList drops the first and last positions, so ends need no marker, and a route with
		// fewer than two positions makes it throw; each inner point needs a marker at exactly that
		// position tagged with the route type.
		for (LatLng p : r.getPositions().subList(1, r.getPositions().size() - 1)) {
			boolean marked = false;
			for (Marker m : RoutesFragment.routeMarkers)
				marked |= m.getPosition().equals(p) && type.equals(m.getTag());
			assertTrue(type + " point " + p, marked);
		}
	}

	@Test
	public void plansTheRoutesFromMyLocationToASearchedAddress() {
		openRoutes();
		// The city from the server's list whose box holds the fix
		assertEquals("Paris", shown(MapRouteInfoMenuFragment.citySpinner));
		pick(MapRouteInfoMenuFragment.fromSpinner, main.getString(R.string.shared_string_my_location));
		pick(MapRouteInfoMenuFragment.toSpinner, main.getString(R.string.shared_string_address));
		choose(type("villette"));
		assertEquals("Porte de la Villette, 75019 Paris", shown(MapRouteInfoMenuFragment.toSpinner));

		main.findViewById(R.id.map_go_route_button).performClick();
		// Polls until the planned routes arrive from the server.
		Host.until(() -> RoutesFragment.currentRoutesList != null);
		assertEquals(View.VISIBLE, RoutesFragment.routeInfoControls.getVisibility());
		// Once routes show, the route info controls are visible and no fragment is found under the
		// tag "MapRouteragment".
		assertNull(main.getSupportFragmentManager().findFragmentByTag("MapRouteragment"));
		// The quietest way goes round the noise of the shortest one
		assertNotEquals(route("google").getPositions(), route("noise").getPositions());
		assertShown("google");
		main.findViewById(R.id.soundCardRadioButton).performClick();
		assertShown("noise");
		main.findViewById(R.id.airCardRadioButton).performClick();
		assertShown("aqi");

		// The routing help names each city's data sources
		main.findViewById(R.id.infoIcon).performClick();
		RouteInfoActivity info = Host.follow(main);
		assertTrue(((TextView) info.findViewById(R.id.creditsText)).getText().toString()
				.contains("Lyon : Stations lyon-centre and lyon-sud of the local data set"));
	}

	@Test
	public void endsPressedOnTheMapInTwoCitiesAreRefused() throws Exception {
		openRoutes();
		pick(MapRouteInfoMenuFragment.fromSpinner, main.getString(R.string.shared_string_select_on_map));
		// Checking skip and dismissing with the neutral button keeps this tip from being shown
		// anew; later the same dialog is still the latest.
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) tip.findViewById(R.id.skip)).setChecked(true);
		tip.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		longPressMap();
		// The map shows Paris: the start is its middle, named by the geocoder; the menu comes back
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The stored description is the geocoder's address line followed by a newline.
		assertEquals("Place du Chatelet, 75001 Paris\n", prefs.getString("FROM_ADDRESS_DESC", null));
		assertEquals(1, RoutesFragment.startMarkers.size());
		assertEquals("Place du Chatelet, 75001 Paris", shown(MapRouteInfoMenuFragment.fromSpinner).trim());

		pick(MapRouteInfoMenuFragment.citySpinner, "Lyon");
		pick(MapRouteInfoMenuFragment.toSpinner, main.getString(R.string.shared_string_select_on_map));
		assertEquals(tip, ShadowDialog.getLatestDialog());
		longPressMap();
		assertEquals("Place Bellecour, 69002 Lyon\n", prefs.getString("TO_ADDRESS_DESC", null));

		main.findViewById(R.id.map_go_route_button).performClick();
		// A Paris start with a Lyon end is refused with route_error_msg5, and no route list is
		// set.
		Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.route_error_msg5), ShadowToast.getTextOfLatestToast());
		assertNull(RoutesFragment.currentRoutesList);

		// My location: the map, still on Lyon, comes back to the fix
		assertFalse(centredOnFix());
		// After Lyon was picked the map is off the fix; the my-location button recentres it.
		main.findViewById(R.id.getMyLocation).performClick();
		assertTrue(centredOnFix());
	}

	@Test
	public void aSearchThatFindsNothingLeavesTheEndUnset() {
		openRoutes();
		pick(MapRouteInfoMenuFragment.fromSpinner, main.getString(R.string.shared_string_address));
		chooseOffline(type("villette"));
		pick(MapRouteInfoMenuFragment.toSpinner, main.getString(R.string.shared_string_address));
		chooseOffline(type("villette"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertNull(prefs.getString("FROM_ADDRESS_DESC", null));
		assertNull(prefs.getString("TO_ADDRESS_DESC", null));
		assertTrue(RoutesFragment.startMarkers.isEmpty() && RoutesFragment.endMarkers.isEmpty());
	}

	/** The network drops before the suggestion is picked, so its place can't be found. */
	private void chooseOffline(AutoCompleteTextView address) {
		// The network is removed only around the tap and then restored; without it neither end
		// gets a description or a marker.
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		choose(address);
		shadowOf(network).setActiveNetworkInfo(up);
	}
}
