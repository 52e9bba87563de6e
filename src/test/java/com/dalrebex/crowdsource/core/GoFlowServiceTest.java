/*
 * Runs GoFlowManager and its tasks end to end under Robolectric, against the servers that
 * Replacements.start launches once for the class. init resets the manager singleton and
 * initialises it with a monitor that feeds states. Each test then brings the simulated network up
 * or down with network, calls connect, waits for enabled, and drives pushes, requests or a refused
 * login. Callbacks only enqueue strings, and the test thread waits on those queues with expect,
 * while waitUntil and stored poll the manager and the server. terminate waits until the library
 * reports disabled and drops both clients, so the next test starts without them.
 */
package com.dalrebex.crowdsource.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.dalrebex.Replacements;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowRequest;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.incentive.core.IncentiveCallback;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's jobs as an app runs them, against the crowdsourcing service replacement and its
 * broker: pushes, the offline store and its flush, requests, queries and dumps.
 */
@RunWith(RobolectricTestRunner.class)
public class GoFlowServiceTest {

	/**
	 * Used both as the push channel and as the station's location id, so requests and server reads
	 * for the station find the pushed items.
	 */
	private static final String STATION = "_station";

	/** Data of an app: a noise level at a station. */
	public static class Station extends GoFlowLocation {
		public static final Integer CLASS_VERSION = 1;
	}

	public static class Level extends GoFlowValue {
		public static final Integer CLASS_VERSION = 1;
		public double db;
	}

	public static class Noise extends GoFlowData<Station, Level> {
	}

	/**
	 * A request for Level values at the test station.
	 */
	public static class NoiseQuery extends GoFlowRequest<Station, Level> {
		public NoiseQuery() {
			super(station(), Level.class);
		}
	}

	/**
	 * Turns each callback into a string holding the push id, so expect can wait for the outcome of
	 * one given push.
	 */
	private static class Pushes implements GoFlowPushCallback<Noise> {
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		public void successPush(long id) { events.add("success " + id); }
		public void failedPush(long id) { events.add("failed " + id); }
		public void delayedPush(long id) { events.add("delayed " + id); }
	}

	/**
	 * Connection states reported by the manager, in order; expect consumes them, so each awaited
	 * report is taken once.
	 */
	private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
	private final GoFlowManagerCallback monitor = new GoFlowManagerCallback() {
		public void crowdsourcingNetworkPending() { states.add("pending"); }
		public void crowdsourcingEnabled() { states.add("enabled"); }
		public void crowdsourcingDisabled() { states.add("disabled"); }
		public IncentiveCallback getIncentiveCallback() { return null; }
	};
	private Context context;
	private GoFlowManager manager;
	/**
	 * The active network as Robolectric first gives it, kept so network(true) can restore it after
	 * network(false) set none.
	 */
	private NetworkInfo wifi;

	@BeforeClass
	public static void servers() throws Exception {
		Replacements.start();
	}

