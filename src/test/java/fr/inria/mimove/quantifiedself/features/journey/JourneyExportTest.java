package fr.inria.mimove.quantifiedself.features.journey;

import static fr.inria.mimove.quantifiedself.features.journey.JourneyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.widget.ListView;

import com.opencsv.CSVReader;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.io.FileReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
public class JourneyExportTest {

	/** Journeys picked in the list are exported to CSV, one row per measurement, or deleted with their measurements. */
	@Test
	public void exportAndDeletePickedJourneys() throws Exception {
		final Main main = journeys();
		final ListView list = (ListView) main.findViewById(R.id.listView);
		sound(3000);
		final ExperimentView view = open(main, "Walk", true, "5");
		String walk = ExperimentView.experiment.getExperimentId();
		view.findViewById(R.id.singleSenseButton).performClick();
		until(() -> ((ListView) view.findViewById(R.id.listView)).getAdapter().getCount() == 1);
		view.onBackPressed();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(view.isFinishing());
		answer(main, opened, view);
		assertEquals("1 measurements", row(list, 0, R.id.mesurementsNb).getText().toString());

		list.getChildAt(0).findViewById(R.id.selectBox).performClick();
		idle();
		find(main.getWindow().getDecorView(), "Export").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& "Export done".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		List<String[]> rows = new CSVReader(new FileReader(message.substring(message.indexOf('/')).trim())).readAll();
		assertEquals(2, rows.size());
		assertEquals("Lat", rows.get(0)[5]);
		assertEquals(Host.LAT, Double.parseDouble(rows.get(1)[5]), 1e-5);
		assertEquals(Host.LNG, Double.parseDouble(rows.get(1)[6]), 1e-5);
		assertEquals(MeasurementManager.getInstance().loadMeasuremntsForExperiment(walk).get(0).get_noiseAverage(),
				Float.parseFloat(rows.get(1)[4]), 0);

		list.getChildAt(0).findViewById(R.id.selectBox).performClick();
		list.getChildAt(1).findViewById(R.id.selectBox).performClick();
		idle();
		find(main.getWindow().getDecorView(), "Delete").performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		until(() -> list.getAdapter().getCount() == 0);
		assertTrue(ExperimentHelper.getInstance().loadExperimentsFromDatabase().isEmpty());
		assertTrue(MeasurementManager.getInstance().loadMeasuremntsForExperiment(walk).isEmpty());
	}
}
