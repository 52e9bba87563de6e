package fr.inria.mimove.quantifiedself;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dalrebex.Replacements;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.splash.ui.Splash;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** The device's part of a run: what Android gives the app, and the start from the launcher. */
public class Host {

	/**
	 * The location that every device() fix reports.
	 */
	public static final double LAT = 48.8566, LNG = 2.3522;

	/** The activity that Main's onboarding started at the last start, or null. */
	public static Intent onboarding;

	/**
	 * A device with an id, a network, the app's permissions granted and a location fix; the
	 * servers it talks to are the replacements of stubs/server.
	 */
	public static Application device() {
		try {
			// Called on each device(); the checked exception is wrapped so callers need no throws.
			Replacements.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setManufacturer("Samsung");
		ShadowBuild.setModel("SM-G900F");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d1a2b3c4d5");
		// Sticky, so receivers registered later still get the connectivity state at once.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		locate(LAT, LNG);
		return app;
	}

	public static void locate(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the app finds it whichever provider it asks.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setAccuracy(10);
			// Stamped now, so the fix reads as current.
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		}
	}

	/** Launches the launcher activity, lets the splash run out, then opens what it starts. */
	public static ActivityController<Main> start() {
		device();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// Advances the clock by the splash time, so Splash's delayed start of the next activity
		// runs.
		ShadowLooper.idleMainLooper(Constants.SPLASH_TIME, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		splash.pause().stop();
		ActivityController<Main> main = main(next);
		// Lets the first-start dialog's delay pass before the caller looks at Main.
		ShadowLooper.idleMainLooper(Constants.TIME_TO_SHOW_FIRST_START_DIALOG, TimeUnit.MILLISECONDS);
		return main;
	}

	/**
	 * Opens Main with the splash's intent and waits for the onboarding that Main runs on a timer
	 * thread after its delay, so that it starts nothing while a test runs; what it starts is kept
	 * in {@link #onboarding}. With nothing to start, it is done once the update fixes are. Then
	 * waits for the home's air lookups on Main's executors, which start after 3 s and read the
	 * measurements: the journeys share their database, which each reader closes when it is done.
	 */
	public static ActivityController<Main> main(Intent next) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Read before Main opens, since Main's onboarding may change these flags; a fresh install
		// has none set, and the true defaults then mean onboarding starts.
		boolean starts = prefs.getBoolean("first_start", true) || prefs.getBoolean("first_start_ambiciti", true)
				|| prefs.getBoolean("first_install_marshmalllow", true);
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, next).setup();
		// With onboarding, done when Main has started an activity; without it, done when the
		// update-fix flag is set false.
		until(() -> starts ? shadowOf(main.get()).peekNextStartedActivity() != null
				: !prefs.getBoolean("first_fix_send_to_server_experiments", true));
		onboarding = starts ? shadowOf(main.get()).getNextStartedActivity() : null;
		// An empty task queued behind each executor's air lookups; its completion stands in for
		// theirs.
		for (ExecutorService air : new ExecutorService[] { Main.fetchAir1executor, Main.fetchAir2executor, Main.fetchAir3executor }) {
			Future<?> done = air.submit(() -> {});
			until(done::isDone);
		}
		return main;
	}

	/** Runs the main looper until the background work the app started makes {@code done} true. */
	public static void until(BooleanSupplier done) {
		// Gives up after 60 s with an AssertionError, so stuck background work fails the test
		// instead of hanging it.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// Runs posted main-looper work, then sleeps 20 ms so background threads can progress.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Opens the activity that {@code from} started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		// Throws NullPointerException if from started nothing.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			// Unchecked: the caller's T must match the started class, or the cast fails at the
			// call site.
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
