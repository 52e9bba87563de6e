/*
 * Checks the network bias download for a device model the server holds no gain for. The user is
 * told no information exists, and confirming still switches to network mode with a gain of 0.
 */
package fr.inria.mimove.quantifiedself.features.calibration;

import static fr.inria.mimove.quantifiedself.features.calibration.BiasTest.message;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.clickForDialog;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.confirm;
import static fr.inria.mimove.quantifiedself.features.calibration.CalibrationTest.text;
import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.features.calibration.ui.Calibration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UnknownDeviceBiasTest {

	/** A model the server has no gain for: the download says so, and applying sets a network gain of 0. */
	@Test
	public void noGainKnownForThisModel() throws Exception {
		// The host device is prepared before the model is overridden and the Calibration activity
		// is built directly, without going through Main.
		Host.device();
		ShadowBuild.setModel("XT-0000");
		Calibration cal = Robolectric.buildActivity(Calibration.class).setup().get();
		// The network button answers with a dialog. Its message must be the no-information string
		// and not a gain.
		AlertDialog none = (AlertDialog) clickForDialog(cal, R.id.ButtonSetBiasNetwork);
		assertEquals(cal.getString(R.string.bias_no_info), message(none));
		// Accepting the dialog applies the missing gain anyway: the mode turns to network and the
		// shown gain falls back to 0.0.
		confirm();
		assertEquals("network", ApplicationUtils.getCurrentBiasMode(cal));
		assertEquals("0.0 dB(A)", text(cal, R.id.currentBiasValue));
	}
}
