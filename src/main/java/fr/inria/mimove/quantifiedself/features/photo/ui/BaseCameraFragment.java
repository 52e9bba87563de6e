/*
 * Shared camera-screen logic for subclasses that supply the real camera through four abstract
 * methods. The shutter calls takePicture and the switch button calls switchCamera. onPictureTaken
 * freezes the frame on a given bitmap and sets the static isEditModeEnabled flag, which gates the
 * shutter, the back key and the permission callback. savePicture renders the frozen image and the
 * report overlay into one bitmap, asks for storage permission first if needed, then writes and
 * shares the file from an AsyncTask. The flag is static, so onCreate and onDestroy reset it to
 * keep a new instance from starting frozen.
 */
package fr.inria.mimove.quantifiedself.features.photo.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera screen without the camera itself: the preview frame (subclasses put their preview in
 * R.id.layoutPreview at index 0), the pollution report drawn over it, and the shutter and switch
 * buttons. A picture taken freezes the screen in edit mode; the photo with the report over it is
 * saved as a JPEG under Pictures/<app name>/ and shared.
 */
public abstract class BaseCameraFragment extends Fragment {

    private static final String TAG = BaseCameraFragment.class.getName();
    /**
     * Lets onRequestPermissionsResult tell this fragment's storage request apart from any other.
     */
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 36;

    /**
     * True while a taken picture is shown; the report keeps sensing meanwhile.
     */
    public static boolean isEditModeEnabled = false;

    /**
     * The view fields are set in onViewCreated and stay null before it.
     */
    private ViewGroup layoutPreview;
    private ImageView frozenImage;
    private View reportContainer;
    private View shutterButton;
    private View switchButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isEditModeEnabled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.camera_base_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layoutPreview = (ViewGroup) view.findViewById(R.id.layoutPreview);
        frozenImage = (ImageView) view.findViewById(R.id.frozenImage);
        reportContainer = view.findViewById(R.id.reportContainer);
        shutterButton = view.findViewById(R.id.shutterButton);
        switchButton = view.findViewById(R.id.switchCameraButton);

        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a picture is frozen, so a second capture cannot replace it.
                if (!isEditModeEnabled) {
                    takePicture();
                }
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });
        // Hidden when there is only one camera; the same test decides it again when edit mode
        // ends.
        switchButton.setVisibility(hasSingleCamera() ? View.GONE : View.VISIBLE);

        // After a recreation the report fragment is restored by the child fragment manager.
        if (getChildFragmentManager().findFragmentById(R.id.reportContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.reportContainer, PollutionReportFragment.newInstance(R.layout.pollution_report_overlay))
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset here as well as in onCreate, because the static flag outlives this instance.
        isEditModeEnabled = false;
    }

    /**
     * Leaves edit mode and returns true, or returns false when not in edit mode.
     */
    public boolean handleBackPressed() {
        if (!isEditModeEnabled) {
            return false;
        }
        isEditModeEnabled = false;
        // Dropping the drawable lets go of the frozen bitmap before the preview shows again.
        frozenImage.setImageDrawable(null);
        frozenImage.setVisibility(View.INVISIBLE);
        shutterButton.setVisibility(View.VISIBLE);
        switchButton.setVisibility(hasSingleCamera() ? View.GONE : View.VISIBLE);
        return true;
    }

    /**
     * May run before the views exist, so it touches none.
     */
    protected void catchCameraError() {
        // A call after the fragment has left its activity is ignored.
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), R.string.fragment_camera_error, Toast.LENGTH_LONG).show();
        // Closes the hosting activity after the toast, so a camera error ends the camera screen.
        getActivity().finish();
    }

    /**
     * Freezes the screen on the picture and turns edit mode on.
     */
    protected void onPictureTaken(Bitmap bitmap) {
        isEditModeEnabled = true;
        frozenImage.setImageBitmap(bitmap);
        frozenImage.setVisibility(View.VISIBLE);
        // With both buttons hidden, the back key through handleBackPressed is the way out of edit
        // mode.
        shutterButton.setVisibility(View.GONE);
        switchButton.setVisibility(View.GONE);
    }

    /**
     * Draws the frozen picture and the report over it, as on screen, then writes and shares the
     * JPEG off the UI thread.
     */
    protected void savePicture() {
        // Without storage permission it asks and returns; onRequestPermissionsResult calls
        // savePicture again once granted, if edit mode is still on.
        if (!PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST_CODE);
            return;
        }
        // Sized to the preview frame at 4 bytes per pixel: 1080 by 1920 takes 1080 × 1920 × 4 =
        // 8,294,400 bytes, about 8 MB.
        final Bitmap picture = Bitmap.createBitmap(layoutPreview.getWidth(), layoutPreview.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        // Black shows wherever the frozen image does not cover the frame.
        canvas.drawColor(Color.BLACK);
        frozenImage.draw(canvas);
        // Drawn after the image, so the report lands on top as it does on screen.
        reportContainer.draw(canvas);

        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name));
        // Locale.US keeps the timestamp in ASCII digits whatever the device language, so the name
        // is IMG_ plus a plain date and time.
        final File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new Date()) + ".jpg");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The result of mkdirs is not needed: if the folder cannot be made, opening the
                // stream throws an IOException and the task returns false.
                dir.mkdirs();
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // Quality 90 of 100; compress itself returns false when it cannot write.
                    return picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.d(TAG, "unable to save the picture: " + e.getMessage());
                    return false;
                } finally {
                    // Recycled in finally, on success and failure alike; the bitmap is not used
                    // after this point.
                    picture.recycle();
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // The activity may be gone by the time the write finishes; then nothing is shown
                // or shared.
                if (getActivity() == null) {
                    return;
                }
                if (!saved) {
                    Toast.makeText(getActivity(), R.string.photo_save_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                sharePicture(file);
            }
        }.execute();
    }

    /**
     * Offers to share the picture through the app's file provider, which lets the chosen app
     * read it.
     */
    private void sharePicture(File file) {
        // The authority is the package name plus ".fileprovider" and must match the provider's
        // declared authority, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to this one URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.sharing)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are not this fragment's, and a grant that arrives after leaving edit
        // mode has no picture left to save.
        if (requestCode != STORAGE_PERMISSION_REQUEST_CODE || !isEditModeEnabled) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            savePicture();
        } else {
            Toast.makeText(getActivity(), R.string.photo_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    protected abstract boolean isFrontCamera();

    protected abstract boolean hasSingleCamera();

    protected abstract void switchCamera();

    protected abstract void takePicture();
}
