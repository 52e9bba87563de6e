/*
 * Walks the journey list through add, edit, one measurement, CSV export and deletion, then adds a
 * continuous journey, all with the JourneyHost helpers. Form activities are built by follow right
 * after the click that started them, and answer returns their results. The journey screen is
 * opened by show, which sets JourneyHost.opened for the answer after Back. Storage and tag
 * registration are read straight from ExperimentHelper, MeasurementManager and ExperimentUtils,
 * and rows from the list's adapter.
 */
package fr.inria.mimove.quantifiedself.features.journey;

import static fr.inria.mimove.quantifiedself.features.journey.JourneyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.opencsv.CSVReader;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ExperimentUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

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
public class JourneyListTest {

	/**
	 * sound installs a static audio source in ShadowAudioRecord; clearing it keeps this test's
	 * wave out of the next test.
	 */
	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * The form adds a journey on top of the list, refusing a taken name and a bad tag, and registers its
	 * tags; Edit changes it in place. Picked in the list, it is exported to CSV, one row per measurement,
	 * then deleted with the other journey and its measurements.
	 */
	@Test
	public void addEditExportAndDeleteJourneys() throws Exception {
		// Returns with the default journey as the only row and the intro's start already drained.
		final Main main = journeys();
		final ListView list = (ListView) main.findViewById(R.id.listView);
		// One slot reused for both add forms; each follow overwrites it.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		main.findViewById(R.id.addJourney).performClick();
		Activity form = follow(main, started);
		// The default journey's name is taken, so the name field gets an error and the form stays
		// open for the next fill.
		fill(form, "Paris collaborative journey", "river", false, "60");
		assertNotNull(((EditText) form.findViewById(R.id.experimentName)).getError());
		// The name is now valid, but the tag café is refused, giving an error on the hashtags
		// field.
		fill(form, "Walk", "#river, café", false, "60");
		assertNotNull(((EditText) form.findViewById(R.id.experimentHashtags)).getError());
		assertFalse(form.isFinishing());
		// Leading # and commas are dropped: the stored tags are river and park.
		fill(form, "Walk", "#river, park", false, "60");
		answer(main, started[0], form);

		assertEquals("Walk", row(list, 0, R.id.experimentTag).getText().toString());
		final String id = row(list, 0, R.id.experimentId).getText().toString();
		Experiment walk = ExperimentHelper.getInstance().getExperimentById(id);
		assertEquals(Arrays.asList("river", "park"), ExperimentHelper.getInstance().getHashtagsForExperiment(walk));
		assertFalse(walk.isContinuousSampling());
		// The interval is typed in seconds and stored in milliseconds: 60 becomes 60000.
		assertEquals(60000, walk.getSamplingInterval());
		// Tags are registered in the background; once park exists, river is checked directly.
		until(() -> new ExperimentUtils().doesHashtagExist("park"));
		assertTrue(new ExperimentUtils().doesHashtagExist("river"));

		final ExperimentView view = show(main, 0);
		((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
		ShadowActivity.IntentForResult[] editing = new ShadowActivity.IntentForResult[1];
		// The edit form is started by the journey screen, not by Main, so its request is followed
		// and answered there.
		Activity edit = follow(view, editing);
		// Stored tags come back separated by spaces, and the interval comes back in seconds.
		assertEquals("river park", ((EditText) edit.findViewById(R.id.experimentHashtags)).getText().toString());
		assertEquals("60", ((EditText) edit.findViewById(R.id.experimentInterval)).getText().toString());
		fill(edit, "Evening walk", "river park dusk", false, "30");
		answer(view, editing[0], edit);
		assertEquals("Evening walk", ((Toolbar) view.findViewById(R.id.toolbar)).getTitle().toString());
		// The details page, third in the pager, may not be built yet.
		until(() -> view.adapter.getRegisteredFragment(2) != null && view.adapter.getRegisteredFragment(2).getView() != null);
		View details = view.adapter.getRegisteredFragment(2).getView();
		assertEquals("Evening walk", ((TextView) details.findViewById(R.id.nameValue)).getText().toString());
		assertEquals(" 30 s", ((TextView) details.findViewById(R.id.samplingIntervalValue)).getText().toString());
		assertEquals(Arrays.asList("river", "park", "dusk"), ExperimentHelper.getInstance().getHashtagsForExperiment(walk));
		until(() -> new ExperimentUtils().doesHashtagExist("dusk"));

		sound(3000);
		view.findViewById(R.id.singleSenseButton).performClick();
		until(() -> MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).size() == 1);
		view.onBackPressed();
		// Leaves without sending; answer then uses the request that show kept in opened.
		press(DialogInterface.BUTTON_NEGATIVE);
		answer(main, opened, view);
		assertEquals("Evening walk", row(list, 0, R.id.experimentTag).getText().toString());
		assertEquals("1 measurements", row(list, 0, R.id.mesurementsNb).getText().toString());

		// Selecting a row brings up the action bar entries that find then looks for by their text.
		list.getChildAt(0).findViewById(R.id.selectBox).performClick();
		idle();
		find(main.getWindow().getDecorView(), "Export").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		until(() -> ShadowDialog.getLatestDialog().isShowing() && "Export done".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		// The message holds the file path from its first slash onward.
		List<String[]> rows = new CSVReader(new FileReader(message.substring(message.indexOf('/')).trim())).readAll();
		// One header row and one row for the single measurement; columns 4, 5 and 6 hold the noise
		// average, latitude and longitude.
		assertEquals(2, rows.size());
		assertEquals("Lat", rows.get(0)[5]);
		assertEquals(Host.LAT, Double.parseDouble(rows.get(1)[5]), 1e-5);
		assertEquals(Host.LNG, Double.parseDouble(rows.get(1)[6]), 1e-5);
		assertEquals(MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).get(0).get_noiseAverage(),
				Float.parseFloat(rows.get(1)[4]), 0);

		// Selects both rows, the edited journey and the default one, for a single delete.
		list.getChildAt(0).findViewById(R.id.selectBox).performClick();
		list.getChildAt(1).findViewById(R.id.selectBox).performClick();
		idle();
		find(main.getWindow().getDecorView(), "Delete").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		until(() -> list.getAdapter().getCount() == 0);
		assertTrue(ExperimentHelper.getInstance().loadExperimentsFromDatabase().isEmpty());
		// The journey's measurements are deleted with it.
		assertTrue(MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).isEmpty());

		// With continuous sampling ticked the interval does not apply: the form saves the journey with it left empty.
		main.findViewById(R.id.addJourney).performClick();
		form = follow(main, started);
		fill(form, "Ride", "", true, "");
		assertNull(((EditText) form.findViewById(R.id.experimentInterval)).getError());
		answer(main, started[0], form);
		// The new journey is on top, so its id is read from row 0.
		assertTrue(ExperimentHelper.getInstance().getExperimentById(row(list, 0, R.id.experimentId).getText().toString()).isContinuousSampling());
	}
}
