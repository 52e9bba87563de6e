/*
 * Tests the home page's sense button with Robolectric. The microphone is fed a square wave, each
 * tap is followed until exactly one more measurement is stored, and then the test checks what is
 * displayed, kept and sent. Sent values are looked for in two places: among the entries waiting in
 * the GoFlow library's store, and in the server's monitored data read back through a separate
 * client. The tests also cover an extreme level that asks for its noise source, the send mode
 * being off, a call holding the audio, and the microphone permission being denied and then
 * granted. The bias preference and the send counter are reset before every test.
 */
package fr.inria.mimove.quantifiedself.features.home;

import static fr.inria.mimove.quantifiedself.features.home.Pages.page;
import static fr.inria.mimove.quantifiedself.features.home.Pages.text;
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
import android.graphics.Rect;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dalrebex.Replacements;
import com.dalrebex.crowdsource.core.CSEntry;
import com.dalrebex.crowdsource.core.GoFlowManager;
import com.dalrebex.revent.client.EventClient;
import com.dalrebex.revent.client.ServerManagerClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.features.home.ui.NoiseSourcePanel;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home screen's sense button: a 5 s recording from the microphone, shown, stored and sent. */
@RunWith(RobolectricTestRunner.class)
public class SenseNoiseTest {

	/**
	 * As in a new process: the first sensing connects to the crowdsourcing service. The user's
	 * microphone bias is 2 dB.
	 */
	@Before
	public void launch() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("bias", "2").putString("biasSource", "user").commit();
		// The counter is a static field, written by reflection. setAccessible lets the write
		// through whatever its access modifier is, and zeroing it gives every test the same
		// starting count.
		java.lang.reflect.Field count = SendDataHelper.class.getDeclaredField("cptBufferingSend");
		count.setAccessible(true);
		count.setInt(null, 0);
	}

	@After
	public void tearDown() {
		// Clears the source provider installed by hear(), so a later test's recorder does not read
		// this test's wave.
		ShadowAudioRecord.clearSource();
	}

	/** The microphone hears a square wave of this amplitude: 20 log10(amplitude) dB. */
	static void hear(final int amplitude) {
		// Every read fills the whole requested size with alternating +amplitude and -amplitude
		// samples and reports it as fully read. For example, 1259 gives 20 log10(1259) ≈ 62 dB.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
				return size;
			}
		});
	}

	static List<Measurement> stored() {
		// The size of this list is how sense() and recorded() notice that a new measurement has
		// been stored.
		return MeasurementManager.getInstance().loadLatestMeasurements("DESC");
	}

	static Measurement last() {
		List<Measurement> all = stored();
		return all.get(all.size() - 1);
	}

	/** The measurements waiting in the crowdsourcing library's store, as JSON. */
	static List<String> pending() {
		List<String> contents = new ArrayList<>();
		// Using a bound 1 ms past now takes in every entry stored so far, including any stored in
		// the current millisecond.
		for (String id : GoFlowManager.getSingleton().entryDB.getOlderIDs(System.currentTimeMillis() + 1)) {
			CSEntry entry = GoFlowManager.getSingleton().entryDB.getEntry(id);
			if (entry != null) // else sent meanwhile
				contents.add(entry.getContent());
		}
		return contents;
	}

	/** The measurement that started then, as the crowdsourcing replacement holds it, or null. */
	static JsonObject served(String startTime, int tries) throws Exception {
		Properties goflow = Replacements.goflow();
		// Each round sleeps 200 ms after its lookup, so tries = 50 waits about 10 s and tries = 1
		// makes a single lookup.
		for (int i = 0; i < tries; i++, Thread.sleep(200)) {
			EventClient.lastLogin = 0; // another client, with its own login
			String data = new ServerManagerClient(goflow.getProperty("GOFLOW_URL"), goflow.getProperty("GF_APPID"),
					goflow.getProperty("GF_USERID"), goflow.getProperty("GF_USERPWD")).getMonitoredData("_station", true, 600, CSMeasurement.class);
			// The "result" field is itself a JSON string holding an array, so it is parsed a
			// second time.
			String list = JsonParser.parseString(data).getAsJsonObject().get("result").getAsString();
			for (JsonElement e : JsonParser.parseString(list).getAsJsonArray()) {
				JsonObject value = e.getAsJsonObject().getAsJsonObject("crowdSourcedValue");
				// The server's list is matched by start time. Of entries with equal start times,
				// the first found is returned.
				if (startTime.equals(value.get("_startTime").getAsString()))
					return value;
			}
		}
		// Null means no entry with this start time appeared within the tries.
		return null;
	}

	/** Taps the sense button; the countdown shows until the measurement is stored. */
	static View sense(Fragment today) throws InterruptedException {
		// The count is taken before the click, because recorded() waits until the count goes past
		// it.
		int before = stored().size();
		View button = today.getView().findViewById(R.id._BT_SenseNow);
		button.performClick();
		// The button stays disabled and the countdown placeholder stays visible while recording
		// runs.
		assertFalse(button.isEnabled());
		assertEquals(View.VISIBLE, today.getView().findViewById(R.id.pv_placeholder).getVisibility());
		recorded(before);
		return today.getView();
	}

	/** Lets the recording and the countdown run until the measurement after the one before is stored. */
	static void recorded(int before) throws InterruptedException {
		// Each round sleeps 10 ms of real time and runs 40 ms of looper time. The limit of 500
		// rounds allows 20 s of looper time.
		for (int i = 0; i < 500 && stored().size() == before; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
		// Tasks still queued after the store, such as UI updates, run before the assertions.
		ShadowLooper.idleMainLooper();
		// Exactly one new measurement must appear, never two.
		assertEquals(before + 1, stored().size());
	}

	@Test
	public void senseShowsStoresAndSendsTheLevel() throws Exception {
		Main main = Host.start().get();
		hear(1259); // 62 dB

		View today = sense(page(main, 0));

		// The circle shows 60: the 62 dB that was heard, less the 2 dB bias.
		assertEquals("60", text(today.findViewById(R.id.noiseCircularView), R.id.pollutionLevelTextView));
		assertEquals("Loud", text(today, R.id.soundDescriptionTextView));
		assertTrue(text(today, R.id.soundTimeTextView).startsWith("Last update: "));
		assertEquals(View.GONE, today.findViewById(R.id.pv_placeholder).getVisibility());
		// The stored average is the raw 62, without the bias applied.
		assertEquals(62f, last().get_noiseAverage(), 0.05f);

		JsonObject sent = served(last().get_startTime(), 50);
		assertEquals(62f, sent.get("_volumeAverage").getAsFloat(), 0.05f);
		// The bias is sent next to the raw volume rather than being subtracted from it.
		assertEquals(2f, sent.get("_bias").getAsFloat(), 0);
		assertEquals("manual", sent.get("measurementType").getAsString());
		assertEquals(Host.LNG, sent.getAsJsonObject("_location").get("longitude").getAsDouble(), 1e-6);

		// the button comes back after the done look
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(today.findViewById(R.id._BT_SenseNow).isEnabled());

		// the level is kept and shown, on the next start, as the face Settings chooses
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("display_icon_option", "1").commit();
		today = page(Host.start().get(), 0).getView();
		View noise = today.findViewById(R.id.noiseCircularView);
		assertEquals(View.VISIBLE, noise.findViewById(R.id.pollutionIcon).getVisibility());
		assertEquals(View.GONE, noise.findViewById(R.id.pollutionValueLayout).getVisibility());
		// With display option 1, the circle shows an icon and the level moves into the description
		// as "60 dB(A) | Loud".
		assertEquals("60 dB(A) | Loud", text(today, R.id.soundDescriptionTextView));
	}

	private static boolean onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Counts as on screen when the view has a height and its top and bottom both fall inside
		// the root's height.
		return view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes, to lay the panel out as on a phone
	public void anExtremeLevelAsksForItsSourceWhichIsSentWithIt() throws Exception {
		Fragment today = page(Host.start().get(), 0);
		hear(20000); // 86 dB, 84 less the bias

		sense(today);

		// The source panel is a child fragment of the home page, found by its tag.
		Fragment panel = today.getChildFragmentManager().findFragmentByTag("NOISE_SOURCE_FRAGMENT");
		assertTrue(panel instanceof NoiseSourcePanel && panel.isVisible());
		assertEquals(View.VISIBLE, today.getView().findViewById(R.id._IMG_BackShadow).getVisibility());
		String startTime = last().get_startTime();
		// The pending entries are captured before saving, so that only the entry added by this
		// save is counted.
		List<String> before = pending();

		View save = panel.getView().findViewById(R.id._BT_NoiseSourceSave);
		// Save starts disabled and is enabled by choosing a source.
		assertFalse(save.isEnabled());
		// on the host's small screen too, Skip, Save and, scrolled to, the last source are on it
		View last = panel.getView().findViewById(R.id.noise_source_9);
		assertTrue(onScreen(save) && onScreen(panel.getView().findViewById(R.id._BT_NoiseSourceSkip)));
		// Asking for the last source's own bounds scrolls the panel until that source is visible.
		last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
		assertTrue(onScreen(last));
		// The fifth source is the one checked as "Sirens" below.
		panel.getView().findViewById(R.id.noise_source_4).performClick();
		save.performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(panel.isAdded());
		assertEquals(View.GONE, today.getView().findViewById(R.id._IMG_BackShadow).getVisibility());
		List<Measurement> kept = MeasurementManager.getInstance().get_latestMeasurements();
		assertEquals("Sirens", kept.get(kept.size() - 1).get_noiseSource());
		// handed to the library, which keeps it for its next connection or, connected by then, sends it
		List<String> queued = pending();
		queued.removeAll(before);
		assertTrue(queued.size() <= 1);
		// An empty queue means the entry was already sent, so it is looked up on the server
		// instead.
		JsonObject value = queued.isEmpty() ? served(startTime, 50)
				: JsonParser.parseString(queued.get(0)).getAsJsonObject().getAsJsonObject("crowdSourcedValue");
		assertEquals(startTime, value.get("_startTime").getAsString());
		assertEquals("Sirens", value.get("_noiseSource").getAsString());
		// The volume is sent raw: 86 dB, with the bias not subtracted.
		assertEquals(86f, value.get("_volumeAverage").getAsFloat(), 0.05f);
	}

	@Test
	public void withSendModeOffTheMeasurementStaysOnThePhone() throws Exception {
		Main main = Host.start().get();
		// The preference is changed after Main has started, so the setting has to be read at the
		// moment of sensing.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("send_mode", false).commit();
		List<String> before = pending();
		hear(1259);

		sense(page(main, 0));

		assertEquals(62f, last().get_noiseAverage(), 0.05f);
		// The library's queue must be exactly as it was before sensing.
		assertEquals(before, pending());
		// One try is enough here, because the measurement is not expected to be sent.
		assertNull(served(last().get_startTime(), 1));
	}

	/** No recording while a call holds the audio; without the microphone permission, it is asked for first. */
	@Test
	public void sensingWaitsForTheAudioAndTheMicrophonePermission() throws Exception {
		Main main = Host.start().get();
		int before = stored().size();
		hear(1259);
		View button = page(main, 0).getView().findViewById(R.id._BT_SenseNow);

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// In-call mode stands for a call that holds the audio. The tap must show a toast and leave
		// the button enabled.
		audio.setMode(AudioManager.MODE_IN_CALL);
		button.performClick();
		assertEquals(main.getString(R.string.audio_used), ShadowToast.getTextOfLatestToast());
		assertTrue(button.isEnabled());
		audio.setMode(AudioManager.MODE_NORMAL);

		Application app = RuntimeEnvironment.getApplication();
		// With the permission denied, the tap shows an explanation dialog first and does not
		// record.
		shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
		button.performClick();
		assertTrue(button.isEnabled());
		AlertDialog why = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(main.getString(R.string.audio_permission_denied), text(why.getWindow().getDecorView(), android.R.id.message));
		why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming the dialog is what sends the permission request.
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
		// Nothing has been stored up to this point, neither during the call nor while the
		// permission was missing.
		assertEquals(before, stored().size());

		// the user grants it: sensing starts
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The grant is delivered by calling the activity's result callback directly, with the
		// request code and permission that were asked for.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Sensing starts straight from the grant, without another tap, so the button turns
		// disabled.
		assertFalse(button.isEnabled());
		recorded(before);
	}
}
