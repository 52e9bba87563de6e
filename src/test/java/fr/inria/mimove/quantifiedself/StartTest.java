/*
 * Starts the app through Host.start and waits until the splash's setup has stored a
 * network-sourced bias and loaded the area, city-name and routing city lists, with more than one
 * routing city. It then checks the stored bias and that Main shows HomeFragment in its container.
 * It also checks that the drawer's first item is today and that the bottom action bar is visible.
 */
package fr.inria.mimove.quantifiedself;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;

import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.CityNamesManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.HRMapManager;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.routes.controlers.RoutingManager;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashSetsUpThenMainShowsHome() throws Exception {
		// The setup work ends after the start returns, so the condition below is polled through
		// Host.until with the main looper running.
		Main main = Host.start().get();
		// Splash's setup: the device's bias and the city lists from the replacement server
		Host.until(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("biasSource", "").equals("network")
				&& HRMapManager.getInstance().getAreaList() != null && CityNamesManager.getInstance().getCityNamesList() != null
				&& RoutingManager.getInstance().getCityList().size() > 1);
		// The bias is the server's value for the phone model Host gives the device.
		assertEquals("2.5", PreferenceManager.getDefaultSharedPreferences(main).getString("bias", null));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof HomeFragment);
		NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
		assertEquals(R.id.today, drawer.getMenu().getItem(0).getItemId());
		assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar).getVisibility());
	}
}
