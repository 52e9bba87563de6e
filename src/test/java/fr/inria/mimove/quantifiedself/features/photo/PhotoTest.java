/*
 * A Robolectric test suite for the photo screen. It fakes cameras, external storage, a microphone
 * tone and reverse geocoding, then drives the camera screen from the main screen. It covers the
 * live noise, air-quality, place and date readouts, switching cameras, and a shot that is saved,
 * stamped and shared. It also covers the camera count and camera-permission refusals. Camera infos
 * and the audio source are static shadow state, so the teardown clears them between tests.
 */
package fr.inria.mimove.quantifiedself.features.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.photo.ui.BaseCameraFragment;
import fr.inria.mimove.quantifiedself.features.photo.ui.CameraActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow below replaces the platform Geocoder for every test here, so place lookups made by
 * the app go through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoTest.ReplacementGeocoder.class)
public class PhotoTest {

	/**
	 * Gives each test a fresh folder that the device helper makes the external storage, so saved
	 * photos do not outlive a test.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	/** The platform's geocoder, answered by the replacement of Google's reverse geocoder. */
	@Implements(Geocoder.class)
	public static class ReplacementGeocoder {
		/**
		 * Queries the public Google geocoding web service for the coordinates, so it needs network
		 * access, and any connection failure surfaces as the IOException.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
			URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?language=en&latlng=" + lat + "," + lng);
			List<Address> found = new ArrayList<>();
			try (Reader in = new InputStreamReader(url.openStream(), "UTF-8")) {
				for (JsonElement r : new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("results")) {
					Address a = new Address(Locale.ENGLISH);
					a.setAddressLine(0, r.getAsJsonObject().get("formatted_address").getAsString());
					for (JsonElement c : r.getAsJsonObject().getAsJsonArray("address_components")) {
						// The types value is the raw JSON array text, such as
						// ["locality","political"].
						String types = c.getAsJsonObject().get("types").toString(), name = c.getAsJsonObject().get("long_name").getAsString();
						// Matching with the quotes keeps "sublocality" from matching, because in
						// ["sublocality"] the text before locality is b, not a quote. A later
						// matching component overwrites an earlier one.
						if (types.contains("\"locality\""))
							a.setLocality(name);
						if (types.contains("\"country\""))
							a.setCountryName(name);
					}
					found.add(a);
				}
			}
			// Returns at most max addresses: with max 1 and 5 results only the first is kept, and
			// with max 5 and 2 results both are.
			return found.subList(0, Math.min(max, found.size()));
		}
	}

	@After
	public void tearDown() {
		// Both shadows hold static state, so without this reset one test's tone and cameras would
		// leak into the next.
		ShadowAudioRecord.clearSource();
		ShadowCamera.clearCameraInfo();
	}

	/** The device's cameras: id 0 faces back, id 1 the user. */
	private void device(int cameras) {
		for (int id = 0; id < cameras; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Using the id as facing works because CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT
			// is 1.
			info.facing = id;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		// one external storage, public folders included
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		// Public directories such as Pictures resolve under the temporary folder, which is where
		// the photo test later looks for the saved file.
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
	}

	/** A microphone that hears a steady tone of the given amplitude, in real time. */
	private static void hear(final int amplitude) {
		final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Alternating +amplitude and -amplitude gives a square wave at half the sample
				// rate whose peak is the amplitude.
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
				try {
					// Sleeps for the buffer's duration at 44100 samples per second: 4410 samples
					// take 100 ms. Buffers under 44 samples round down to no sleep.
					Thread.sleep(size * 1000L / 44100);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the caller and still reports a full read.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		};
		// Every AudioRecord the app creates reads from this same source.
		ShadowAudioRecord.setSourceProvider(audioRecord -> source);
	}

	/** The window gives the preview its surface. */
	static void showSurface(CameraActivity activity) {
		SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.layoutPreview)).getChildAt(0);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Calling surfaceCreated on each registered callback stands in for the window creating the
		// surface. It only reaches callbacks the activity has already registered.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
	}

	static Camera previewing(CameraActivity activity, int cameraId) {
		Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		// The && order checks that the private mCamera field is non-null before it is cast and
		// shadowed. The condition also requires the requested camera id to be the last one opened
		// and that camera to be previewing.
		Host.until(() -> ShadowCamera.getLastOpenedCameraId() == cameraId && ReflectionHelpers.getField(fragment, "mCamera") != null
				&& shadowOf((Camera) ReflectionHelpers.getField(fragment, "mCamera")).isPreviewing());
		return ReflectionHelpers.getField(fragment, "mCamera");
	}

