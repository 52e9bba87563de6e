/*
 * Runs a journey's sampling under Robolectric and checks the list, the store, the next alarm, the
 * map, the share intent and the notification that follows a stop by call. It relies on JourneyHost
 * statics: screen is the journey's activity controller, media holds the rows inserted for shared
 * images, and onMap reads a named field of the map object. The order matters: the fix is moved
 * before samples so their stored places differ, and call mode is set only after the screen is
 * stopped so the background case runs. tearDown clears the fed audio source.
 */
package fr.inria.mimove.quantifiedself.features.journey;

import static fr.inria.mimove.quantifiedself.features.journey.JourneyHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.journey.ui.MainExperimentFragment;
import fr.inria.mimove.quantifiedself.features.journey.ui.NoiseMapExperimentFragment;
import fr.inria.mimove.quantifiedself.receivers.ExperimentAlarmReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
public class JourneySamplingTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * One measure, then automatic sampling from the map tab, woken by the journey's alarm every 60 s: each
	 * sample is listed, stored with its place, and pinned on the map in the colour of its level along the
	 * path, which is shared as a picture. When a call holds the audio with the journey in the background,
	 * sampling stops and a notification leads back to the journey; leaving the journey clears it.
	 */
	@Test
	public void samplesAreListedAndMappedUntilACallStopsThem() throws Exception {
		ExperimentView view = open(journeys(), "Walk", false, "60");
		final MainExperimentFragment page = (MainExperimentFragment) view.adapter.getRegisteredFragment(0);
		NoiseMapExperimentFragment mapPage = (NoiseMapExperimentFragment) view.adapter.getRegisteredFragment(1);
		final ListView list = (ListView) page.getView().findViewById(R.id.listView);
		// The single measure adds the first row, and the button's label is back to "Measure once"
		// afterwards.
		sound(300);
		page.singleSenseButton.performClick();
		until(() -> list.getAdapter().getCount() == 1);
		assertEquals("Measure once", page.singleSenseButton.getText().toString());

		later(1);
		// Moving 0.02 degrees north before automatic sampling gives the second sample a place
		// different from the first.
		Host.locate(Host.LAT + 0.02, Host.LNG);
		sound(3000);
		mapPage.startAutomaticButton.performClick();
		until(() -> list.getAdapter().getCount() == 2);
		// Starting from the map tab changes the list tab's button too, which now offers to stop.
		assertEquals("Stop automatic", page.startAutomaticButton.getText().toString());
		AlarmManager alarms = (AlarmManager) view.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		// The scheduled alarm targets ExperimentAlarmReceiver, which wakes the next sample.
		assertEquals(ExperimentAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		String id = ExperimentView.experiment.getExperimentId();
		// With two samples stored and the newest listed first, get(0) is the automatic one: if it
		// started at t, the alarm must fire at t + 60000 ms, within 2000 ms.
		long second = DateUtils.parseDateInDBFormat(
				MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).get(0).get_startTime()).getTime();
		assertEquals(second + 60000, alarm.getTriggerAtMs(), 2000);
		Host.locate(Host.LAT + 0.02, Host.LNG + 0.02);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 3);

		// With the screen stopped and the audio in call mode, the next wake still records a fourth
		// sample, then sampling stops: the label reverts and no alarm is left.
		screen.pause().stop();
		((AudioManager) view.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 4);
		assertEquals("Start automatic", mapPage.startAutomaticButton.getText().toString());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		NotificationManager notices = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is found by its fixed id, and its title comes from the
		// journey_stopped_notification_title string.
		Notification stopped = shadowOf(notices).getNotification(Constants.stoppedJourneyNotificationID);
		assertEquals(view.getString(R.string.journey_stopped_notification_title), shadowOf(stopped).getContentTitle());
		// Tapping it reopens ExperimentView with this journey's id in the experimentId extra.
		Intent back = shadowOf(stopped.contentIntent).getSavedIntent();
		assertEquals(ExperimentView.class.getName(), back.getComponent().getClassName());
		assertEquals(id, back.getStringExtra("experimentId"));

		// Back to the foreground, then loaded waits for the data before the store and the list are
		// read.
		screen.restart().resume();
		loaded();
		// The store lists newest first: index 3 is the single measure at the starting fix, index 2
		// the first automatic sample after moving north, and index 0 the last one, taken after
		// moving east.
		List<Measurement> stored = MeasurementManager.getInstance().loadMeasuremntsForExperiment(id);
		assertEquals(4, stored.size());
		assertEquals(Host.LNG + 0.02, stored.get(0).get_location().getLongitude(), 1e-5);
		assertEquals(Host.LAT + 0.02, stored.get(2).get_location().getLatitude(), 1e-5);
		assertEquals(Host.LAT, stored.get(3).get_location().getLatitude(), 1e-5);
		assertEquals(String.valueOf(Math.round(stored.get(3).get_noiseAverage() - stored.get(3).get_bias())),
				row(list, 3, R.id.noise).getText().toString());
		assertEquals("Not sent", row(list, 3, R.id.upload_status).getText().toString());

		// Each pin's colour must equal the HSV colour built from ColorUtils' hue for that sample's
		// bias-corrected instant level at full saturation and value, in the same order as the
		// store.
		List<Integer> pins = new ArrayList<>(), levels = new ArrayList<>();
		for (MarkerOptions pin : JourneyHost.<Map<?, MarkerOptions>>onMap(mapPage.googleMap, "markers").values())
			pins.add(((ShapeDrawable) pin.getIcon().getDrawable(view)).getPaint().getColor());
		List<LatLng> places = new ArrayList<>();
		for (Measurement m : stored) {
			levels.add(Color.HSVToColor(new float[] {ColorUtils.getMarkerColorForNoiseLevel(m.get_noiseAverage() - m.get_bias(), Constants.AVERAGE_TYPE.INSTANT), 1, 1}));
			places.add(new LatLng(m.get_location().getLatitude(), m.get_location().getLongitude()));
		}
		assertEquals(levels, pins);
		// The four samples fall into exactly two colours.
		assertEquals(2, new HashSet<>(levels).size());
		// The map draws a single polyline in COLOR_PATH whose points are the stored places in
		// store order.
		List<PolylineOptions> path = onMap(mapPage.googleMap, "polylines");
		assertEquals(1, path.size());
		assertEquals(Constants.COLOR_PATH, path.get(0).getColor());
		assertEquals(places, path.get(0).getPoints());

		((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
		// Share starts a chooser whose wrapped ACTION_SEND intent carries text ending in the
		// journey id.
		Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(id));
		// The first inserted media row points to a non-empty picture file.
		assertTrue(new File(media.rows.get(0).getAsString(MediaStore.Images.Media.DATA)).length() > 0);

		// Back asks whether to leave; here the negative button is the one that finishes the
		// journey.
		view.onBackPressed();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(view.isFinishing());
		// Leaving the journey cancels the stopped-journey notification.
		assertNull(shadowOf(notices).getNotification(Constants.stoppedJourneyNotificationID));
	}
}
