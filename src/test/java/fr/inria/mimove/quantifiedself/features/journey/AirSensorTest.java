package fr.inria.mimove.quantifiedself.features.journey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowServerTask;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.AirVisualSensorConnector;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.journey.ui.MainExperimentFragment;
import fr.inria.mimove.quantifiedself.features.journey.ui.MeasurementDetails;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The AirVisual sensor on the LAN: the stand-in of stubs/airvisual, on a veth joined to this JVM's namespace. */
@RunWith(RobolectricTestRunner.class)
public class AirSensorTest {

	static final String BASE = System.getProperty("basedir", ".");
	/** The stand-in's files; smbd reads the share as the user airvisual, so under /tmp. */
	static final File DIR = new File("/tmp/" + System.getenv("QS_NETNS") + "-airvisual");
	/**
	 * Fields follow the header order. The first 10 characters are the date, which the file writer
	 * replaces with this month's first day, so only the values and the time 20:43:19 are fixed.
	 */
	static final String NEWEST = "2017-02-13;20:43:19;779;18.0;59;71;20.5;47;55;21.9;71.42;46.5;760";

	/** The stand-in goes up with this month's values file (header, two hours of lines, the newest last), or down. */
	static void sensor(boolean up) throws Exception {
		// The share is written before the script runs, so the sensor is never up without its
		// values file.
		if (up) {
			new File(DIR, "share").mkdirs();
			Date now = new Date();
			// The file name starts with the current yyyyMM. A sensor brought up in another month
			// would show a different file.
			try (PrintWriter out = new PrintWriter(new File(DIR, "share/" + new SimpleDateFormat("yyyyMM").format(now) + "_AirVisual_values.txt"))) {
				out.println("Date;Time;Timestamp;PM2_5(ug/m3);AQI(US);AQI(CN);PM10(ug/m3);Outdoor AQI(US);Outdoor AQI(CN);Temperature(C);Temperature(F);Humidity(%RH);CO2(ppm)");
				String day = new SimpleDateFormat("yyyy-MM-01").format(now);
				// 120 older lines, one per minute from 00:00 to 01:59, with timestamps 0 to 7140 s
				// and CO2 500 to 619. All of them come before 20:43:19, so the NEWEST line written
				// next is both last and latest.
				for (int i = 0; i < 120; i++)
					out.println(day + String.format(";%02d:%02d:19;%d;11.0;42;46;17.0;43;47;21.6;70.88;46.4;%d", i / 60, i % 60, 60 * i, 500 + i));
				// This drops the 10-character date of NEWEST and keeps ";20:43:19;...", so the
				// line sits on the same day as the others.
				out.println(day + NEWEST.substring(10));
			}
		}
		// The same script takes the sensor up or down. A non-zero exit fails the test at once
		// instead of leaving the LAN half set.
		Process p = new ProcessBuilder(BASE + "/stubs/airvisual/airvisual.sh", up ? "up" : "down", DIR.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	/**
	 * This also runs after a test that already took the sensor down, so "down" must exit 0 when
	 * run twice.
	 */
	@After
	public void tearDown() throws Exception {
		sensor(false);
		ShadowAudioRecord.clearSource();
	}

	/** The default journey opened from Main's Journeys, after the intro. */
	static ExperimentView journey(Main main) {
		main.findViewById(R.id.journey).performClick();
		Host.until(() -> {
			ListView journeys = (ListView) main.findViewById(R.id.listView);
			return journeys != null && journeys.getAdapter() != null && journeys.getAdapter().getCount() == 1;
		});
		shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
		return Robolectric.buildActivity(ExperimentView.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	/**
	 * The journey's newest measure once it has n, taken as the microphone hears a square wave, in the next
	 * second of the clock that stamps it: the first by Measure once, later ones by automatic sampling,
	 * stopped then. (The sound comes at once here, so a measure ends before its banner, which stays and
	 * makes Measure once wait; the default journey samples continuously, so n may be passed.)
	 */
	static Measurement measure(ExperimentView view, int n) throws InterruptedException {
		// Waits for the next whole second, e.g. 700 ms at x.300. The new measure's stamp then
		// differs from the previous one.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		// The sign alternates by index within each read, so every buffer starts at +3000.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i % 2 == 0 ? 3000 : -3000);
				return size;
			}
		});
		MainExperimentFragment page = (MainExperimentFragment) view.adapter.getRegisteredFragment(0);
		ListView list = (ListView) page.getView().findViewById(R.id.listView);
		// One measure uses Measure once. More use automatic sampling, and the second click of the
		// same button stops it.
		Button button = n == 1 ? page.singleSenseButton : page.startAutomaticButton;
		button.performClick();
		// Waits for at least n rows, not exactly n, because continuous sampling can add more
		// before the stop.
		Host.until(() -> list.getAdapter().getCount() >= n);
		if (n > 1)
			button.performClick();
		return MeasurementManager.getInstance().loadMeasuremntsForExperiment(ExperimentView.experiment.getExperimentId()).get(0);
	}

	/**
	 * A journey measurement taken while the sensor is on the LAN carries the values of the newest line of
	 * its file, its details show them, and Send pushes them (at the next connection: the journey's sync).
	 * Once the sensor has left, it is forgotten and measurements carry none.
	 */
	@Test
	public void measurementsCarryTheSensorsNewestLineWhileItIsOnTheLan() throws Exception {
		sensor(true);
		Main main = Host.start().get();
		// The app must have found the sensor before the measure, or the measure carries no sensor
		// values.
		Host.until(() -> AirVisualSensorConnector.getInstance().hasSensor());
		ExperimentView view = journey(main);
		Measurement taken = measure(view, 1);
		Map<String, String> expected = new HashMap<>();
		String[] v = NEWEST.split(";");
		// Keys line up with NEWEST from its fourth field, PM2_5. The null skips Temperature(F),
		// which measurements do not carry.
		String[] keys = {"pm25", "aqius", "aqicn", "pm10", "outdooraqius", "outdooraqicn", "tempc", null, "humidity", "co2"};
		for (int i = 0; i < keys.length; i++)
			if (keys[i] != null)
				expected.put(keys[i], v[i + 3]);
		assertEquals(1, taken.getSensors().length);
		assertEquals(expected, taken.getSensors()[0].getSensorInfo());

		shadowOf((ListView) view.findViewById(R.id.listView)).performItemClick(0);
		MeasurementDetails details = Robolectric.buildActivity(MeasurementDetails.class,
				shadowOf(view).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(View.VISIBLE, details.findViewById(R.id.measurementDetailsAVRow).getVisibility());
		assertEquals("AirVisual", ((TextView) details.findViewById(R.id.measurementDetailsAVName)).getText().toString());
		String shown = ((TextView) details.findViewById(R.id.measurementDetailsAVInfo)).getText().toString();
		// PM2.5, PM10, CO2 and temperature from NEWEST must all appear in the details text.
		assertTrue(shown, shown.contains("18.0") && shown.contains("20.5") && shown.contains("760") && shown.contains("21.9"));
		((Toolbar) details.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
		ok();

		sensor(false);
		// Once the sensor is down, a new measure has no sensor array at all, not an empty one.
		assertNull(measure(view, 2).getSensors());
		assertFalse(AirVisualSensorConnector.getInstance().hasSensor());

		((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_synchro, 0);
		ok();
		// The journey closes only after the synchro dialog is confirmed and the send is done.
		Host.until(view::isFinishing);
		// the server's store, read through the library once it is connected again
		GoFlowFactory.getSingleton().connect();
		CSMeasurement[][] held = new CSMeasurement[1][];
		// The store is read again until the reconnected library answers without throwing, for at
		// most Host.until's limit.
		Host.until(() -> {
			try {
				held[0] = new GoFlowServerTask<CSMeasurement>(CSMeasurement.class, "_station") {}.execute();
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		boolean carried = false;
		for (CSMeasurement m : held[0]) {
			Measurement pushed = m.getCrowdSourcedValue();
			// Only the measurement taken with the sensor up may carry values. Every other pushed
			// measurement must carry none.
			if (pushed.get_id() != taken.get_id())
				assertNull(pushed.getSensors());
			else if (pushed.getSensors() != null)
				carried |= expected.equals(pushed.getSensors()[0].getSensorInfo());
		}
		assertTrue(carried);
	}

	/** Confirms the dialog on top. */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
