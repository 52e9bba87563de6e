/*
 * Builds the first-run setup tutorial on the AppIntro library. init styles the skip and done
 * buttons and the bar, then adds the slides in display order: welcome, about, wake-up time, bed
 * time and checkboxes. When PermissionUtils.isMarshmallow() holds, a permissions slide and a
 * finish slide follow, and the permission request is attached to the permissions slide. Skip, done
 * and getStarted all go through loadMainActivity, which closes the tutorial. A page listener keeps
 * currentSlide in step with the pager.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;

public class AppTutorial extends AppIntro {

    /**
     * Zero-based index of the slide last selected, updated by the page listener set up in init.
     */
    private int currentSlide;

    @Override
    public void init(Bundle savedInstanceState) {

        TextView skipTextView = (TextView) skipButton.findViewById(R.id.skip);
        skipTextView.setText(getResources().getString(R.string.skip));
        skipTextView.setTextColor(ContextCompat.getColor(AppTutorial.this, R.color.text));

        TextView doneTextView = (TextView) doneButton.findViewById(R.id.done);
        doneTextView.setText(getResources().getString(R.string.complete));
        doneTextView.setTextColor(ContextCompat.getColor(AppTutorial.this, R.color.text));

        setSeparatorColor(ContextCompat.getColor(AppTutorial.this, R.color.empty_graph_bar));
        setBarColor(ContextCompat.getColor(AppTutorial.this, R.color.darkGray));

        // The order of these addSlide calls is the order in which the slides appear.
        addSlide(new SetupGuideStepWelcomeFragment());
        addSlide(new SetupGuideAboutFragment());
        addSlide(new WakeUpTimeFragment());
        addSlide(new BedTimeFragment());
        addSlide(new SetupGuideStepCheckboxesFragment());

        // When this check fails, neither extra slide is added, so the tutorial has only the five
        // slides above.
        if (PermissionUtils.isMarshmallow()) {
            addSlide(Slide.newInstance(R.layout.permissions_setup));
            addSlide(Slide.newInstance(R.layout.finish_setup));
            // In AppIntro the second argument is the slide number at which the system dialog is
            // shown. With five slides before it, 6 is the permissions_setup slide added just
            // above.
            askForPermissions(new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.WRITE_GSERVICES,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_SETTINGS,}
                    , 6);
        }

        getPager().addOnPageChangeListener(new
                                                   ViewPager.OnPageChangeListener() {
                                                       // Only the selection is tracked; the two scroll
                                                       // callbacks are required by the interface and are
                                                       // left empty.
                                                       public void onPageSelected(int position) {
                                                           currentSlide = position;
                                                       }

                                                       public void onPageScrollStateChanged(int pos) {
                                                       }

                                                       public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
                                                       }
                                                   });
    }

    /**
     * On API 23 and above without the write-settings grant, this opens the system screen for this
     * package with request code 2 and leaves the tutorial open. In every other case the tutorial
     * just finishes.
     */
    private void askWriteSettingPermission() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2);

            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Only finishes this activity, so the user returns to the activity that started the tutorial.
     */
    private void loadMainActivity() {
        finish();
    }


    @Override
    public void onNextPressed() {}

    @Override
    public void onSlideChanged() {}

    @Override
    public void onSkipPressed() {
        loadMainActivity();
    }

    @Override
    public void onDonePressed() {
        loadMainActivity();
    }

    /**
     * Public, with a single View parameter, which is the form a layout onClick handler takes.
     */
    public void getStarted(View v) {
        loadMainActivity();
    }

}
