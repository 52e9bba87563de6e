package fr.inria.mimove.quantifiedself.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dalrebex.crowdsource.core.GoFlowManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.NoiseSourcePanel;
import fr.inria.mimove.quantifiedself.features.home.ui.UrbanPollutionFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home screen's sense button: a 5 s recording from the microphone, shown, stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class SenseNoiseTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** The microphone hears a square wave of this amplitude: 20 log10(amplitude) dB. */
	static void hear(final int amplitude) {
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			long read = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, read++)
					data[offset + i] = (short) ((read % 2 == 0 ? 1 : -1) * amplitude);
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(audioRecord -> source);
	}

	static UrbanPollutionFragment today(Main main) {
		HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
		return (UrbanPollutionFragment) home.getChildFragmentManager().getFragments().get(0);
	}

	static int stored() {
		return MeasurementManager.getInstance().loadLatestMeasurements("DESC").size();
	}

	static List<String> pushes() {
		return new ArrayList<>(Arrays.asList(GoFlowManager.getSingleton().entryDB.getOlderIDs(System.currentTimeMillis() + 1)));
	}

	/** Taps the sense button and lets the recording and the countdown run until a measurement is stored. */
	static void sense(UrbanPollutionFragment today) throws InterruptedException {
		int before = stored();
		View button = today.getView().findViewById(R.id._BT_SenseNow);
		assertTrue(button.isEnabled());
		button.performClick();
		assertFalse(button.isEnabled());
		assertEquals(View.VISIBLE, today.getView().findViewById(R.id.pv_placeholder).getVisibility());
		for (int i = 0; i < 300 && stored() == before; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
		ShadowLooper.idleMainLooper();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void senseShowsStoresAndSendsTheLevel() throws Exception {
		Main main = Host.start().get();
		UrbanPollutionFragment today = today(main);
		List<String> pushed = pushes();
		int before = stored();
		hear(1259); // 62 dB

		sense(today);

		View noise = today.getView().findViewById(R.id.noiseCircularView);
		assertEquals("62", text(noise, R.id.pollutionLevelTextView));
		assertEquals("Loud", text(today.getView(), R.id.soundDescriptionTextView));
		assertTrue(text(today.getView(), R.id.soundTimeTextView).startsWith("Last update: "));
		assertEquals(View.GONE, today.getView().findViewById(R.id.pv_placeholder).getVisibility());
		assertEquals(before + 1, stored());
		ArrayList<Measurement> latest = MeasurementManager.getInstance().loadLatestMeasurements("DESC");
		Measurement m = latest.get(latest.size() - 1);
		assertEquals(62f, m.get_noiseAverage(), 0.05f);
		assertEquals(Host.LAT, m.get_location().getLatitude(), 1e-4);

		List<String> now = pushes();
		now.removeAll(pushed);
		assertEquals(1, now.size());
		JsonObject value = JsonParser.parseString(GoFlowManager.getSingleton().entryDB.getEntry(now.get(0)).getContent())
				.getAsJsonObject().getAsJsonObject("crowdSourcedValue");
		assertEquals(62f, value.get("_volumeAverage").getAsFloat(), 0.05f);
		assertEquals("manual", value.get("measurementType").getAsString());

		// the button comes back after the done look
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(today.getView().findViewById(R.id._BT_SenseNow).isEnabled());

		// the level is kept and shown, on the next start, as the face Settings chooses
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("display_icon_option", "1").commit();
		today = today(Host.start().get());
		noise = today.getView().findViewById(R.id.noiseCircularView);
		assertEquals(View.VISIBLE, noise.findViewById(R.id.pollutionIcon).getVisibility());
		assertEquals(View.GONE, noise.findViewById(R.id.pollutionValueLayout).getVisibility());
		assertEquals("62 dB(A) | Loud", text(today.getView(), R.id.soundDescriptionTextView));
	}

	@Test
	public void anExtremeLevelAsksForItsSourceWhichIsSentWithIt() throws Exception {
		UrbanPollutionFragment today = today(Host.start().get());
		List<String> pushed = pushes();
		hear(20000); // 86 dB

		sense(today);

		Fragment panel = today.getChildFragmentManager().findFragmentByTag("NOISE_SOURCE_FRAGMENT");
		assertTrue(panel instanceof NoiseSourcePanel && panel.isVisible());
		assertEquals(View.VISIBLE, today.getView().findViewById(R.id._IMG_BackShadow).getVisibility());
		assertEquals("86", text(today.getView().findViewById(R.id.noiseCircularView), R.id.pollutionLevelTextView));
		assertEquals(pushed, pushes()); // held back until the user answers

		View save = panel.getView().findViewById(R.id._BT_NoiseSourceSave);
		assertFalse(save.isEnabled());
		panel.getView().findViewById(R.id.noise_source_4).performClick();
		save.performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(panel.isAdded());
		assertEquals(View.GONE, today.getView().findViewById(R.id._IMG_BackShadow).getVisibility());
		assertNull(MeasurementManager.getInstance().get_currentPendingMeasurement());
		ArrayList<Measurement> latest = MeasurementManager.getInstance().get_latestMeasurements();
		assertEquals("Sirens", latest.get(latest.size() - 1).get_noiseSource());
		List<String> now = pushes();
		now.removeAll(pushed);
		assertEquals(1, now.size());
		JsonObject value = JsonParser.parseString(GoFlowManager.getSingleton().entryDB.getEntry(now.get(0)).getContent())
				.getAsJsonObject().getAsJsonObject("crowdSourcedValue");
		assertEquals("Sirens", value.get("_noiseSource").getAsString());
		assertEquals(86f, value.get("_volumeAverage").getAsFloat(), 0.05f);
	}

	@Test
	public void withSendModeOffTheMeasurementStaysOnThePhone() throws Exception {
		Main main = Host.start().get();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("send_mode", false).commit();
		List<String> pushed = pushes();
		int before = stored();
		hear(1259);

		sense(today(main));

		assertEquals(before + 1, stored());
		assertEquals(pushed, pushes());
	}

	/** No recording while a call holds the audio; without the microphone permission, it is asked for first. */
	@Test
	public void sensingWaitsForTheAudioAndTheMicrophonePermission() throws Exception {
		Main main = Host.start().get();
		UrbanPollutionFragment today = today(main);
		int before = stored();
		hear(1259);
		View button = today.getView().findViewById(R.id._BT_SenseNow);

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_CALL);
		button.performClick();
		assertEquals(main.getString(R.string.audio_used), ShadowToast.getTextOfLatestToast());
		assertTrue(button.isEnabled());
		audio.setMode(AudioManager.MODE_NORMAL);

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		button.performClick();
		assertTrue(button.isEnabled());
		android.support.v7.app.AlertDialog why = (android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.audio_permission_denied), text(why.getWindow().getDecorView(), android.R.id.message));
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
		assertEquals(before, stored());

		// the user grants it: sensing starts
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertFalse(button.isEnabled());
		for (int i = 0; i < 300 && stored() == before; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
		assertEquals(before + 1, stored());
	}
}
