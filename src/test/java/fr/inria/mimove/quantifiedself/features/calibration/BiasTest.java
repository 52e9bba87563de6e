/*
 * Drives the Calibration screen's three bias sources through CalibrationTest's helpers. It types a
 * user value, tries calibration without a series, and downloads the value for the phone model that
 * Host sets. After each step it reads the stored bias mode, the shown value and the checked radio
 * button.
 */
package fr.inria.mimove.quantifiedself.features.calibration;

import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.clickForDialog;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.confirm;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.open;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.features.calibration.ui.Calibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiasTest {

	static String message(AlertDialog d) {
		// Reads the dialog's standard message view.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The typed gain keeps to two digits and three decimals and may be negative; it becomes the
	 * user's gain. Without a calibration series the calibration button says so and changes nothing.
	 * The download then offers this phone model's gain (Samsung SM-G900F: 2.5 dB) and applies it.
	 */
	@Test
	public void typedThenDownloadedBias() throws Exception {
		Calibration cal = open(Host.start().get());
		AlertDialog typing = (AlertDialog) clickForDialog(cal, R.id.ButtonSetBiasUser);
		EditText field = (EditText) typing.findViewById(R.id.newBiasValue);
		// Appending one character at a time lets the field's input rules act on each: of
		// "-123.4567" it keeps "-12.456", dropping the third integer digit and the fourth decimal.
		for (char c : "-123.4567".toCharArray())
			field.getText().append(c);
		assertEquals("-12.456", field.getText().toString());
		confirm();
		assertEquals("user", ApplicationUtils.getCurrentBiasMode(cal));
		assertEquals("-12.456 dB(A)", text(cal, R.id.currentBiasValue));
		assertTrue(((RadioButton) cal.findViewById(R.id.cb_set_user)).isChecked());

		// The failure message comes in a dialog, and the bias mode stays "user".
		AlertDialog none = (AlertDialog) clickForDialog(cal, R.id.ButtonSetBiasCalibration);
		assertEquals(cal.getString(R.string.bias_calibration_failed), message(none));
		assertEquals("user", ApplicationUtils.getCurrentBiasMode(cal));

		AlertDialog offer = (AlertDialog) clickForDialog(cal, R.id.ButtonSetBiasNetwork);
		// The offer dialog shows the downloaded value before confirming applies it.
		assertEquals("2.5 dB(A)", ((EditText) offer.findViewById(R.id.estimatedBiasValue)).getText().toString());
		confirm();
		assertEquals("network", ApplicationUtils.getCurrentBiasMode(cal));
		assertEquals("2.5 dB(A)", text(cal, R.id.currentBiasValue));
		assertTrue(((RadioButton) cal.findViewById(R.id.cb_set_network)).isChecked());
	}
}
