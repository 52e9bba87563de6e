/*
 * Checks that FunIncentiveManager, built on the Robolectric application with a callback that
 * collects each item's text, hands out its jokes in a repeating cycle of three.
 */
package com.dalrebex.incentive;

import static org.junit.Assert.assertEquals;

import com.dalrebex.incentive.core.FunIncentiveManager;
import com.dalrebex.incentive.core.IncentiveItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunIncentiveTest {

	@Test
	public void jokesCycleInFileOrder() throws Exception {
		List<String> shown = new ArrayList<>();
		FunIncentiveManager manager = new FunIncentiveManager(RuntimeEnvironment.getApplication());
		manager.initialize((IncentiveItem item) -> shown.add(item.getIncentiveText()));
		for (int i = 0; i < 4; i++)
			manager.newCrowdsourcingInfo();
		// Four requests over three distinct jokes mean the fourth wraps back to the first, so
		// entries 0 and 3 match.
		assertEquals(shown.get(0), shown.get(3));
		assertEquals(3, new java.util.HashSet<>(shown.subList(0, 3)).size());
		assertEquals("A quiet street walks into a bar. Nobody notices.", shown.get(2));
	}
}
