/*
 * Shows a live camera preview and, when a picture is requested, turns one preview frame into a
 * rotated bitmap. Once the preview surface exists, a CameraOpenTask closes any previous camera and
 * opens the selected one off the main thread. Back on the main thread it sets focus, preview size
 * and display orientation, then starts the preview. takePicture arms a one-shot preview callback,
 * and the frame it delivers goes to PreviewFrameDecoder, which hands the finished bitmap to the
 * base class. mCamera, mCameraInfo, mCameraId and mPreviewOrientation are shared between these
 * steps and are replaced on every open.
 */
package fr.inria.mimove.quantifiedself.features.photo.ui;

import android.Manifest.permission;
import android.Manifest.permission_group;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraFragment extends BaseCameraFragment
        implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = CameraFragment.class.getName();
    /**
     * Lets onRequestPermissionsResult tell the camera request apart from any other result.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 35;
    /**
     * Null while no camera is open; openCamera sets it on the worker thread and releaseCamera
     * clears it.
     */
    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;
    private CameraPreview mCameraPreview;
    private Camera.PictureCallback mPhoto = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            new PreviewFrameDecoder(data).execute();
        }
    };
    /**
     * -1 until onViewCreated sets it; switchCamera then alternates it with (id + 1) % 2.
     */
    private int mCameraId = -1;
    /**
     * Degrees passed to setDisplayOrientation; rotateBitmap reuses it for back-camera shots so the
     * saved picture matches the preview.
     */
    private int mPreviewOrientation = 0;
    /**
     * Latest open task; switchCamera starts a new one only after this one reports FINISHED.
     */
    private CameraOpenTask mCameraTask = null;
    /**
     * Set once the runtime request has been shown, so later surfaceCreated calls skip the check
     * and go straight to opening.
     */
    private boolean permissionRequested = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // With no camera at all the error path runs and the preview view is never added, so no
        // surface callbacks follow.
        if (Camera.getNumberOfCameras() == 0) {
            catchCameraError();
            return;
        }
        mCameraId = CameraInfo.CAMERA_FACING_BACK;
        mCameraInfo = new Camera.CameraInfo();
        // Filled here so isFrontCamera can answer before any camera is opened; openCamera
        // refreshes it on each open.
        Camera.getCameraInfo(mCameraId, mCameraInfo);
        super.onViewCreated(view, savedInstanceState);
        mCameraPreview = new CameraPreview(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mCameraPreview.setLayoutParams(layoutParams);
        // Surface callbacks drive the camera: surfaceCreated opens it and surfaceDestroyed
        // releases it.
        mCameraPreview.getHolder().addCallback(this);
        // Needed for camera preview on old platform versions; newer versions set this type
        // automatically.
        mCameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        ((ViewGroup) view.findViewById(R.id.layoutPreview)).addView(mCameraPreview, 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // On API 23 and later a missing camera permission is requested here, and opening waits for
        // onRequestPermissionsResult.
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            if (!permissionRequested) {
                String perm = permission.CAMERA;
                if (getActivity().checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{perm}, CAMERA_PERMISSION_REQUEST_CODE);
                    permissionRequested = true;
                    return;
                }
            }
        }
        // Opening runs in an AsyncTask because Camera.open can block.
        mCameraTask = new CameraOpenTask();
        mCameraTask.execute();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Both calls do nothing when no camera is open; the preview is stopped before the camera
        // is released.
        stopCameraPreview();
        releaseCamera();
    }

    @Override
    @TargetApi(VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result array, which arrives when the request is interrupted, is ignored.
        if (grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCameraTask = new CameraOpenTask();
                mCameraTask.execute();
            } else {
                // If a rationale may still be shown, the user denied only this time and the error
                // path runs; otherwise further prompts are blocked, so the settings dialog is
                // offered instead.
                if (shouldShowRequestPermissionRationale(permissions[0])) {
                    catchCameraError();
                } else {
                    ApplicationUtils
                            .showPermissionSettingsDialog(getContext(), permission_group.CAMERA);
                }
            }
        }
    }

    @Override
    protected boolean isFrontCamera() {
        return mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    protected boolean hasSingleCamera() {
        // Counts every camera on the device; switchCamera refuses to switch while this is true.
        return Camera.getNumberOfCameras() == 1;
    }

    /**
     * Runs on the task's worker thread and returns false instead of throwing when Camera.open
     * fails, leaving mCamera null.
     */
    private boolean openCamera() {
        // Cleared first so a failed open keeps no reference to the previous camera.
        mCamera = null;
        try {
            mCamera = Camera.open(mCameraId);
            // Replaced so that after a switch the info describes the new camera, which orientation
            // and rotation both read.
            mCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, mCameraInfo);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Needs an open camera and must run on the main thread, because setCameraDisplayOrientation
     * reads the activity window.
     */
    private void setupCamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        // Try to set continuous focus mode.
        if (parameters.getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        // Get the biggest size available.
        Size bigSize = parameters.getPreviewSize();
        // Sizes are ranked by width plus height, so 1600x720 (sum 2320) beats 1280x960 (sum 2240)
        // despite fewer pixels; on a tie the earlier size stays.
        for (Size elem : parameters.getSupportedPreviewSizes()) {
            if ((elem.width + elem.height) > (bigSize.height + bigSize.width)) {
                bigSize = elem;
            }
        }
        parameters.setPreviewSize(bigSize.width, bigSize.height);
        mCamera.setParameters(parameters);

        setCameraDisplayOrientation();
    }

    /**
     * Initialize the camera preview with the open camera.
     */
    private void startCameraPreview() {
        try {
            // Giving the view the camera triggers a relayout, so the view adopts the new preview's
            // aspect ratio.
            mCameraPreview.setCamera(mCamera);
            mCamera.setPreviewDisplay(mCameraPreview.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            // On failure the preview is not started and catchCameraError is not called.
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Stop the camera preview.
     */
    private void stopCameraPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCameraPreview.setCamera(null);
        }
    }

    /**
     * onPreExecute stops the current preview on the UI thread, doInBackground swaps cameras on a
     * worker thread, and onPostExecute configures and starts the new one on the UI thread.
     */
    class CameraOpenTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            stopCameraPreview();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A camera device can be held by one Camera object at a time, so the old one is
            // released before opening again.
            releaseCamera();
            return openCamera();
        }

        @Override
        protected void onPostExecute(Boolean openCameraSuccessfully) {
            super.onPostExecute(openCameraSuccessfully);
            // The fragment may have been detached while the camera opened; touching views or the
            // activity then would fail, and the camera is released for others.
            if (!isAdded()) {
                releaseCamera();
                return;
            }
            if (openCameraSuccessfully) {
                setupCamera();
                startCameraPreview();
            } else {
                catchCameraError();
            }
        }
    }

    @Override
    protected void switchCamera() {
        // Needs a second camera and a finished previous open, so repeated taps cannot start
        // overlapping opens.
        if (!hasSingleCamera() && mCameraTask != null && mCameraTask.getStatus()
                == AsyncTask.Status.FINISHED) {
            // For example 0 becomes 1 and 1 becomes 0.
            mCameraId = (mCameraId + 1) % 2; // Switch the ids of the only 2 cameras available.
            mCameraTask = new CameraOpenTask();
            mCameraTask.execute();
        }
    }

    @Override
    protected void takePicture() {
        // With no open camera the call does nothing and no picture is produced.
        if (mCamera != null) {
            // Only the next preview frame reaches onPreviewFrame, so the picture has the preview
            // size chosen in setupCamera.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Constructing the decoder here, on the callback thread, reads the camera parameters while
        // the capturing camera is still open.
        new PreviewFrameDecoder(bytes).execute();
    }

    /**
     * Convert preview frame buffer to bitmap and rotate it according to the camera orientation.
     */
    class PreviewFrameDecoder extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Raw frame in the camera's preview format (NV21 unless changed), as handed over by the
         * camera callback.
         */
        private byte[] data;
        // Size and format are read when the frame arrives, while the camera that captured it is
        // still open.
        private Camera.Parameters parameters = mCamera.getParameters();

        public PreviewFrameDecoder(byte[] data) {
            this.data = data;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The size must match the buffer, so it comes from the parameters read at capture
            // time.
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            YuvImage yuvImage = new YuvImage(data, parameters.getPreviewFormat(), width, height,
                    null);
            Rect rect = new Rect(0, 0, width, height);
            // BitmapFactory cannot read raw YUV, so the whole frame is first compressed to JPEG at
            // quality 100 and then decoded.
            yuvImage.compressToJpeg(rect, 100, byteArrayOutputStream);
            Bitmap cameraBitmap = BitmapFactory
                    .decodeByteArray(byteArrayOutputStream.toByteArray(), 0,
                            byteArrayOutputStream.size());
            return rotateBitmap(cameraBitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                onPictureTaken(bitmap);
                savePicture();
            }
        }
    }

    /**
     * Adjust the camera preview to the device orientation.
     */
    private void setCameraDisplayOrientation() {
        // Reads the display rotation from the activity window; onPostExecute's isAdded check
        // ensures the activity is there.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // For a front camera with sensor orientation 270 held upright, (270 + 0) % 360 = 270, and
        // the mirror step then gives (360 - 270) % 360 = 90.
        if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            mPreviewOrientation = (mCameraInfo.orientation + degrees) % 360;
            mPreviewOrientation = (360 - mPreviewOrientation) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the result non-negative, because Java's % keeps the sign; for
            // example, sensor 90 with display 270 gives (90 - 270 + 360) % 360 = 180.
            mPreviewOrientation = (mCameraInfo.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(mPreviewOrientation);
    }

    /**
     * Rotate the camera bitmap according to the preview orientation.
     */
    private Bitmap rotateBitmap(Bitmap cameraBitmap) {
        Bitmap rotatedBitmap;
        if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            Matrix matrix = new Matrix();
            matrix.postScale(-1, 1);  // mirror horizontally
            // preRotate puts the rotation before the earlier scale, so pixels are rotated 270
            // first and then flipped horizontally.
            matrix.preRotate(270);
            rotatedBitmap = Bitmap
                    .createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(),
                            cameraBitmap.getHeight(), matrix, true);
        } else {  // back-facing
            Matrix matrix = new Matrix();
            matrix.preRotate(mPreviewOrientation);
            rotatedBitmap = Bitmap
                    .createBitmap(cameraBitmap, 0, 0, cameraBitmap.getWidth(),
                            cameraBitmap.getHeight(), matrix, true);
        }
        // The source is recycled once a rotated copy exists; callers get only the new bitmap.
        // With no rotation createBitmap returns the source itself, which is kept.
        if (rotatedBitmap != cameraBitmap)
            cameraBitmap.recycle();
        return rotatedBitmap;
    }
}
