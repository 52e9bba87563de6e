package fr.inria.mimove.quantifiedself.features.home;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.concurrent.Callable;

/** The home screen's pages as a user sees them. */
class Pages {

	static HomeFragment home(Main main) {
		return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
	}

	/** Page 0 today, 1 air, 2 sound. */
	static Fragment page(Main main, int i) {
		// Pages are the child fragments in the order they were added.
		return home(main).getChildFragmentManager().getFragments().get(i);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until done, for at most about 8 s. */
	static void until(Callable<Boolean> done) throws Exception {
		// 800 rounds of 10 ms give about 8 s; on timeout it returns quietly and the caller's
		// assertions fail.
		for (int i = 0; i < 800 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
