/*
 * Drives Main under Robolectric to check the noise map. Measurements go straight into
 * MeasurementManager, the map entry of the navigation menu is chosen, and the GoogleMap behind the
 * NoiseMap fragment is fetched and read through its private markers and target fields. The single
 * test checks which markers appear, their titles and colours, and where the camera points before
 * and after the show-all box is ticked. It then checks that the box stays ticked after a trip
 * through the statistics screen and that a fresh Main starts with it unticked.
 */
package fr.inria.mimove.quantifiedself.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.map.ui.NoiseMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NoiseMapTest {

	/**
	 * One hour in milliseconds; measurement times below are set relative to now.
	 */
	private static final long HOUR = 3600000;

	/**
	 * The last day's located measurements, each coloured by its level less the device's 2.5 dB bias
	 * (66 dB is loud, 56 dB normal); the "all" mode fits the map to them, Main keeps it while it
	 * lives and resets it when it is destroyed.
	 */
	@Test
	public void measurementsByLevelAndTheModeKeptByMain() throws Exception {
		ActivityController<Main> controller = Host.start();
		Main main = controller.get();
		// Of these four, the one at 0,0 has no usable place and the one 48 hours old falls outside
		// the last day, so only the first two should become markers.
		store(System.currentTimeMillis() - HOUR, 66, 48.89, 2.25);
		store(System.currentTimeMillis() - 2 * HOUR, 56, 48.87, 2.27);
		store(System.currentTimeMillis() - HOUR / 2, 70, 0, 0);
		store(System.currentTimeMillis() - 48 * HOUR, 60, 48.88, 2.26);

		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.map, 0);
		GoogleMap map = map(main);
		// Markers are added after the measurements load, so Host.until waits for exactly two.
		Host.until(() -> markers(map).size() == 2);
		List<String> shown = new ArrayList<>();
		for (Map.Entry<Marker, MarkerOptions> marker : markers(map).entrySet()) {
			// The pin icon's drawable is a ShapeDrawable, and its paint colour tells which level
			// band the marker was drawn for.
			int color = ((ShapeDrawable) marker.getValue().getIcon().getDrawable(main)).getPaint().getColor();
			// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. The
			// colour is matched against the pins for 60 and 50 dB, the bands the corrected levels
			// fall into.
			shown.add(String.format(Locale.ROOT, "%.2f,%.2f %s %s", marker.getKey().getPosition().latitude,
					marker.getKey().getPosition().longitude, marker.getKey().getTitle(),
					color == pin(60) ? "loud" : color == pin(50) ? "normal" : "other"));
		}
		// Titles carry the corrected level, rounded: 66 - 2.5 = 63.5 shows as 64 dB(A), and 56 -
		// 2.5 = 53.5 shows as 54 dB(A).
		assertEquals(Arrays.asList("48.89,2.25 64 dB(A) loud", "48.87,2.27 54 dB(A) normal"), shown);

		// the user's place first; then all the measurements
		CheckBox all = (CheckBox) main.findViewById(R.id.showAllMeasurements);
		assertFalse(all.isChecked());
		// While the box is unticked the camera targets the user's place set up by Host.
		assertCamera(map, Host.LAT, Host.LNG);
		all.performClick();
		// 48.88, 2.26 is the centre of the two markers' bounds: (48.89 + 48.87) / 2 and (2.25 +
		// 2.27) / 2.
		assertCamera(map, 48.88, 2.26);

		// kept while Main lives
		main.findViewById(R.id.statistics).performClick();
		main.findViewById(R.id.map).performClick();
		// The fragment switch runs through the main looper. The map is then fetched again from the
		// current fragment instead of reusing the earlier instance.
		ShadowLooper.idleMainLooper();
		GoogleMap again = map(main);
		Host.until(() -> markers(again).size() == 2);
		assertTrue(((CheckBox) main.findViewById(R.id.showAllMeasurements)).isChecked());
		assertCamera(again, 48.88, 2.26);

		// reset when it is destroyed
		controller.pause().stop().destroy();
		// A new Main built with no saved instance state; the box must come back unticked.
		Main next = Host.main(null).get();
		next.findViewById(R.id.map).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(((CheckBox) next.findViewById(R.id.showAllMeasurements)).isChecked());
	}

	/** A measurement stored as sensing stores it, with the raw level and the bias of the device. */
	private static void store(long time, float raw, double lat, double lng) {
		LocationObject location = new LocationObject();
		location.setLatitude(lat);
		location.setLongitude(lng);
		MeasurementManager.getInstance().insertMeasurement(-1, new Measurement("1.0", Measurement.TYPE_MANUAL, raw,
				2.5f, "dB(A)", location, DateUtils.getDateInDBFormat(new Date(time)), Constants.SENSING_DURATION_DEFAULT,
				Constants.SENSING_DURATION_DEFAULT, 0, null), true);
	}

	private static int pin(float level) {
		// Same colour as a marker pin: the hue ColorUtils gives for that instant level, at full
		// saturation and value.
		return Color.HSVToColor(new float[] { ColorUtils.getMarkerColorForNoiseLevel(level, Constants.AVERAGE_TYPE.INSTANT), 1, 1 });
	}

	private static GoogleMap map(Main main) {
		// Idles first so pending fragment transactions have run and the NoiseMap fragment sits in
		// container_body.
		ShadowLooper.idleMainLooper();
		NoiseMap noiseMap = (NoiseMap) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
		// getMapAsync answers through a callback. The one-element array captures the map, and the
		// second idle lets the callback run before the map is returned; it is null if the callback
		// has not run.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) noiseMap.getChildFragmentManager().findFragmentById(R.id.noiseMap)).getMapAsync(m -> map[0] = m);
		ShadowLooper.idleMainLooper();
		return map[0];
	}

	@SuppressWarnings("unchecked")
	private static Map<Marker, MarkerOptions> markers(GoogleMap map) {
		// Each Marker the map has added, keyed to the MarkerOptions it was made from.
		return (Map<Marker, MarkerOptions>) field(map, "markers");
	}

	private static void assertCamera(GoogleMap map, double lat, double lng) {
		// The camera target comes from a private field; coordinates must match within 0.001
		// degrees.
		LatLng target = (LatLng) field(map, "target");
		assertEquals(lat, target.latitude, 0.001);
		assertEquals(lng, target.longitude, 0.001);
	}

	/** The stand-in map keeps its markers and camera to itself. */
	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
