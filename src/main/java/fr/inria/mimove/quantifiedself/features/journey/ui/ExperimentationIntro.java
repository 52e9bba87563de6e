/*
 * Three-slide introduction to journeys built on the AppIntro library, with relabelled and
 * recoloured Skip and Done buttons. Skipping, finishing and getStarted all close the activity
 * through loadMainActivity.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;

import fr.inria.mimove.quantifiedself.R;

public class ExperimentationIntro extends AppIntro {

    Context context;

    @Override
    public void init(Bundle savedInstanceState) {
        context = this;
        // The skip and done button views come from AppIntro; only the text and colour of their
        // inner labels are changed here.
        TextView skipText = (TextView) skipButton.findViewById(R.id.skip);
        skipText.setText(getResources().getString(R.string.skip));
        skipText.setTextColor(ContextCompat.getColor(this, R.color.text));
        TextView doneText = (TextView) doneButton.findViewById(R.id.done);
        doneText.setText(getResources().getString(R.string.complete));
        doneText.setTextColor(ContextCompat.getColor(this, R.color.text));
        setSeparatorColor(ContextCompat.getColor(this, R.color.empty_graph_bar));
        setBarColor(ContextCompat.getColor(this, R.color.darkGray));
        // Slides appear in the order they are added.
        addSlide(new ExperimentIntroAboutFragment());
        addSlide(new ExperimentIntroSharingFragment());
        addSlide(new ExperimentIntroUseFragment());
    }

    @Override
    public void onSkipPressed() {
        loadMainActivity();
    }
    @Override
    public void onDonePressed() {
        loadMainActivity();
    }
    public void getStarted(View v) {
        loadMainActivity();
    }
    /**
     * Calls finish() without setResult, so the caller receives RESULT_CANCELED.
     */
    private void loadMainActivity() {
        finish();
    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onSlideChanged() {
    }
}
