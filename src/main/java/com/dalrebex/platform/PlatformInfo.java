/*
 * Supplies device identity and naming details from Android's Build constants, the secure settings
 * store and a private preferences file. The device UUID, maker and model are cached in static
 * volatile fields, so every instance in the process shares them once any instance has filled them.
 * The UUID is computed once under a class-level lock and saved to preferences. On later runs it is
 * read back from there before any other source is tried.
 */
package com.dalrebex.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Retrieves various system information for android.
 */
public class PlatformInfo implements DeviceInfo {
	/**
	 * Preferences file and keys. One key holds the UUID string; the other records whether the UUID
	 * was random (true) or derived from a device value (false).
	 */
	protected static final String PREFS_FILE = "devid.xml";
	protected static final String PREFS_DEVICE_ID = "gf_devid";
	protected static final String PREFS_DEVICE_ID_LOCAL = "gf_devid_local";

	protected static volatile UUID uuid;
	protected static volatile String manufacturer;
	protected static volatile String model;
	Context context;

	public PlatformInfo(Context context) {
		this.context = context;
	}

	public boolean isDeviceIDLocallyGenerated() {
		return false;
	}
	
	@Override
	public UUID getDeviceUID() {
		if (uuid == null)
			setUuid();
		return uuid;
	}

	@Override
	public byte[] getDeviceUIDasBytes() {
		if (uuid == null)
			setUuid();
		return UUIDUtils.asBytes(uuid);
	}

	@Override
	public String getDeviceModel() {
		hasPermission("");
		// The first call strips a leading maker name and capitalizes the rest. For example, maker
		// "HTC" and model "HTC One" give " One", and capitalize keeps that leading space. Later
		// calls return the cached Build.MODEL as stored.
		if (model != null)
			return model;

		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		if (model.startsWith(manufacturer))
			return capitalize(model.substring(manufacturer.length()));
		return capitalize(model);
	}

	@Override
	public String getDeviceMaker() {
		// Returns the cached raw value, which getDeviceModel may also have set; only an uncached
		// call applies capitalize.
		if (manufacturer != null)
			return manufacturer;
		manufacturer = Build.MANUFACTURER;
		return capitalize(manufacturer);
	}

	@Override
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// The prefix test is case-sensitive. For example, maker "samsung" and model "SM-G991B"
		// give "Samsung SM-G991B", while a model that already begins with the maker is returned
		// alone, capitalized.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}

	}

	private String capitalize(String s) {
		// A null or empty input yields "". A first character with no uppercase form, such as a
		// digit or space, stays as it is, while "one" becomes "One".
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Tells whether this package's manifest requests the permission.
	 */
	protected boolean hasPermission(String permission) {
		final PackageManager pm = context.getPackageManager();
		String[] requested;
		try {
			requested = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
		// A package with no requested permissions gives a null array, which counts as false, just
		// as a package the manager cannot find does.
		return requested != null && Arrays.asList(requested).contains(permission);
	}

	/**
	 * Generates a UID for a device. Used for device onboarding, and identifying
	 * the device. We try these strategies to get the ID: first look at
	 * preferences, then look at android_id and then the build serial.<br/>
	 * 
	 * We cache it locally as a UUID digest (version 3) of the chosen id, or a
	 * random UUID when none is available.
	 * 
	 * The android_id 9774d56d682e549c is not used.
	 * 
	 */
	private void setUuid() {
		// The outer check skips the lock once uuid is set. The inner check stops a thread that
		// waited on the lock from computing the value again, and volatile makes the finished UUID
		// visible to other threads.
		if (uuid == null) {
			synchronized (PlatformInfo.class) {
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(
							PREFS_FILE, 0);
					String id = prefs.getString(PREFS_DEVICE_ID, null);

					// A stored id wins over every other source, so the UUID stays the same across
					// restarts once it is saved.
					if (id != null) {
						uuid = UUID.fromString(id);
					} else {
						final String androidId = Settings.Secure.getString(
								context.getContentResolver(),
								Settings.Secure.ANDROID_ID);
						try {
							// One specific android_id value is excluded and falls through to the
							// serial path.
							if (!"9774d56d682e549c".equals(androidId)) {
								// nameUUIDFromBytes gives a name-based version 3 UUID, so the same
								// android_id always maps to the same UUID.
								uuid = UUID.nameUUIDFromBytes(androidId
										.getBytes("utf8"));
								prefs.edit()
										.putBoolean(PREFS_DEVICE_ID_LOCAL,
												false).commit();
							} else {
								final String serialno = Build.SERIAL;
								if (serialno == null) {
									uuid = UUID.randomUUID();
									prefs.edit()
											.putBoolean(PREFS_DEVICE_ID_LOCAL,
													true).commit();
								} else {
									uuid = UUID
											.nameUUIDFromBytes(serialno.getBytes("utf8"));
									prefs.edit()
											.putBoolean(PREFS_DEVICE_ID_LOCAL,
													false).commit();
								}
								uuid = serialno != null ? UUID
										.nameUUIDFromBytes(serialno
												.getBytes("utf8")) : UUID
										.randomUUID();

							}
						} catch (final UnsupportedEncodingException e) {
							// can't happen
							throw new RuntimeException(e);
						}
						// Saved only on the computed paths, so a call in a new process takes the
						// stored-id branch instead.
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString())
								.commit();
					}
				}
			}
		}
	}
}
