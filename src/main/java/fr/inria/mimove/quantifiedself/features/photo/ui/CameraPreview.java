/*
 * Provides the surface the camera preview is drawn into. Once given a camera, it sizes itself to
 * the preview's aspect ratio and overflows the offered space instead of leaving bars. Without a
 * camera it takes the offered size.
 */
package fr.inria.mimove.quantifiedself.features.photo.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class CameraPreview extends SurfaceView {

    public static final String TAG = "CameraPreview";
    private Camera mCamera;

    public CameraPreview(Context context) {
        super(context);
    }

    public CameraPreview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CameraPreview(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Enlarge one side so the view keeps the preview aspect ratio and covers the available area.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (mCamera != null) {
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            // Height over width of the sensor-oriented size, so it fits a portrait view: 1920x1080
            // gives 0.5625, and a 1080x1800 spec (0.6) grows height to 1080 / 0.5625 = 1920.
            final double aspectRatio = (double) previewSize.height / previewSize.width;
            if (aspectRatio < (double) width / height) {
                height = (int) (width / aspectRatio);
            } else {
                width = (int) (aspectRatio * height);
            }
        }
        setMeasuredDimension(width, height);
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
        if (mCamera != null) {
            mCamera.getParameters().getPreviewSize();
            // Re-runs onMeasure with the new preview size; passing null skips the relayout.
            requestLayout();
        }
    }
}
