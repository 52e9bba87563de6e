/*
 * Drives one journey under Robolectric through sending, deleting and syncing its samples, then
 * checks both the local store and the server. The static helpers from JourneyHost open the
 * journey, feed audio, fire its alarm with wake and poll with until; ExperimentView.experiment is
 * read as static state once the journey is open. The steps must run in this order: all three
 * samples have to be listed before the map sheet and the details screen act on them, and sync
 * comes last because it finishes the activity. tearDown turns the air sensor off and clears the
 * audio source so neither carries into the next test.
 */
package fr.inria.mimove.quantifiedself.features.journey;

import static fr.inria.mimove.quantifiedself.features.journey.JourneyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSExperiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.AirVisualSensorConnector;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.journey.ui.MainExperimentFragment;
import fr.inria.mimove.quantifiedself.features.journey.ui.MeasurementDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
public class JourneyMeasurementTest {

	@After
	public void tearDown() throws Exception {
		AirSensorTest.sensor(false);
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Of three samples, one is sent and deleted from its pin's sheet on the map, one from its details screen;
	 * Sync then sends the rest, without the air sensor's readings, and closes the journey: the service holds
	 * all three and the journey.
	 */
	@Test
	public void samplesAreSentAndDeletedFromTheMapAndTheirDetailsThenSynced() throws Exception {
		// The sensor is switched on before the journey opens so the wait on hasSensor below can
		// succeed and stored samples carry sensor readings.
		AirSensorTest.sensor(true);
		final ExperimentView view = open(journeys(), "Walk", false, "60");
		until(() -> AirVisualSensorConnector.getInstance().hasSensor());
		// This id links the local measurements to the CSMeasurement and CSExperiment records
		// polled on the server at the end.
		final String id = ExperimentView.experiment.getExperimentId();
		final MainExperimentFragment page = (MainExperimentFragment) view.adapter.getRegisteredFragment(0);
		final ListView list = (ListView) page.getView().findViewById(R.id.listView);
		// Automatic sampling adds one row at once, then one per wake of 60; the second click stops
		// it, and a final wake with 0 runs before the three stored samples are loaded.
		sound(3000);
		page.startAutomaticButton.performClick();
		until(() -> list.getAdapter().getCount() == 1);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 2);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 3);
		page.startAutomaticButton.performClick();
		wake(view, 0);
		// The indices are used by role: 0 is the sample whose pin sheet opens, 1 becomes the
		// list's first row once 0 is deleted, and 2 is left for sync.
		final List<Measurement> taken = MeasurementManager.getInstance().loadMeasuremntsForExperiment(id);

		tapMap(view);
		Dialog sheet = ShadowDialog.getLatestDialog();
		// The sheet shows the bias-corrected level rounded to whole dB: an average of 62.6 with a
		// bias of 1.2 gives 61.4, shown as "61 dB(A)".
		assertEquals(Math.round(taken.get(0).get_noiseAverage() - taken.get(0).get_bias()) + " dB(A)",
				((TextView) sheet.findViewById(R.id.noise)).getText().toString());
		sheet.findViewById(R.id.sendMeasurement).performClick();
		// Each send and delete asks for confirmation, and press answers the latest dialog, so the
		// checks after it only hold once it has run.
		press(DialogInterface.BUTTON_POSITIVE);
		// After a send, the sheet hides its send button and the stored copy is flagged as
		// uploaded.
		assertEquals(View.INVISIBLE, sheet.findViewById(R.id.sendMeasurement).getVisibility());
		assertTrue(MeasurementManager.getInstance().getExMeasurementById(taken.get(0).get_id()).isUploadStatus());
		sheet.findViewById(R.id.deleteMeasurement).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting closes the sheet and drops the row, so the list's first row must then be
		// taken.get(1).
		assertFalse(sheet.isShowing());
		until(() -> list.getAdapter().getCount() == 2);
		assertEquals(String.valueOf(taken.get(1).get_id()), row(list, 0, R.id.measurementId).getText().toString());

		shadowOf(list).performItemClick(0);
		// follow fills this one slot with the request that started MeasurementDetails; answer
		// reuses it after the delete to hand the details screen's result back, and only then does
		// the list shrink to one row.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		MeasurementDetails details = follow(view, started);
		assertEquals("Walk", ((TextView) details.findViewById(R.id.experiment_name)).getText().toString());
		// The shown latitude is parsed back and must be within 1e-5 degrees of Host's fix.
		assertEquals(Host.LAT, Double.parseDouble(((TextView) details.findViewById(R.id.latitude)).getText().toString()), 1e-5);
		assertEquals("Not sent", ((TextView) details.findViewById(R.id.status)).getText().toString());
		Toolbar bar = (Toolbar) details.findViewById(R.id.toolbar);
		bar.getMenu().performIdentifierAction(R.id.action_send, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sent", ((TextView) details.findViewById(R.id.status)).getText().toString());
		assertFalse(bar.getMenu().findItem(R.id.action_send).isVisible());
		assertTrue(MeasurementManager.getInstance().getExMeasurementById(taken.get(1).get_id()).isUploadStatus());
		bar.getMenu().performIdentifierAction(R.id.action_delete, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(details.isFinishing());
		answer(view, started[0], details);
		until(() -> list.getAdapter().getCount() == 1);

		((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_synchro, 0);
		// Confirming sync finishes the journey with RESULT_OK and uploads the last unsent sample.
		press(DialogInterface.BUTTON_POSITIVE);
		until(view::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
		assertTrue(MeasurementManager.getInstance().getExMeasurementById(taken.get(2).get_id()).isUploadStatus());
		// Keyed by measurement id, so repeated polls overwrite entries instead of counting a
		// sample twice; all three must arrive, including the two sent earlier.
		final Map<Long, Measurement> sent = new HashMap<>();
		until(() -> {
			for (CSMeasurement m : onServer(CSMeasurement.class))
				if (id.equals(m.getCrowdSourcedValue().getExperimentId()))
					sent.put(m.getCrowdSourcedValue().get_id(), m.getCrowdSourcedValue());
			return sent.size() == 3;
		});
		assertNotNull(taken.get(2).getSensors());
		// The local copy keeps its sensor readings while the server's copy has none, since sync
		// sends without them.
		assertNull(sent.get(taken.get(2).get_id()).getSensors());
		// Returning false keeps polling while no server record has this id; once one matches, its
		// name decides the result.
		until(() -> {
			for (CSExperiment e : onServer(CSExperiment.class))
				if (id.equals(e.getCrowdSourcedValue().getExperimentId()))
					return "Walk".equals(e.getCrowdSourcedValue().getName());
			return false;
		});
	}
}
