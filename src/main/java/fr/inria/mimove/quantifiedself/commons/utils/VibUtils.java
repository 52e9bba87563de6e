package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.os.Vibrator;

public class VibUtils {

	private static int dash = 500;     
	private static int dot = 100;
	private static int short_gap = 100;    

	/**
	 * The Vibrator is cached statically from the application context, so no Activity is held.
	 */
	private static Vibrator vibservice;
	
	
	private static void init(Context context) {
		if (vibservice==null) vibservice = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public static void vibrateOK(Context context) {

		init(context);
		long[] pattern = {
				0,      // Start immediately
				dot
		};
		// -1 means the pattern plays once with no repeat. Elements alternate off and on in
		// milliseconds, so this is one 100 ms pulse.
		vibservice.vibrate(pattern, -1);
		
	}

	public static void vibrateERR(Context context) {

		init(context);
		// Start without a delay
		// Each element then alternates between vibrate, sleep, vibrate, sleep...
		long[] pattern = {
				0,      // Start immediately
				dot, short_gap, dot
		};
		// Two 100 ms pulses with a 100 ms pause between them.
		vibservice.vibrate(pattern, -1);
	}

}
