/*
 * Checks the startup resend of journey measurements from a fixed time window: measurements go in
 * through ExperimentHelper, the app is started through Host, and upload flags, a preference and
 * server copies are read back. Both tests init the two store singletons with the device context
 * before inserting, and both drain the background work that start queues before asserting.
 */
package fr.inria.mimove.quantifiedself.features.main.controlers;

import static fr.inria.mimove.quantifiedself.receivers.AutomaticSensingTest.onServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The journey measurements of 2016-09-25, 14:00-16:00 +0200, are sent again on the first start only. */
@RunWith(RobolectricTestRunner.class)
public class StartupActionsTest {

	/**
	 * 15:00 +0200 falls inside the 14:00-16:00 window; the 17:00 measurement in the first test
	 * falls after it.
	 */
	static final String IN_WINDOW = "2016-09-25T15:00:00+0200";

	static void journeyMeasurement(String time) {
		Measurement m = new Measurement("manual", 55, 0, "dB(A)", new LocationObject(), time, "jsv2016", "Still", 90, false, false);
		// Each measurement is written both as a journey measurement and as a pending one, so the
		// resend finds a pending copy.
		ExperimentHelper.getInstance().insertExpMeasurement(m);
		ExperimentHelper.getInstance().insertPendingMeasurement(m);
	}

	/** The upload flags of the day's journey measurements, earliest first. */
	static boolean[] uploaded() {
		// The day is loaded by date range and the store returns newest first, so the loop reverses
		// it: with 15:00 and 17:00 stored, flags[0] belongs to 15:00.
		List<Measurement> day = MeasurementManager.getInstance().loadMeasuremntsForExperiment(
				DateUtils.parseDateInDBFormat("2016-09-25T00:00:00+0200"), DateUtils.parseDateInDBFormat("2016-09-26T00:00:00+0200"));
		boolean[] flags = new boolean[day.size()];
		for (int i = 0; i < flags.length; i++)
			flags[i] = day.get(flags.length - 1 - i).isUploadStatus();
		return flags;
	}

	/** Waits until every background task queued so far, and what those queue, has run. */
	static void drainBackgroundTasks() throws InterruptedException {
		// A latch task queued on the serial executor runs only after everything queued before it;
		// the second round catches tasks queued meanwhile, and each wait fails the test after 20
		// s.
		for (int round = 0; round < 2; round++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS));
		}
	}

	@Test
	public void firstStartResendsTheWindowOnce() throws Exception {
		Application app = Host.device();
		ExperimentHelper.getInstance().init(app);
		MeasurementManager.getInstance().init(app);
		journeyMeasurement(IN_WINDOW);
		journeyMeasurement("2016-09-25T17:00:00+0200");

		Host.start();
		drainBackgroundTasks();
		// Idling the main looper lets callbacks posted there by those tasks run before the
		// preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(StartupActions.JSV2016_DATA_RESEND, false));
		boolean[] flags = uploaded();
		// Only the in-window measurement is flagged as uploaded and reaches the server once; the
		// 17:00 one stays unsent.
		assertTrue(flags[0]);
		assertFalse(flags[1]);
		assertEquals(1, onServer(IN_WINDOW).size());

		// A second start must not resend, so the server still has one copy.
		Host.start();
		drainBackgroundTasks();
		assertEquals(1, onServer(IN_WINDOW).size());
	}

	@Test
	public void aMeasurementWithoutPendingCopyDoesNotStopTheResend() throws Exception {
		Application app = Host.device();
		ExperimentHelper.getInstance().init(app);
		MeasurementManager.getInstance().init(app);
		journeyMeasurement("2016-09-25T14:30:00+0200");
		// the later one, resent first, has no pending copy
		ExperimentHelper.getInstance().insertExpMeasurement(new Measurement("manual", 55, 0, "dB(A)", new LocationObject(),
				"2016-09-25T15:30:00+0200", "jsv2016", "Still", 90, false, false));

		// The earlier measurement must still be uploaded even though the later one, which has no
		// pending copy, is handled first.
		try {
			Host.start();
			drainBackgroundTasks();
			assertTrue(uploaded()[0]);
			assertEquals(1, onServer("2016-09-25T14:30:00+0200").size());
		} finally {
			ExperimentHelper.getInstance().removeAllMeasurements(); // the database outlives the test
		}
	}
}
