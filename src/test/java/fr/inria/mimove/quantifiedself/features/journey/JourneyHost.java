package fr.inria.mimove.quantifiedself.features.journey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrebex.Replacements;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;
import com.squareup.picasso.PicassoProvider;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The device's part for the journey screens, and the user's steps shared by the journey tests. */
public class JourneyHost {

	static LegacyMedia media;
	/** The request by which the list opened the journey last, and the journey screen's lifecycle. */
	static ShadowActivity.IntentForResult opened;
	/**
	 * Set by each show(), so it always refers to the journey screen opened last.
	 */
	static ActivityController<ExperimentView> screen;

	/** The app started from the launcher, on a device with a media store and Picasso's provider. */
	static Main start() {
		Main main = Host.start().get();
		// The provider is kept so tests can read the rows the app inserted.
		media = Robolectric.setupContentProvider(LegacyMedia.class, "media");
		// Picasso's provider is registered under the app package plus ".com.squareup.picasso", the
		// authority it is looked up by.
		Robolectric.setupContentProvider(PicassoProvider.class, main.getPackageName() + ".com.squareup.picasso");
		return main;
	}

	/** The app started, once its home screen has loaded, as a user waits for it: its loaders and the journeys share one database. */
	static Main settled() throws Exception {
		Main main = start();
		loaded();
		return main;
	}

	/** Waits until no AsyncTask runs or waits to run. */
	static void loaded() throws Exception {
		// Looks at the shared pool that AsyncTask tasks run on. Both running and queued tasks
		// count.
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
	}

	/** The journeys screen, once the default journey is made and the intro is gone. */
	static Main journeys() throws Exception {
		final Main main = settled();
		main.findViewById(R.id.journey).performClick();
		idle();
		until(() -> ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount() == 1);
		// Empties the started activities (intro, onboarding), so show() then gets the journey's
		// own start request.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			;
		return main;
	}

	/** Adds a journey with the form and opens it from the list. */
	static ExperimentView open(Main main, String name, boolean continuous, String intervalS) throws Exception {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		main.findViewById(R.id.addJourney).performClick();
		Activity form = follow(main, started);
		fill(form, name, "", continuous, intervalS);
		answer(main, started[0], form);
		// Opens position 0, where the newly added journey is expected to be listed.
		return show(main, 0);
	}

	/** Opens the journey at this place in the list. */
	static ExperimentView show(Main main, int position) throws Exception {
		shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(position);
		opened = shadowOf(main).getNextStartedActivityForResult();
		screen = Robolectric.buildActivity(ExperimentView.class, opened.intent).setup();
		idle();
		return screen.get();
	}

	/** What the crowdsourcing replacement holds of this kind of data, read with the library's query client. */
	@SuppressWarnings("unchecked")
	static <D> List<D> onServer(Class<D> type) throws Exception {
		Properties goflow = Replacements.goflow();
		String reply = new ServerManagerClient(goflow.getProperty("GOFLOW_URL"), goflow.getProperty("GF_APPID"),
				goflow.getProperty("GF_USERID"), goflow.getProperty("GF_USERPWD")).getMonitoredData("_station", false, -1, type);
		// Array.newInstance(type, 0).getClass() gives the D[] class, so Gson builds elements of
		// the asked type instead of maps.
		return Arrays.asList((D[]) new Gson().fromJson(new JSONObject(reply).getString("result"), Array.newInstance(type, 0).getClass()));
	}

	/**
	 * Lets this much of the device's time pass. The app stamps measurements with java.util.Date, on the
	 * real clock, to the second: that clock is let into its next second too.
	 */
	static void later(long seconds) throws InterruptedException {
		// Looper time and the wall clock are separate. The first is advanced by this many seconds,
		// and the second only to its next whole second.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
	}

	/** The journey's alarm goes off, after this many seconds. */
	static void wake(Context context, long seconds) throws InterruptedException {
		later(seconds);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Only the earliest scheduled alarm fires, once per call.
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
	}

