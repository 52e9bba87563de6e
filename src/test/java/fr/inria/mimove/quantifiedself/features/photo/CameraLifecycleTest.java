/*
 * Tests the camera screen under Robolectric when the display is rotated and when its surface or
 * the whole screen goes away while background work is pending. backCamera registers a shadow back
 * camera and points external storage at a temporary folder. holdTasks parks AsyncTask's serial
 * executor on a latch, so the screen's tasks queued behind it wait until the test releases them,
 * leaving room for a surface loss or a destroy in between. tearDown clears the shadow camera info
 * so each test adds its own.
 */
package fr.inria.mimove.quantifiedself.features.photo;

import static fr.inria.mimove.quantifiedself.features.photo.PhotoTest.previewing;
import static fr.inria.mimove.quantifiedself.features.photo.PhotoTest.showSurface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import fr.inria.mimove.quantifiedself.Host;
import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.photo.ui.CameraActivity;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen when the display turns, and when its surface or the screen goes while the camera works. */
@RunWith(RobolectricTestRunner.class)
public class CameraLifecycleTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@After
	public void tearDown() {
		ShadowCamera.clearCameraInfo();
	}

	/** A back camera mounted at that angle. */
	private void backCamera(int orientation) {
		// Registers camera id 0 with the given mount angle; both storage paths point into the
		// rule's folder so saved shots can be counted.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.orientation = orientation;
		ShadowCamera.addCameraInfo(0, back);
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
		Host.device();
	}

	/** Holds the tasks that the screen runs one after another (camera opening, shot decoding) until released. */
	private static CountDownLatch holdTasks() {
		CountDownLatch release = new CountDownLatch(1);
		// Enqueues a task that blocks on the latch; because the serial executor runs one task at a
		// time, every later task waits until countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		});
		return release;
	}

	@Test
	public void backCameraShotInReverseLandscapeIsSavedThoughTheSurfaceGoesFirst() throws Exception {
		backCamera(270); // as on some phones
		// The display rotation is set before the activity is built, so the rotation is already in
		// place when the preview is set up.
		shadowOf(((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
		showSurface(activity);
		Camera camera = previewing(activity, 0);
		// the display turned as far as the camera is mounted: the frames are upright as they come
		assertEquals(0, shadowOf(camera).getDisplayOrientation());

		activity.findViewById(R.id.shutterButton).performClick();
		// Blocking begins after the shutter press and before the frame arrives, so the work that
		// the frame triggers waits behind the blocker.
		CountDownLatch release = holdTasks();
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A frame of width × height × 3/2 bytes; a 640×480 preview, for example, gives 460800
		// bytes.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.layoutPreview)).getChildAt(0);
		// Every registered callback is told that the surface is destroyed while the held work has
		// not yet run.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceDestroyed(shadowOf(preview).getFakeSurfaceHolder());
		// After release, the held work runs; the test waits for the chooser the screen starts when
		// it is done.
		release.countDown();
		Host.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		// The frozen image's bitmap must still be usable after the surface went away.
		assertFalse(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.frozenImage)).getDrawable()).getBitmap().isRecycled());
		// Exactly one file must be saved in the folder named after the app under Pictures.
		assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				activity.getString(R.string.app_name)).listFiles().length);
	}

	@Test
	public void cameraOpenedAfterTheScreenClosedIsReleased() {
		backCamera(90);
		ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class).setup();
		// The fragment is kept as an Object because its fields are read by reflection after the
		// activity is gone.
		Object fragment = screen.get().getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
		// Holding tasks before the surface appears keeps the camera opening queued while the
		// screen is destroyed.
		CountDownLatch release = holdTasks();
		showSurface(screen.get());
		screen.pause().stop().destroy();
		release.countDown();
		// Waits for the camera task's status to reach FINISHED; the mCamera field must then be
		// null.
		Host.until(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(fragment, "mCameraTask")).getStatus() == AsyncTask.Status.FINISHED);
		assertNull(ReflectionHelpers.getField(fragment, "mCamera"));
	}
}
