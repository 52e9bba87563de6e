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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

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

import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JourneySamplingTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * One measure, then automatic sampling from the map tab, woken by the journey's alarm every 60 s: each
	 * sample is listed, stored with its place, and pinned on the map in the colour of its level along the
	 * path. When a call holds the audio with the journey in the background, sampling stops and a notification
	 * leads back to the journey; leaving the journey clears it.
	 */
	@Test
	public void samplesAreListedAndMappedUntilACallStopsThem() throws Exception {
		ExperimentView view = open(journeys(), "Walk", false, "60");
		final MainExperimentFragment page = (MainExperimentFragment) view.adapter.getRegisteredFragment(0);
		NoiseMapExperimentFragment mapPage = (NoiseMapExperimentFragment) view.adapter.getRegisteredFragment(1);
		final ListView list = (ListView) page.getView().findViewById(R.id.listView);
		sound(300);
		page.singleSenseButton.performClick();
		until(() -> list.getAdapter().getCount() == 1);
		assertEquals("Measure once", page.singleSenseButton.getText().toString());

		later(1);
		Host.locate(Host.LAT + 0.02, Host.LNG);
		sound(3000);
		mapPage.startAutomaticButton.performClick();
		until(() -> list.getAdapter().getCount() == 2);
		assertEquals("Stop automatic", page.startAutomaticButton.getText().toString());
		AlarmManager alarms = (AlarmManager) view.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(ExperimentAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		String id = ExperimentView.experiment.getExperimentId();
		long second = DateUtils.parseDateInDBFormat(
				MeasurementManager.getInstance().loadMeasuremntsForExperiment(id).get(0).get_startTime()).getTime();
		assertEquals(second + 60000, alarm.getTriggerAtMs(), 2000);
		Host.locate(Host.LAT + 0.02, Host.LNG + 0.02);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 3);

		screen.pause().stop();
		((AudioManager) view.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 4);
		assertEquals("Start automatic", mapPage.startAutomaticButton.getText().toString());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());
		NotificationManager notices = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification stopped = shadowOf(notices).getNotification(Constants.stoppedJourneyNotificationID);
		assertEquals(view.getString(R.string.journey_stopped_notification_title), shadowOf(stopped).getContentTitle());
		Intent back = shadowOf(stopped.contentIntent).getSavedIntent();
		assertEquals(ExperimentView.class.getName(), back.getComponent().getClassName());
		assertEquals(id, back.getStringExtra("experimentId"));

		screen.restart().resume();
		loaded();
		List<Measurement> stored = MeasurementManager.getInstance().loadMeasuremntsForExperiment(id);
		assertEquals(4, stored.size());
		assertEquals(Host.LNG + 0.02, stored.get(0).get_location().getLongitude(), 1e-5);
		assertEquals(Host.LAT + 0.02, stored.get(2).get_location().getLatitude(), 1e-5);
		assertEquals(Host.LAT, stored.get(3).get_location().getLatitude(), 1e-5);
		assertEquals(String.valueOf(Math.round(stored.get(3).get_noiseAverage() - stored.get(3).get_bias())),
				row(list, 3, R.id.noise).getText().toString());
		assertEquals("Not sent", row(list, 3, R.id.upload_status).getText().toString());

		((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
		Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(id));
		Bitmap map = BitmapFactory.decodeStream(new FileInputStream(media.rows.get(0).getAsString(MediaStore.Images.Media.DATA)));
		Set<Integer> levels = new HashSet<>();
		for (Measurement m : stored) {
			levels.add(pin(ColorUtils.getMarkerColorForNoiseLevel(m.get_noiseAverage() - m.get_bias(), Constants.AVERAGE_TYPE.INSTANT)));
			assertTrue(shows(map, pin(ColorUtils.getMarkerColorForNoiseLevel(m.get_noiseAverage() - m.get_bias(), Constants.AVERAGE_TYPE.INSTANT))));
		}
		assertEquals(2, levels.size());
		assertFalse(shows(map, pin(ColorUtils.getHueValue(ColorUtils.getThreshold5Color()))));
		assertTrue(shows(map, Constants.COLOR_PATH));

		view.onBackPressed();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(view.isFinishing());
		assertNull(shadowOf(notices).getNotification(Constants.stoppedJourneyNotificationID));
	}

	/** The colour of the maps stand-in's pin of this hue. */
	private static int pin(float hue) {
		return Color.HSVToColor(new float[] {hue, 1, 1});
	}

	/** Whether some pixel of the picture has about this colour. */
	private static boolean shows(Bitmap picture, int color) {
		for (int x = 0; x < picture.getWidth(); x++)
			for (int y = 0; y < picture.getHeight(); y++) {
				int p = picture.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
						+ Math.abs(Color.blue(p) - Color.blue(color)) < 24)
					return true;
			}
		return false;
	}
}
