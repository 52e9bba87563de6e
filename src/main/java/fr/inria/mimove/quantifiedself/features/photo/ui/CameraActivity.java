/*
 * Hosts the camera fragment declared in the camera layout and offers it the back key first. The
 * activity's default back handling runs only when the fragment's handleBackPressed returns false.
 */
package fr.inria.mimove.quantifiedself.features.photo.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import fr.inria.mimove.quantifiedself.R;

public class CameraActivity extends AppCompatActivity {

    private BaseCameraFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera);
        mFragment = (BaseCameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
    }

    @Override
    public void onBackPressed() {
        if (!mFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