	private static String text(CameraActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void photoIsStampedSavedAndShared() throws Exception {
		device(2);
		hear(10000); // 80 dB, less the network bias 2.5
		Main main = Host.start().get();
		main.findViewById(R.id.photo).performClick();
		CameraActivity activity = Host.follow(main);
		showSurface(activity);
		previewing(activity, 0);
		// "-" is the placeholder text. Both readouts must have replaced it before their values are
		// checked.
		Host.until(() -> !text(activity, R.id.noiseLevelValue).equals("-") && !text(activity, R.id.aqiValue).equals("-"));
		assertEquals("78 dB(A)", text(activity, R.id.noiseLevelValue));
		assertEquals("Very loud", text(activity, R.id.noiseLevelDescription));
		assertTrue(text(activity, R.id.aqiValue), text(activity, R.id.aqiValue).matches("AQI \\d+"));
		assertFalse(text(activity, R.id.aqiDescription).isEmpty());
		// Only the end is checked, since the place comes from the live geocoding answer. The
		// emulated location must reverse-geocode to Paris.
		assertTrue(text(activity, R.id.cityText), text(activity, R.id.cityText).endsWith("Paris, France"));
		// The expected date is formatted with the same flags for the current time, so the check
		// reads as today's date.
		assertEquals(android.text.format.DateUtils.formatDateTime(activity, System.currentTimeMillis(),
				android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_YEAR),
				text(activity, R.id.measurementDateText));

		activity.findViewById(R.id.switchCameraButton).performClick();
		// Waiting on camera id 1 confirms that the switch opened the front camera.
		Camera front = previewing(activity, 1);
		activity.findViewById(R.id.shutterButton).performClick();
		Camera.Size size = front.getParameters().getPreviewSize();
		// Feeds one preview frame of width*height*3/2 bytes, the 12 bits per pixel of a YUV 4:2:0
		// frame: 640x480 gives 460800 bytes.
		shadowOf(front).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		// peek leaves the chooser intent queued, so the getNextStartedActivity call below still
		// returns it.
		Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null
				&& Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
		assertTrue(BaseCameraFragment.isEditModeEnabled);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frozenImage).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.shutterButton).getVisibility());

		// the photo with the report over it, as big as the preview, in Pictures/<app>/, is shared
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				activity.getString(R.string.app_name)).listFiles();
		// Exactly one file in Pictures/<app name> means the shot was saved once.
		assertEquals(1, saved.length);
		BufferedImage image = ImageIO.read(saved[0]);
		View layoutPreview = activity.findViewById(R.id.layoutPreview);
		assertEquals(layoutPreview.getWidth(), image.getWidth());
		assertEquals(layoutPreview.getHeight(), image.getHeight());
		// The chooser wraps the actual send intent in its EXTRA_INTENT extra.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream behind the shared uri must hold as many bytes as the saved file.
		assertEquals(saved[0].length(), activity.getContentResolver().openInputStream(uri).available());

		// Back leaves the edit mode first, then the screen
		activity.onBackPressed();
		// The first Back only leaves edit mode.
		assertFalse(activity.isFinishing());
		assertFalse(BaseCameraFragment.isEditModeEnabled);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.shutterButton).getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneCameraHidesTheSwitchAndNoCameraClosesTheScreen() {
		device(1);
		Host.device();
		// With one registered camera, id 0 facing back, the screen stays open but offers no
		// switch.
		CameraActivity single = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertEquals(View.GONE, single.findViewById(R.id.switchCameraButton).getVisibility());
		assertFalse(single.isFinishing());

		// With no camera infos left, the next screen finishes at once and toasts the camera error.
		ShadowCamera.clearCameraInfo();
		CameraActivity none = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals(none.getString(R.string.fragment_camera_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedCameraClosesTheScreenOrPointsToTheSettings() {
		device(2);
		Host.device();
		// The camera permission is denied for the whole application, so each screen below has to
		// ask for it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		PermissionGroupInfo group = new PermissionGroupInfo();
		group.name = Manifest.permission_group.CAMERA;
		group.nonLocalizedLabel = "Camera";
		// Registers a camera permission group labelled "Camera" with the package manager.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionGroupInfo(group);

		// refused: the screen closes with the error
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		CameraActivity refused = Robolectric.buildActivity(CameraActivity.class).setup().get();
		// deny asserts that a request has been made, so the surface has to be given first.
		showSurface(refused);
		deny(refused);
		assertTrue(refused.isFinishing());
		assertEquals(refused.getString(R.string.fragment_camera_error), ShadowToast.getTextOfLatestToast());

		// refused for good: a dialog leads to the app's settings
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
		CameraActivity never = Robolectric.buildActivity(CameraActivity.class).setup().get();
		showSurface(never);
		deny(never);
		assertFalse(never.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Drains the queued starts, the permission requests, so that the next started activity is
		// the one the dialog's button launches.
		while (shadowOf(never).getNextStartedActivity() != null)
			; // the permission requests
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work that the button click posted to the main looper before the started activity is
		// read.
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(never).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(Uri.fromParts("package", never.getPackageName(), null), settings.getData());
		// No camera was opened after the refusal.
		assertNull(ReflectionHelpers.getField(never.getSupportFragmentManager().findFragmentById(R.id.camera_fragment), "mCamera"));
	}

	/** The user refuses the camera in the permission dialog. */
	private static void deny(CameraActivity activity) {
		// Takes the most recent request and checks that it asks for the camera first.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertNotNull(request);
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		// -1 is PackageManager.PERMISSION_DENIED, answered for the single camera permission.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { -1 });
	}
}
