/*
 * Checks under Robolectric that LocationManagerHelper.getSingleton throws NoSuchMethodException
 * for an app whose installed package info requests only the internet permission.
 */
package com.dalrebex.platform;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerHelperTest {

	@Test(expected = NoSuchMethodException.class)
	public void anAppWhoseManifestAsksForNoLocationIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Rewrites the package info that the shadow package manager holds for this app, so its
		// requested permissions include no location permission.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
				new String[] { Manifest.permission.INTERNET };
		LocationManagerHelper.getSingleton(app);
	}
}