	@Before
	public void init() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "6c1bd2f3a0e49d75");
		wifi = connectivity().getActiveNetworkInfo();
		manager = GoFlowManager.getSingleton();
		// as in a new process: no network seen yet, the offline store opens in this test's files
		manager.isNetworkActive = false;
		manager.persistencyDB = null;
		assertTrue(GoFlowFactory.getSingleton().initCrowdsourcing(new Object[] {context, monitor}, false));
	}

	@After
	public void terminate() throws Exception {
		// Waiting for disabled and then for both clients to be gone keeps this test's connections
		// from reaching the next test, which reuses the same singleton.
		manager.terminateCrowdsourcing();
		expect(states, "disabled");
		waitUntil(() -> manager.getSenderClient() == null && manager.getReceiverClient() == null);
	}

	@Test
	public void pushReachesTheStoreAndReadsBack() throws Exception {
		// Taken before the push, so a server-stamped timestamp must not be earlier.
		long start = System.currentTimeMillis();
		network(true);
		manager.connect();
		expect(states, "enabled");
		Pushes pushes = new Pushes();
		Noise sample = noise(61.5);
		long id = new GoFlowPushTask<>(STATION, Noise.class, pushes).sendData(sample);
		// sendData returns the push id at once; the outcome comes later through the callback.
		expect(pushes.events, "success " + id);

		Noise read = stored(sample.getUID());
		assertEquals(61.5, read.getCrowdSourcedValue().db, 0);
		assertTrue("stamped with the server's time", read.getTimestamp() >= start);
		// The dump call returns a URL, and the file behind it must mention the pushed item's uid;
		// the other arguments are passed as they are.
		String dump = manager.getCSDataDumpSync(STATION, true, 60, Noise.class);
		assertTrue(new String(new URL(dump).openStream().readAllBytes(), StandardCharsets.UTF_8).contains(sample.getUID()));
	}

	@Test
	public void offlinePushWaitsInTheLocalDatabaseUntilTheNextConnect() throws Exception {
		// No network before sending, so the push cannot go out and is reported as delayed.
		network(false);
		Pushes pushes = new Pushes();
		Noise sample = noise(48);
		long id = new GoFlowPushTask<>(STATION, Noise.class, pushes).sendData(sample);
		expect(pushes.events, "delayed " + id);
		// The delayed push is kept in entryDB under its id until the next connection.
		assertNotNull(manager.entryDB.getEntry("" + id));

		network(true);
		manager.connect();
		expect(states, "enabled");
		// The entry leaving entryDB shows the flush ran; stored then checks that the server got
		// the item.
		waitUntil(() -> manager.entryDB.getEntry("" + id) == null);
		stored(sample.getUID());
	}

	@Test
	public void requestGetsItsResponseThroughTheCallback() throws Exception {
		network(true);
		manager.connect();
		expect(states, "enabled");
		// Pushes on the same station channel; its sendData inside receiveRequest answers the
		// request.
		GoFlowPushTask<Noise> responder = new GoFlowPushTask<>(STATION, Noise.class, new Pushes());
		BlockingQueue<List<Noise>> pulls = new LinkedBlockingQueue<>();
		GoFlowRequestTask<Noise, NoiseQuery> task = new GoFlowRequestTask<>(Noise.class, new NoiseQuery(),
				new GoFlowRequestCallback<Noise, NoiseQuery>() {
					public void receiveRequest(NoiseQuery request, boolean more) {
						// another device, listening for requests at the station, answers
						try {
							responder.sendData(noise(70.25));
						} catch (GoFlowException e) {
							throw new AssertionError(e);
						}
					}
					public void updatePull(List<Noise> result, boolean more) { pulls.add(result); }
					// A failed pull or a version mismatch queues an empty list, which ends the
					// wait below and then fails at get(0).
					public void failedPull() { pulls.add(Collections.emptyList()); }
					public void invalidVersion(boolean location, boolean value) { pulls.add(Collections.emptyList()); }
				});
		task.startListeningForRequests();
		task.startListeningForData();
		List<Noise> pulled = null;
		// the subscriptions are made on their own threads: ask until they take the request
		for (int i = 0; i < 20 && pulled == null; i++) {
			task.sendRequest();
			pulled = pulls.poll(1, TimeUnit.SECONDS);
		}
		assertNotNull(pulled);
		assertEquals(70.25, pulled.get(0).getCrowdSourcedValue().db, 0);
		assertEquals(STATION, pulled.get(0).getCrowdSourcedLocation().getId());
	}

	@Test
	public void refusedLoginLeavesTheLibraryRetrying() throws Exception {
		network(true);
		Properties goflow = Replacements.goflow();
		// The app and user ids come from the shipped goflow.properties, paired with a wrong
		// password, so the broker refuses the login.
		manager.setUserCredentials(goflow.getProperty("GF_APPID"), goflow.getProperty("GF_USERID"), "not-the-password");
		expect(states, "pending");
		// A refused login leaves the library pending and without a sender client.
		assertNull(manager.getSenderClient());
		// the disconnect stops the retry that waits between two attempts as well
		manager.disconnect();
		// Two disabled reports are awaited here; terminate then waits for a further one.
		expect(states, "disabled");
		expect(states, "disabled");
	}

	private static Station station() {
		Station s = new Station();
		s.id = STATION;
		return s;
	}

	private static Noise noise(double db) {
		Noise n = new Noise();
		n.setCrowdSourcedLocation(station());
		Level level = new Level();
		level.db = db;
		n.setCrowdSourcedValue(level);
		return n;
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The device's part: the network goes up or down and Android says so in a sticky broadcast. */
	private void network(boolean up) {
		// Robolectric's shadow sets the network the app will see, null meaning none.
		shadowOf(connectivity()).setActiveNetworkInfo(up ? wifi : null);
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper runs the broadcast's receivers before this returns, so the
		// manager has seen the change when the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item of that uid among the station's data, which the service stores once the broker took it. */
	private static Noise stored(String uid) throws Exception {
		List<String> uids = new ArrayList<>();
		// Up to 100 server reads with 100 ms between them; the uid list of the last read goes into
		// the failure message.
		for (int i = 0; i < 100; i++) {
			uids.clear();
			// Each attempt runs a fresh server task for the station's items.
			for (Noise n : new GoFlowServerTask<Noise>(Noise.class, STATION) {}.execute()) {
				if (n.getUID().equals(uid))
					return n;
				uids.add(n.getUID());
			}
			Thread.sleep(100);
		}
		throw new AssertionError(uid + " not among " + uids);
	}

	/** Skips other events until this one, which must come within 30 s. */
	private static void expect(BlockingQueue<String> events, String event) throws InterruptedException {
		// Starting from an empty string makes the loop poll at least once; any event other than
		// the awaited one is consumed and dropped.
		for (String e = ""; !e.equals(event); ) {
			e = events.poll(30, TimeUnit.SECONDS);
			assertNotNull("no " + event + " within 30 s", e);
			// A failed event fails the test even when it is one skipped on the way to the awaited
			// event.
			assertFalse("failed push", e.startsWith("failed"));
		}
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Checks every 100 ms for up to 300 rounds, about 30 s, then asserts the condition once
		// more, so a success on the last check still passes.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
