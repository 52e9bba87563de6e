/*
 * Robolectric tests of GoFlowPushTask.bufferData, which stores a push in the local entry database
 * instead of sending it. Each test buffers one Reading on channel station_1 and then reads the
 * entry back through GoFlowManager's entryDB. setUp runs first: it gives the device an id and
 * initialises the crowdsourcing singleton with no-op callbacks before the push task is built. The
 * checks cover the entry's channel and topic, the age query and deletion, the JSON kept as
 * content, and the time zone offset written into it.
 */
package com.dalrebex.crowdsource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.dalrebex.crowdsource.core.CSEntry;
import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowManager;
import com.dalrebex.crowdsource.core.GoFlowManagerCallback;
import com.dalrebex.crowdsource.core.GoFlowPushCallback;
import com.dalrebex.crowdsource.core.GoFlowPushTask;
import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.DoNotExpose;
import com.dalrebex.crowdsource.data.GoFlowData;
import com.dalrebex.crowdsource.data.GoFlowLocation;
import com.dalrebex.crowdsource.data.GoFlowValue;
import com.dalrebex.incentive.core.IncentiveCallback;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push is kept in csdata.db, as the JSON the exclusion rules give, until it is sent. */
@RunWith(RobolectricTestRunner.class)
public class PendingPushTest {

	/**
	 * Its own id field starts as shadowing, but the stored JSON is expected to carry the id given
	 * by setId in reading(), so the test tells the two apart.
	 */
	public static class Spot extends GoFlowLocation {
		public String id = "shadowing";
		public double latitude = 48.85;
	}

	/**
	 * Each member tests one exposure rule: the annotated static constant is expected in the JSON,
	 * while the plain static constant, the DoNotExpose field and the transient field are expected
	 * to be left out, and db is kept.
	 */
	public static class Level extends GoFlowValue {
		@DoExpose
		public static final Integer CLASS_VERSION = 3;
		public static final String CS_CLASS_ID = "LevelClass";
		public float db = 61.5f;
		@DoNotExpose
		public String secret = "kept on the phone";
		public transient String scratch = "not sent";
	}

	public static class Reading extends GoFlowData<Spot, Level> {
	}

	/**
	 * No-op callbacks: the tests look at the stored entry, never at a push outcome.
	 */
	static final GoFlowPushCallback<Reading> PUSH = new GoFlowPushCallback<Reading>() {
		public void successPush(long id) {}
		public void failedPush(long id) {}
		public void delayedPush(long id) {}
	};

	static final GoFlowManagerCallback MANAGER = new GoFlowManagerCallback() {
		public void crowdsourcingNetworkPending() {}
		public void crowdsourcingEnabled() {}
		public void crowdsourcingDisabled() {}
		public IncentiveCallback getIncentiveCallback() { return null; }
	};

	private GoFlowPushTask<Reading> task;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host gives every device an android id
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d1a2b3c4d5");
		GoFlowFactory.getSingleton().initCrowdsourcing(new Object[] { app, MANAGER }, false);
		task = new GoFlowPushTask<Reading>("station_1", Reading.class, PUSH);
	}

	private Reading reading() throws Exception {
		Reading r = new Reading();
		Spot spot = new Spot();
		spot.setId("station_1");
		r.setCrowdSourcedLocation(spot);
		r.setCrowdSourcedValue(new Level());
		return r;
	}

	@Test
	public void bufferedPushStaysStoredUntilDeleted() throws Exception {
		long id = task.bufferData(reading());
		// The entry is keyed by the id bufferData returned, as a string.
		CSEntry entry = GoFlowManager.getSingleton().entryDB.getEntry("" + id);
		assertEquals("station_1", entry.getChannel());
		// The expected topic is the data class's qualified name, PendingPushTest$Reading, with the
		// dots and the dollar sign dropped and Response appended.
		assertEquals("comdalrebexcrowdsourcePendingPushTestReadingResponse", entry.getTopic());

		// A bound one millisecond past now includes the new entry, while a bound equal to its own
		// timestamp returns nothing, so getOlderIDs keeps only entries strictly older than the
		// bound.
		String[] older = GoFlowManager.getSingleton().entryDB.getOlderIDs(System.currentTimeMillis() + 1);
		assertTrue(java.util.Arrays.asList(older).contains("" + id));
		assertArrayEquals(new String[0], GoFlowManager.getSingleton().entryDB.getOlderIDs(entry.getTimestamp()));

		// After the delete, the lookup gives null rather than an empty entry.
		GoFlowManager.getSingleton().entryDB.delEntry("" + id);
		assertNull(GoFlowManager.getSingleton().entryDB.getEntry("" + id));
	}

	@Test
	public void storedJsonFollowsTheExposureRules() throws Exception {
		long id = task.bufferData(reading());
		JsonObject json = JsonParser.parseString(GoFlowManager.getSingleton().entryDB.getEntry("" + id).getContent()).getAsJsonObject();
		JsonObject value = json.getAsJsonObject("crowdSourcedValue");
		assertEquals(61.5, value.get("db").getAsDouble(), 0.001);
		assertEquals(3, value.get("CLASS_VERSION").getAsInt());
		assertFalse(value.has("CS_CLASS_ID"));
		assertFalse(value.has("secret"));
		assertFalse(value.has("scratch"));
		JsonObject location = json.getAsJsonObject("crowdSourcedLocation");
		assertEquals("station_1", location.get("id").getAsString());
		assertEquals(48.85, location.get("latitude").getAsDouble(), 0.001);
		// No cpt field is stored for a buffered push, and deviceId is filled, which relies on the
		// android id put in setUp.
		assertFalse(json.has("cpt"));
		assertFalse(json.get("deviceId").getAsString().isEmpty());
	}

	@Test
	public void clientZoneIsTheOffsetInEffectNow() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// summer time from four to eight months ahead, so not now
		TimeZone summer = new SimpleTimeZone(3600000, "Summer", (month + 4) % 12, 1, 0, 0, (month + 8) % 12, 1, 0, 0);
		TimeZone.setDefault(summer);
		try {
			long id = task.bufferData(reading());
			JsonObject json = JsonParser.parseString(GoFlowManager.getSingleton().entryDB.getEntry("" + id).getContent()).getAsJsonObject();
			// The stored client_tz is compared with the offset in milliseconds at this instant,
			// not with a zone id.
			assertEquals(summer.getOffset(System.currentTimeMillis()), json.get("client_tz").getAsLong());
		} finally {
			// The default zone is JVM-wide, so it is put back even when the assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
