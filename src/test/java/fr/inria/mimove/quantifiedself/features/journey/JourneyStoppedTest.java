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
import android.media.AudioManager;
import android.widget.ListView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.features.journey.ui.ExperimentView;
import fr.inria.mimove.quantifiedself.features.journey.ui.NoiseMapExperimentFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JourneyHost.ParisGeocoder.class)
public class JourneyStoppedTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Automatic sampling started from the map stops when a call holds the audio while the journey is in the
	 * background, and a notification brings the user back to the journey; leaving it clears the notification.
	 */
	@Test
	public void aCallStopsTheJourneyInTheBackgroundWithANotification() throws Exception {
		ExperimentView view = open(journeys(), "Walk", false, "60");
		NoiseMapExperimentFragment map = (NoiseMapExperimentFragment) view.adapter.getRegisteredFragment(1);
		final ListView list = (ListView) view.adapter.getRegisteredFragment(0).getView().findViewById(R.id.listView);
		sound(3000);
		map.startAutomaticButton.performClick();
		until(() -> list.getAdapter().getCount() == 1);
		screen.pause().stop();
		AudioManager audio = (AudioManager) view.getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_CALL);
		wake(view, 60);
		until(() -> list.getAdapter().getCount() == 2);

		assertEquals("Start automatic", map.startAutomaticButton.getText().toString());
		assertNull(shadowOf((AlarmManager) view.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		NotificationManager notices = (NotificationManager) view.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification stopped = shadowOf(notices).getNotification(Constants.stoppedJourneyNotificationID);
		assertEquals(view.getString(R.string.journey_stopped_notification_title), shadowOf(stopped).getContentTitle());
		Intent back = shadowOf(stopped.contentIntent).getSavedIntent();
		assertEquals(ExperimentView.class.getName(), back.getComponent().getClassName());
		assertEquals(ExperimentView.experiment.getExperimentId(), back.getStringExtra("experimentId"));

		screen.restart().resume();
		view.onBackPressed();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(view.isFinishing());
		assertNull(shadowOf(notices).getNotification(Constants.stoppedJourneyNotificationID));
	}
}
