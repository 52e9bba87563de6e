/*
 * Edit screen for an existing journey. It loads the journey named by the "experimentId" extra and,
 * on a fresh start, fills the inherited form with it. On save it writes the form back into the
 * same object and updates it through ExperimentHelper. It then records and publishes only the
 * hashtags the journey did not have before, and closes with RESULT_OK.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The journey form, filled with the journey given by the "experimentId" extra. Saving updates
 * that journey, whose id never changes, and returns RESULT_OK.
 */
public class EditExperimentActivity extends AddExperimentActivity {

    private Experiment experiment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(R.string.edit_experiment_title);
        // Loaded on every creation, recreations included, because save() reads and updates this
        // object even when the views were restored.
        experiment = ExperimentHelper.getInstance().getExperimentById(getIntent().getStringExtra("experimentId"));
        if (savedInstanceState != null) {
            // The views keep what the user typed.
            return;
        }
        nameText.setText(experiment.getName());
        descriptionText.setText(experiment.getDescription());
        if (experiment.getHashtags() != null) {
            hashtagsText.setText(TextUtils.join(" ", experiment.getHashtags()));
        }
        publicCheckbox.setChecked(experiment.getAccessType() == 0);
        shareTagsCheckbox.setChecked(experiment.isShareTags());
        sendToServerCheckbox.setChecked(experiment.isSendToServer());
        continuousCheckbox.setChecked(experiment.isContinuousSampling());
        setDuration(experiment.getSamplingDuration());
        // The stored interval is divided by 1000 with integer division, so 30500 shows as 30.
        intervalText.setText(String.valueOf(experiment.getSamplingInterval() / 1000));
    }

    @Override
    protected void save() {
        // Snapshot taken before readForm, because the comparison below reads the hashtags of this
        // same object after the form has been written into it.
        List<String> oldHashtags = experiment.getHashtags() == null ? new ArrayList<String>()
                : Arrays.asList(experiment.getHashtags());
        if (!readForm(experiment, experiment.getName())) {
            return;
        }
        ExperimentHelper.getInstance().updateExperiment(experiment);
        List<String> newHashtags = new ArrayList<>();
        // Example: old tags [a, b] and form tags [b, c]; only c is inserted for this journey and
        // passed to publish.
        for (String hashtag : experiment.getHashtags()) {
            if (!oldHashtags.contains(hashtag)) {
                newHashtags.add(hashtag);
                ExperimentHelper.getInstance().insertHashtagForExperiment(hashtag, experiment.getExperimentId());
            }
        }
        publish(experiment, newHashtags);
        setResult(Activity.RESULT_OK);
        finish();
    }
}
