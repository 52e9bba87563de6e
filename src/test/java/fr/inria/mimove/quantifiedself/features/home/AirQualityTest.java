package fr.inria.mimove.quantifiedself.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.Pollutant1DetailFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.Pollutant2DetailFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.Pollutant3DetailFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.PollutantDetailActivity;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The air parts of the home screen: the AQI refresh, the air page and the pollutant details. */
@RunWith(RobolectricTestRunner.class)
public class AirQualityTest {

	static HomeFragment home(Main main) {
		return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
	}

	static void until(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void eachPollutantRowOpensItsTabOfDetails() throws Exception {
		Main main = Host.start().get();
		((ViewPager) home(main).getView().findViewById(R.id.pager)).setCurrentItem(1, false);
		View air = home(main).getChildFragmentManager().getFragments().get(1).getView();
		int[] rows = { R.id.no2Layout, R.id.pmLayout, R.id.o3Layout };
		Class<?>[] pages = { Pollutant1DetailFragment.class, Pollutant2DetailFragment.class, Pollutant3DetailFragment.class };
		for (int i = 0; i < 3; i++) {
			air.findViewById(rows[i]).performClick();
			PollutantDetailActivity details = Host.follow(main);
			ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
			assertEquals(i, pager.getCurrentItem());
			Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertTrue(pages[i].isInstance(shown) && shown.isResumed());
		}
	}

	/** Offline with nothing cached, at UTC+0: no air index, and the refresh button tells so. */
	@Test
	public void withNoAirDataTheRefreshShowsNoConnection() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Main main = Host.start().get();
			assertNull(AQManager.getInstance().getLocalTimezoneAQLocationInfos((float) Host.LAT, (float) Host.LNG, new Date(), null, false));
			final FloatingActionButton refresh = (FloatingActionButton) home(main).getChildFragmentManager().getFragments().get(0)
					.getView().findViewById(R.id._BT_RefreshNow);
			refresh.performClick();
			until(() -> shadowOf(refresh.getDrawable()).getCreatedFromResId() == R.drawable.ic_no_connection);
			assertEquals(R.drawable.ic_no_connection, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
