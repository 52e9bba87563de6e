/*
 * Exercises the calibration screen's series of measured points, end to end through its UI. Points
 * are written straight to the series file with XmlUtils, then one more is sensed and sent from the
 * screen. The estimated bias shown is checked against the mean of every point's volume less its
 * reference. The test then deletes single rows and clears all, checking both the list and the file
 * each time. It relies on the CalibrationTest helpers to open the screen, feed the microphone and
 * run the looper.
 */
package fr.inria.mimove.quantifiedself.features.calibration;

import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.clickForDialog;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.confirm;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.idle;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.open;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.sense;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.sound;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.utils.XmlUtils;
import fr.inria.mimove.quantifiedself.features.calibration.ui.Calibration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

	/** A finger drawn from right to left across the view. */
	static void swipeLeft(View v) {
		// All three events share one down time and one y at mid-height, and their event times step
		// by 50 ms.
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		// The finger goes down 5 px inside the right edge, moves to the middle, and lifts 5 px
		// inside the left edge, so the drag covers almost the whole width.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() - 5, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, v.getWidth() / 2f, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, y, 0));
	}

	@After
	public void tearDown() {
		// Removes the audio source set by sound(), so a later test does not read this test's
		// samples.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * With points kept from an earlier session: the bias tab's calibration button offers their
	 * mean; Send without a reference is refused; the series tab shows the stored points and the new
	 * one; a swipe then delete drops that row from the list and the file; clear all empties both.
	 */
	@Test
	public void seriesRowsAreDeletedAndCleared() throws Exception {
		Calibration cal = open(Host.start().get());
		// Each pair is a volume and a reference, so the two differences are 60 - 57.5 = 2.5 and 70
		// - 66.5 = 3.5.
		for (float[] pair : new float[][] { { 60, 57.5f }, { 70, 66.5f } }) {
			Measurement earlier = new Measurement();
			earlier.set_volumeAverage(pair[0]);
			earlier.set_referenceAverage(pair[1]);
			// These points are written before the offer dialog opens, so the dialog's estimate
			// includes them.
			new XmlUtils(cal).addMeasurementToSeries(earlier);
		}
		Dialog offer = clickForDialog(cal, R.id.ButtonSetBiasCalibration);
		// The offered value is the mean of the two differences: (2.5 + 3.5) / 2 = 3.0.
		assertEquals("3.0 dB(A)", ((EditText) offer.findViewById(R.id.estimatedBiasValue)).getText().toString());
		offer.dismiss();

		sound((short) 10000);
		sense(cal);
		// The reference field is still empty at this point, so this Send must be refused.
		cal.findViewById(R.id._BT_Send).performClick();
		idle();
		assertEquals(cal.getString(R.string.error_dialog_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After the refusal, the button stays enabled so the user can send again once a reference
		// is entered.
		assertTrue(cal.findViewById(R.id._BT_Send).isEnabled());
		((EditText) cal.findViewById(R.id._Reference_Value)).setText("75.5");
		cal.findViewById(R.id._BT_Send).performClick();
		idle();

		((ViewPager) cal.findViewById(R.id.pager_calib)).setCurrentItem(2);
		idle();
		// Three points now make up the series: (2.5 + 3.5 + 4.5) / 3 = 3.5. From this, the sensed
		// point's difference is 4.5, so its volume is 80 against the 75.5 reference.
		assertEquals("3.5 dB(A)", text(cal, R.id.estimatedBias));
		View row = ((ListView) cal.findViewById(R.id.listView)).getChildAt(0);
		swipeLeft(row);
		// The swipe is what reveals the row's delete button.
		assertTrue(row.findViewById(R.id.delete).isShown());
		row.findViewById(R.id.delete).performClick();
		idle();
		// Row 0 held the 60 / 57.5 point. The two points left give (3.5 + 4.5) / 2 = 4.0.
		assertEquals("4.0 dB(A)", text(cal, R.id.estimatedBias));
		assertEquals(2, ((ListView) cal.findViewById(R.id.listView)).getAdapter().getCount());
		// The 70 / 66.5 point is now first in the file.
		assertEquals("66.5 dB(A)", new XmlUtils(cal).getMeasurements().get(0).get("reference"));
		// a row view the list reuses for another point deletes the point it now shows
		ListView list = (ListView) cal.findViewById(R.id.listView);
		// Row 0's view is handed back to the adapter for position 1, and that row's point is the
		// one with difference 4.5. Only 3.5 remains.
		list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.delete).performClick();
		idle();
		assertEquals("3.5 dB(A)", text(cal, R.id.estimatedBias));
		assertEquals("66.5 dB(A)", new XmlUtils(cal).getMeasurements().get(0).get("reference"));

		cal.findViewById(R.id.ButtonClearAll).performClick();
		idle();
		// Clear all takes effect only once its confirmation dialog is accepted.
		confirm();
		assertEquals("0.0 dB(A)", text(cal, R.id.estimatedBias));
		// The file must be emptied as well, not just the list on screen.
		assertEquals(0, new XmlUtils(cal).getMeasurements().size());
	}
}
