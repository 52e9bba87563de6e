package fr.inria.mimove.quantifiedself.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundPageTest {

	static void measured(float db, Calendar at) {
		Measurement m = new Measurement(db);
		m.set_startTime(DateUtils.getDateInDBFormat(at.getTime()));
		MeasurementManager.getInstance().insertMeasurement(-1, m, false);
	}

	static Calendar hoursAgo(Calendar base, int hours) {
		Calendar c = (Calendar) base.clone();
		c.add(Calendar.HOUR_OF_DAY, -hours);
		return c;
	}

	/**
	 * Two measurements this hour (60 and 70 dB), one 12 hours ago inside the sleeping hours (50 dB),
	 * one 30 hours ago (90 dB); the user's bias is 2 dB.
	 */
	@Test
	public void soundPageShowsTheDayAsHoursAndTheDayAndNightAverages() throws Exception {
		Application app = Host.device();
		Calendar now = Calendar.getInstance();
		now.set(Calendar.SECOND, 0);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		String night = "" + hoursAgo(now, 12).get(Calendar.HOUR_OF_DAY);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bias", "2").putString("biasSource", "user")
				.putString("SleepStart", night).putString("SleepEnd", night).commit();
		MeasurementManager.getInstance().init(app);
		measured(60, now);
		Calendar later = (Calendar) now.clone();
		later.add(Calendar.SECOND, 1);
		measured(70, later);
		measured(50, hoursAgo(now, 12));
		measured(90, hoursAgo(now, 30));

		Main main = Host.start().get();
		HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_body);
		((ViewPager) home.getView().findViewById(R.id.pager)).setCurrentItem(2, false);
		View page = home.getChildFragmentManager().getFragments().get(2).getView();
		TextView day = (TextView) page.findViewById(R.id._TV_DayMin);
		BarChart chart = (BarChart) page.findViewById(R.id.chartSound);
		for (int i = 0; i < 300 && ("-".equals(day.getText().toString()) || chart.getData() == null); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, page.getVisibility());

		// day: (60 + 70) / 2 - 2, very loud for a day; night: 50 - 2, normal; the 90 dB of yesterday
		// is out of the last 24 hours
		assertEquals("63", day.getText().toString());
		assertEquals(ColorUtils.getThreshold4Color(), ((CircleImageView) page.findViewById(R.id.dayImageView)).getCircleBackgroundColor());
		assertEquals("48", ((TextView) page.findViewById(R.id._TV_DayMax)).getText().toString());
		assertEquals(ColorUtils.getThreshold2Color(), ((CircleImageView) page.findViewById(R.id.nightImageView)).getCircleBackgroundColor());

		// this hour's bar is the energy mean less the bias: 10 log10((10^6 + 10^7) / 2) - 2
		IBarDataSet bars = chart.getData().getDataSets().get(0);
		BarEntry current = null, earlier = null;
		for (int i = 0; i < bars.getEntryCount(); i++) {
			BarEntry e = bars.getEntryForIndex(i);
			if (e.getXIndex() == hour)
				current = e;
			else if (e.getXIndex() == hour - 12)
				earlier = e;
			else
				throw new AssertionError("a bar at " + e.getXIndex());
		}
		assertEquals(65.40f, current.getVal(), 0.01f);
		if (hour >= 12)
			assertEquals(48f, earlier.getVal(), 0.01f);
		else
			assertNull(earlier);
		assertEquals(hour, chart.getXAxis().getLimitLines().get(0).getLimit(), 0);
	}
}
