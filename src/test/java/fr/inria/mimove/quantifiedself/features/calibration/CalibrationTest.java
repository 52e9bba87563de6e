/*
 * Tests calibration end to end and holds the helpers that BiasTest also uses. sound installs a
 * square-wave microphone, and open reaches Calibration from Main's drawer. sense and
 * clickForDialog poll the main looper until a value or a dialog appears, and confirm presses a
 * dialog's OK button. sent reads the calibration points back from the replacement server. The test
 * senses 80 dB against a typed 75.5 dB reference, checks the point the server receives, accepts it
 * as the bias, and checks that a later measurement from Main carries that bias.
 */
package fr.inria.mimove.quantifiedself.features.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.features.calibration.ui.Calibration;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import com.dalrebex.crowdsource.core.GoFlowServerTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	/** The microphone hears a square wave of that amplitude: 10000 is 80 dB. */
	static void sound(final short amplitude) {
		// Each AudioRecord gets its own source with its own sample count, so every recording
		// starts at +amplitude.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			long n;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++)
					data[offset + i] = (short) (n % 2 == 0 ? amplitude : -amplitude);
				return size;
			}
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calibration from Main's drawer, once Splash's default bias is in. */
	static Calibration open(Main main) {
		// Waits for Splash's network bias, so the screen opens showing it.
		Host.until(() -> "network".equals(ApplicationUtils.getCurrentBiasMode(main)));
		((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.calibration, 0);
		idle();
		// Opens the activity that the drawer item started.
		Calibration cal = Host.follow(main);
		idle();
		return cal;
	}

	/** The calibration points the crowdsourcing server holds. */
	static List<Measurement> sent() throws Exception {
		List<Measurement> points = new ArrayList<>();
		// Queries the "_station" data and keeps only the points whose measurement type is
		// "calibration".
		for (CSMeasurement m : new GoFlowServerTask<CSMeasurement>(CSMeasurement.class, "_station") {}.execute())
			if ("calibration".equals(m.getCrowdSourcedValue().getMeasurementType()))
				points.add(m.getCrowdSourcedValue());
		return points;
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Sense until the phone's value shows. */
	static void sense(Calibration cal) throws InterruptedException {
		((ViewPager) cal.findViewById(R.id.pager_calib)).setCurrentItem(1);
		idle();
		cal.findViewById(R.id._BT_SenseNow).performClick();
		// Up to 500 rounds of 10 ms, idling each round, while the value field is still empty.
		for (int i = 0; i < 500 && text(cal, R.id._SC_value).isEmpty(); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** Clicks a button that ends in a dialog, maybe after a task with a progress dialog; returns it. */
	static Dialog clickForDialog(Activity a, int button) throws InterruptedException {
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(button).performClick();
		// Waits while the latest dialog is unchanged or is a progress dialog, so a task's progress
		// dialog is passed over; after 500 rounds it returns whatever dialog is latest.
		for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == before || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Presses OK on the latest dialog, whatever showed it, then runs the work the click posted.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void pointsMadeAndAcceptedGiveTheBiasOfLaterMeasurements() throws Exception {
		Main main = Host.start().get();
		Calibration cal = open(main);
		assertEquals("2.5 dB(A)", text(cal, R.id.currentBiasValue));
		assertTrue(((RadioButton) cal.findViewById(R.id.cb_set_network)).isChecked());

		sound((short) 10000);
		sense(cal);
		// Amplitude 10000 reads as 80.0 on the phone.
		assertEquals("80.0", text(cal, R.id._SC_value));
		((EditText) cal.findViewById(R.id._Reference_Value)).setText("75.5");
		cal.findViewById(R.id._BT_Send).performClick();
		idle();
		// The estimated bias is the phone's value minus the reference: 80.0 - 75.5 = 4.5.
		assertEquals("4.5 dB(A)", text(cal, R.id.estimatedBias));
		// The point reaches the server in the background, so the server is polled until it holds
		// one; a failed query counts as not yet.
		Host.until(() -> {
			try {
				return !sent().isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(75.5f, sent().get(0).get_referenceAverage(), 0);
		assertEquals(80f, sent().get(0).get_noiseAverage(), 0.01f);
		// sensing again after a sense clears the value, so Send waits for the new one
		Host.until(() -> cal.findViewById(R.id._RLV_TopNotification).getVisibility() != View.VISIBLE);
		sense(cal);
		Host.until(() -> !text(cal, R.id._SC_value).isEmpty() && cal.findViewById(R.id._RLV_TopNotification).getVisibility() != View.VISIBLE);
		// Send is checked right after this second click, before any idling, while the value is
		// cleared.
		cal.findViewById(R.id._BT_SenseNow).performClick();
		assertFalse(cal.findViewById(R.id._BT_Send).isEnabled());
		Host.until(() -> !text(cal, R.id._SC_value).isEmpty());

		((ViewPager) cal.findViewById(R.id.pager_calib)).setCurrentItem(2);
		idle();
		ListView list = (ListView) cal.findViewById(R.id.listView);
		// The list holds the single point that was sent.
		assertEquals(1, list.getAdapter().getCount());
		// Accept asks for confirmation; confirming switches the mode to "calibration" with the 4.5
		// dB bias.
		cal.findViewById(R.id.ButtonAccept).performClick();
		idle();
		confirm();
		assertEquals("calibration", ApplicationUtils.getCurrentBiasMode(cal));
		assertEquals("4.5 dB(A)", text(cal, R.id.currentBiasValue));
		assertTrue(((RadioButton) cal.findViewById(R.id.cb_set_calibration)).isChecked());

		// Back on Main, its own sense button records a measurement, polled until the latest-first
		// list is non-empty.
		cal.onBackPressed();
		idle();
		main.findViewById(R.id._BT_SenseNow).performClick();
		for (int i = 0; i < 500 && MeasurementManager.getInstance().loadLatestMeasurements("DESC").isEmpty(); i++) {
			Thread.sleep(10);
			idle();
		}
		// The stored measurement carries the accepted bias of 4.5.
		assertEquals(4.5f, MeasurementManager.getInstance().loadLatestMeasurements("DESC").get(0).get_bias(), 0);
	}
}