	/** Runs the main looper until the condition holds (at most a minute, as Host.until). */
	static void until(Callable<Boolean> done) throws Exception {
		// 6000 rounds of 10 ms of sleep make about a minute, plus the time spent idling and
		// checking.
		for (int i = 0; i < 6000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * About 100 ms of looper idling, for work the main thread posts from other threads a little
	 * later.
	 */
	static void idle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The microphone hears a square wave of this amplitude. */
	static void sound(final int amplitude) {
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			// The counter persists across reads, so the wave keeps alternating even when a read
			// has an odd size.
			long read = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, read++)
					data[offset + i] = (short) ((read % 2 == 0 ? 1 : -1) * amplitude);
				return size;
			}
		};
		// Every AudioRecord gets this same source and continues its count.
		ShadowAudioRecord.setSourceProvider(audioRecord -> source);
	}

	/** Builds the activity that {@code from} started for a result last. */
	static <T extends Activity> T follow(Activity from, ShadowActivity.IntentForResult[] started) throws Exception {
		// Consumes the oldest pending start request. Something must have been started, or the next
		// line fails.
		started[0] = shadowOf(from).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(started[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0].intent).setup().get();
	}

	/** Hands the finished activity's result back to the one that started it. */
	static void answer(Activity from, ShadowActivity.IntentForResult started, Activity finished) throws Exception {
		// The result code and data are handed back as the finished activity set them.
		shadowOf(from).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** A finger tap on the journey's map, just above its middle: on the pin of a sample taken where the map opened. */
	static void tapMap(ExperimentView view) throws Exception {
		View map = view.adapter.getRegisteredFragment(1).getChildFragmentManager().findFragmentById(R.id.experimentMap).getView();
		// 10 pixels above the centre, on the pin drawn above its anchor at the centre.
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 10;
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger lifts 50 ms after touching down, at the same point, so the gesture is a tap,
		// not a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** What the app has put on the map: the maps stand-in keeps its markers and polylines in these fields. */
	@SuppressWarnings("unchecked")
	static <T> T onMap(GoogleMap map, String field) throws Exception {
		// Reflection on the declared field name, so a renamed field fails here.
		Field kept = GoogleMap.class.getDeclaredField(field);
		kept.setAccessible(true);
		return (T) kept.get(map);
	}

	/** Presses a button of the dialog on top, such as DialogInterface.BUTTON_POSITIVE. */
	static void press(int which) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		idle();
	}

	/** Fills the journey form and saves it. */
	static void fill(Activity form, String name, String tags, boolean continuous, String intervalS) {
		((EditText) form.findViewById(R.id.experimentName)).setText(name);
		((EditText) form.findViewById(R.id.experimentHashtags)).setText(tags);
		((CheckBox) form.findViewById(R.id.continuousSensingValue)).setChecked(continuous);
		((EditText) form.findViewById(R.id.experimentInterval)).setText(intervalS);
		// Saving finishes the form, whose result answer() then delivers.
		form.findViewById(R.id.saveExperiment).performClick();
	}

	/**
	 * With no view to recycle, a fresh row is built each call, so its text is current.
	 */
	static TextView row(ListView list, int position, int id) {
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	/** The shown view whose text is this, such as a menu entry in an action bar. */
	static View find(View v, String text) {
		// Only views that are shown match. The search is depth-first, and the first match in child
		// order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The media store of the app's era: it takes the file path (_data) of the image it registers. */
	public static class LegacyMedia extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids start at 1 and follow insertion order, e.g. the third insert returns .../3.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Nothing can be read back through the provider. Tests read the stored rows instead.
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The device's geocoder: every point is in Paris. */
	@Implements(Geocoder.class)
	public static class ParisGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Locality only: any coordinates give an English address with locality "Paris".
			Address paris = new Address(Locale.ENGLISH);
			paris.setLocality("Paris");
			return Collections.singletonList(paris);
		}
	}
}
