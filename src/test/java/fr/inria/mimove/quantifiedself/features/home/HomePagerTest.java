package fr.inria.mimove.quantifiedself.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.home.ui.AirFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.SoundFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.UrbanPollutionFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomePagerTest {

	static HomeFragment home(Main main) {
		return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
	}

	static void tap(View view, float x) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
		// the pager scrolls as it is drawn, frame by frame
		View root = view.getRootView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

	@Test
	public void homeShowsTodayAndThreePagesTurnedByTheIndicator() throws Exception {
		Main main = Host.start().get();
		View view = home(main).getView();
		assertEquals(DateUtils.getLocaleDay(new Date(), main), ((TextView) view.findViewById(R.id.home_current_day)).getText().toString());

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		View indicator = view.findViewById(R.id.indicator);
		tap(indicator, indicator.getWidth() * 0.9f);
		assertEquals(1, pager.getCurrentItem());
		tap(indicator, indicator.getWidth() * 0.9f);
		assertEquals(2, pager.getCurrentItem());
		tap(indicator, indicator.getWidth() * 0.1f);
		assertEquals(1, pager.getCurrentItem());

		// the depth transformer: the page on the right waits small and transparent underneath
		List<Fragment> pages = home(main).getChildFragmentManager().getFragments();
		assertTrue(pages.get(0) instanceof UrbanPollutionFragment && pages.get(1) instanceof AirFragment
				&& pages.get(2) instanceof SoundFragment);
		assertEquals(1f, pages.get(0).getView().getAlpha(), 0);
		assertEquals(1f, pages.get(1).getView().getScaleX(), 0);
		assertEquals(0f, pages.get(2).getView().getAlpha(), 0);
		assertEquals(0.75f, pages.get(2).getView().getScaleX(), 0.001f);
	}

	/** An update (not a first start) to another version shows what is new; the next start does not. */
	@Test
	public void whatIsNewShowsOncePerVersion() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("first_start", false).putBoolean("first_start_ambiciti", false)
				.putBoolean("data_transfer_ambiciti", false).putBoolean("first_install_marshmalllow", false)
				.putString("current_version", "0.9").commit();
		Host.start();
		Host.start();
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) d.findViewById(android.R.id.message);
			if (message != null && message.getText().toString().startsWith("This version measures"))
				shown++;
		}
		assertEquals(1, shown);
		assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("current_version", ""));
	}
}
