/*
 * Plays a user's first visit to the journeys tab through the JourneyHost helpers, then checks the
 * database, the list row, the hashtag registry and the crowdsourcing replacement, and finally
 * visits again to see nothing repeat. Each follow must come right after the click that started the
 * activity, since it takes the next activity started for a result. show records its request in
 * JourneyHost.opened, which answer later hands back. The journey, its hashtag and the uploads
 * finish on background work, so the checks wait with until.
 */
package fr.inria.mimove.quantifiedself.features.journey;

import static fr.inria.mimove.quantifiedself.features.journey.JourneyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSExperiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.utils.ExperimentUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentationIntro;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * ParisGeocoder puts every location in Paris, which is why the default journey is the Paris one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
public class JourneyFirstVisitTest {

	/**
	 * First visit: the intro slides, then the default journey of the user's city, stored, listed, its hashtag
	 * registered, and pushed with the first measurements, which Back offers to send; all once only. The
	 * phone is west of UTC: the measurement goes out with its negative UTC offset.
	 */
	@Test
	public void firstVisitShowsTheIntroAndMakesTheCityJourney() throws Exception {
		// Set before the app starts; New York's offset is negative, which the last server check
		// relies on.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		final Main main = settled();
		main.findViewById(R.id.journey).performClick();
		idle();
		final ListView list = (ListView) main.findViewById(R.id.listView);
		// The default journey is made in the background, so the test waits for its row before
		// looking for the intro.
		until(() -> list.getAdapter().getCount() == 1);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// started keeps the intro's request so that answer can return its result to Main.
		Activity intro = follow(main, started);
		assertTrue(intro instanceof ExperimentationIntro);
		intro.findViewById(R.id.skip).performClick();
		assertTrue(intro.isFinishing());
		answer(main, started[0], intro);

		List<Experiment> stored = ExperimentHelper.getInstance().loadExperimentsFromDatabase();
		assertEquals(1, stored.size());
		Experiment journey = stored.get(0);
		assertEquals("Paris collaborative journey", journey.getName());
		assertArrayEquals(new String[] {"CollabParis"}, journey.getHashtags());
		assertTrue(journey.getExperimentId().matches("[0-9a-f]{8}"));
		assertEquals(5000, journey.getSamplingDuration());
		assertTrue(journey.isContinuousSampling() && journey.isSendToServer());
		assertEquals("Paris collaborative journey", row(list, 0, R.id.experimentTag).getText().toString());
		assertEquals("0 measurements", row(list, 0, R.id.mesurementsNb).getText().toString());
		// Hashtag registration is asynchronous, hence the poll.
		until(() -> new ExperimentUtils().doesHashtagExist("CollabParis"));

		final String id = journey.getExperimentId();
		// The microphone source must be in place before the sample is read: a square wave of
		// amplitude 3000.
		sound(3000);
		final ExperimentView view = show(main, 0);
		view.findViewById(R.id.singleSenseButton).performClick();
		until(() -> MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).size() == 1);
		view.onBackPressed();
		// Picks the positive button of the dialog that Back opens; the upload status and server
		// checks below depend on this choice.
		press(DialogInterface.BUTTON_POSITIVE);
		until(view::isFinishing);
		answer(main, opened, view);
		final Measurement taken = MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).get(0);
		assertTrue(taken.isUploadStatus());
		assertEquals("1 measurements", row(list, 0, R.id.mesurementsNb).getText().toString());
		// True only once an experiment with this id is on the replacement under the journey's
		// name; a match with another name returns false and the poll goes on.
		until(() -> {
			for (CSExperiment e : onServer(CSExperiment.class))
				if (e.getCrowdSourcedValue().getExperimentId().equals(id))
					return e.getCrowdSourcedValue().getName().equals("Paris collaborative journey");
			return false;
		});
		// A one-slot array, since the lambda cannot assign a local.
		final CSMeasurement[] sent = new CSMeasurement[1];
		until(() -> {
			for (CSMeasurement m : onServer(CSMeasurement.class))
				if (m.getCrowdSourcedValue().get_id() == taken.get_id())
					sent[0] = m;
			return sent[0] != null;
		});
		assertEquals(id, sent[0].getCrowdSourcedValue().getExperimentId());
		// getOffset takes milliseconds, so the measurement's id is read as an instant; in New York
		// this gives -18000000 or -14400000, depending on daylight time.
		assertEquals(TimeZone.getDefault().getOffset(taken.get_id()), sent[0].getClient_tz());

		// Draining every pending start leaves only what the second visit starts for the null check
		// below.
		while (shadowOf(main).getNextStartedActivityForResult() != null)
			; // the app's own onboarding, started at the first launch
		main.findViewById(R.id.home).performClick();
		main.findViewById(R.id.journey).performClick();
		idle();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals(1, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals(1, ExperimentHelper.getInstance().loadExperimentsFromDatabase().size());
	}
}
