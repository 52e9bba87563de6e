/*
 * Drives AppManagerClient and ServerManagerClient against the replacement servers, which
 * Replacements starts once per class. The URL, app id and admin credentials come from its goflow
 * properties. Every step opens a fresh client through login, and assertRefused expects a
 * LOGIN_ERROR GoFlowException from such a login. One test checks that registration, assignment,
 * password reset, unregistration and app removal each change who can log in. The other checks that
 * a query after logout carries the server's NOT_AUTHORIZED refusal.
 */
package com.dalrebex.revent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrebex.Replacements;
import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.core.GoFlowServiceTest;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The REST clients' user and app administration and error replies, against the service replacement. */
public class ServiceAdministrationTest {

	private static Properties goflow;
	private static String url, app, admin, password;

	@BeforeClass
	public static void servers() throws Exception {
		Replacements.start();
		goflow = Replacements.goflow();
		url = goflow.getProperty("GOFLOW_URL");
		app = goflow.getProperty("GF_APPID");
		admin = goflow.getProperty("GF_USERID");
		password = goflow.getProperty("GF_USERPWD");
	}

	/** A fresh login: the clients share one session and skip a login within 20 min of the last. */
	private static AppManagerClient login(String app, String user, String pwd) throws GoFlowException {
		// With lastLogin at 0 the constructor logs in again rather than reusing the last session,
		// so each credential check really reaches the server.
		EventClient.lastLogin = 0;
		return new AppManagerClient(url, app, user, pwd);
	}

	private static void assertRefused(String app, String user, String pwd) {
		try {
			login(app, user, pwd);
			fail(user + " logged in to " + app);
		} catch (GoFlowException e) {
			assertEquals(GoFlowException.LOGIN_ERROR, e.getCode());
		}
	}

	@Test
	public void administrationChangesWhatTheServiceHolds() throws Exception {
		// The last six digits of the clock make names unlikely to clash with users left by earlier
		// runs, e.g. a clock ending in 123456 ms gives "tester123456".
		String suffix = "" + System.currentTimeMillis() % 1000000;
		String user = "tester" + suffix, other = "otherapp" + suffix;
		login(app, admin, password).registerUser(user, user + "@example.org", "secret1");
		// A registered user is still refused until the admin assigns them to the app with "add".
		assertRefused(app, user, "secret1");
		login(app, admin, password).assignUser(user, "add");
		login(app, user, "secret1");
		login(app, admin, password).resetUserPassword(user, "secret2", app);
		assertRefused(app, user, "secret1");
		login(app, user, "secret2");
		login(app, admin, password).unregisterUser(user);
		assertRefused(app, user, "secret2");

		login(app, admin, password).registerNewApp(other, "Other", "A second app", "pwd");
		login(other, admin, password);
		login(app, admin, password).unregisterApp(other);
		assertRefused(other, admin, password);
	}

	@Test
	public void queryAfterLogoutCarriesTheServersRefusal() throws Exception {
		// Forces a login of this client's own, so logoutUser ends the session the following query
		// uses.
		EventClient.lastLogin = 0;
		ServerManagerClient server = new ServerManagerClient(url, app, admin, password);
		server.logoutUser();
		try {
			server.getMonitoredData("_station", true, 60, GoFlowServiceTest.Noise.class);
			fail("query answered after logout");
		} catch (GoFlowException e) {
			assertEquals(GoFlowException.NOT_AUTHORIZED, e.getCode());
			assertTrue(e.getMessage(), e.getMessage().contains("not logged in"));
		}
	}
}
