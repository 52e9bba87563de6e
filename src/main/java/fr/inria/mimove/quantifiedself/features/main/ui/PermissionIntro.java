package fr.inria.mimove.quantifiedself.features.main.ui;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.github.paolorotolo.appintro.AppIntro;

import fr.inria.mimove.quantifiedself.R;

/**
 * Shown once to users who update to a version with runtime permissions: the permission slide asks
 * for them, the last slide closes. Skip, Done and the getStarted button all just close this
 * activity.
 */
public class PermissionIntro extends AppIntro {

    @Override
    public void init(Bundle savedInstanceState) {
        setSkipText(getString(R.string.skip));
        setDoneText(getString(R.string.complete));
        setColorSkipButton(ContextCompat.getColor(this, R.color.text));
        setColorDoneText(ContextCompat.getColor(this, R.color.text));
        setSeparatorColor(ContextCompat.getColor(this, R.color.empty_graph_bar));
        setBarColor(ContextCompat.getColor(this, R.color.darkGray));

        // The order matters: the permission request below is tied to slide 1, the permissions
        // slide.
        addSlide(Slide.newInstance(R.layout.permissions_setup));
        addSlide(Slide.newInstance(R.layout.finish_setup));
        // Slide numbers count from 1: the request is made when leaving the permissions slide.
        askForPermissions(new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * Skip closes just like Done does. Permissions the user did not grant stay ungranted.
     */
    @Override
    public void onSkipPressed() {
        finish();
    }

    @Override
    public void onDonePressed() {
        finish();
    }

    /**
     * Public and taking a View so that a layout button can call it by name through onClick.
     */
    public void getStarted(View v) {
        finish();
    }
}
