package fr.inria.mimove.quantifiedself.features.journey;

import static fr.inria.mimove.quantifiedself.features.journey.JourneyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.utils.ExperimentUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.ui.EditExperimentActivity;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
public class JourneyFormTest {

	/** The form adds a journey on top of the list, refusing a taken name and a bad tag; Edit changes it in place. */
	@Test
	public void addAJourneyThenEditIt() throws Exception {
		final Main main = journeys();
		final ListView list = (ListView) main.findViewById(R.id.listView);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		main.findViewById(R.id.addJourney).performClick();
		Activity form = follow(main, started);
		fill(form, "Paris collaborative journey", "river", false, "60");
		assertNotNull(((EditText) form.findViewById(R.id.experimentName)).getError());
		fill(form, "Walk", "#river, café", false, "60");
		assertNotNull(((EditText) form.findViewById(R.id.experimentHashtags)).getError());
		assertFalse(form.isFinishing());
		fill(form, "Walk", "#river, park", false, "60");
		assertTrue(form.isFinishing());
		answer(main, started[0], form);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Walk", row(list, 0, R.id.experimentTag).getText().toString());
		String id = row(list, 0, R.id.experimentId).getText().toString();
		Experiment walk = ExperimentHelper.getInstance().getExperimentById(id);
		assertArrayEquals(new String[] {"river", "park"}, walk.getHashtags());
		assertEquals(Arrays.asList("river", "park"), ExperimentHelper.getInstance().getHashtagsForExperiment(walk));
		assertFalse(walk.isContinuousSampling());
		assertEquals(60000, walk.getSamplingInterval());
		assertEquals(5000, walk.getSamplingDuration());
		until(() -> new ExperimentUtils().doesHashtagExist("park"));
		assertTrue(new ExperimentUtils().doesHashtagExist("river"));
		assertFalse(new ExperimentUtils().doesHashtagExist("dusk"));

		shadowOf(list).performItemClick(0);
		ExperimentView view = follow(main, started);
		((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit, 0);
		ShadowActivity.IntentForResult[] editing = new ShadowActivity.IntentForResult[1];
		Activity edit = follow(view, editing);
		assertTrue(edit instanceof EditExperimentActivity);
		assertEquals("river park", ((EditText) edit.findViewById(R.id.experimentHashtags)).getText().toString());
		assertEquals("60", ((EditText) edit.findViewById(R.id.experimentInterval)).getText().toString());
		fill(edit, "Evening walk", "river park dusk", false, "30");
		assertTrue(edit.isFinishing());
		answer(view, editing[0], edit);

		assertEquals("Evening walk", ((Toolbar) view.findViewById(R.id.toolbar)).getTitle().toString());
		until(() -> view.adapter.getRegisteredFragment(2) != null && view.adapter.getRegisteredFragment(2).getView() != null);
		View details = view.adapter.getRegisteredFragment(2).getView();
		assertEquals("Evening walk", ((TextView) details.findViewById(R.id.nameValue)).getText().toString());
		assertEquals(" 30 s", ((TextView) details.findViewById(R.id.samplingIntervalValue)).getText().toString());
		walk = ExperimentHelper.getInstance().getExperimentById(id);
		assertEquals("Evening walk", walk.getName());
		assertEquals(Arrays.asList("river", "park", "dusk"), ExperimentHelper.getInstance().getHashtagsForExperiment(walk));
		assertEquals(2, ExperimentHelper.getInstance().loadExperimentsFromDatabase().size());
		until(() -> new ExperimentUtils().doesHashtagExist("dusk"));
	}
}
