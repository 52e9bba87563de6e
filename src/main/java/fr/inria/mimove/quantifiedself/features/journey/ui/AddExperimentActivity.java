package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ExperimentUtils;
import fr.inria.mimove.quantifiedself.commons.utils.StringUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.models.ExperimentObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Form that creates a journey. The journey is stored with its hashtags and, when it is to be sent
 * to the server, its hashtags are registered and the journey is pushed. The result carries the
 * new journey as the "experiment_object" extra for the journeys list.
 */
public class AddExperimentActivity extends AppCompatActivity {

    private static final String Tag = "AddExperimentActivity";
    protected Toolbar toolbar;
    protected EditText nameText, descriptionText, hashtagsText, intervalText;
    protected CheckBox publicCheckbox, shareTagsCheckbox, sendToServerCheckbox, continuousCheckbox;
    protected Spinner durationSpinner;
    /**
     * The only durations the journey screens can show (ExperimentDetailsFragment looks the value
     * up in this array).
     */
    protected String[] durationValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.experiment_form);
        // Must come before readForm and save, which go through the helper.
        ExperimentHelper.getInstance().init(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_experiment_title);
        // mutate() gives this toolbar its own drawable state, so the tint does not reach other
        // uses of the same icon.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_IN);
        // Set back so the toolbar shows the tinted drawable.
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameText = (EditText) findViewById(R.id.experimentName);
        descriptionText = (EditText) findViewById(R.id.experimentDescription);
        hashtagsText = (EditText) findViewById(R.id.experimentHashtags);
        intervalText = (EditText) findViewById(R.id.experimentInterval);
        publicCheckbox = (CheckBox) findViewById(R.id.publicJourneyCheckbox);
        shareTagsCheckbox = (CheckBox) findViewById(R.id.shareTagsCheckbox);
        sendToServerCheckbox = (CheckBox) findViewById(R.id.sendToServerCheckbox);
        continuousCheckbox = (CheckBox) findViewById(R.id.continuousSensingValue);
        durationSpinner = (Spinner) findViewById(R.id.experimentDuration);

        // Parallel to the sampling_duration labels: same length and order, since the spinner
        // position indexes both.
        durationValues = getResources().getStringArray(R.array.sampling_duration_values);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.sampling_duration));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);
        setDuration(Constants.SENSING_DURATION_DEFAULT);

        // Like the journey details: the share-tags choice only applies to a private journey, and
        // the interval only to sampling that is not continuous.
        publicCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The box is only hidden; its checked state is still saved for a public journey.
                shareTagsCheckbox.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        continuousCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                intervalText.setEnabled(!isChecked);
            }
        });
        // The listener only fires on a change, so the starting state is applied here.
        intervalText.setEnabled(!continuousCheckbox.isChecked());

        ((Button) findViewById(R.id.saveExperiment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Selects the duration in the spinner, or the first one when it is not in the list.
     */
    protected void setDuration(long duration) {
        durationSpinner.setSelection(Math.max(0, ApplicationUtils.getIndexOf(String.valueOf(duration), durationValues)));
    }

    protected void save() {
        Experiment experiment = new Experiment();
        // With no previous name, every existing name is refused.
        if (!readForm(experiment, null)) {
            return;
        }
        // The short id is the first block of a random UUID, as for the default journey.
        experiment.setExperimentId(UUID.randomUUID().toString().split("-")[0]);
        experiment.setExperimentNickname("");
        // The journey is inserted before its hashtags, which refer to its id.
        ExperimentHelper.getInstance().insertExperiment(experiment);
        // Already free of duplicates and of leading #, thanks to readForm.
        List<String> hashtags = Arrays.asList(experiment.getHashtags());
        for (String hashtag : hashtags) {
            ExperimentHelper.getInstance().insertHashtagForExperiment(hashtag, experiment.getExperimentId());
        }
        // Runs in the background; the activity finishes without waiting, and network failures are
        // only logged.
        publish(experiment, hashtags);

        ExperimentObject experimentObject = new ExperimentObject();
        experimentObject.setTitle(experiment.getName());
        // An empty description leaves the row's description null.
        if (!experiment.getDescription().isEmpty()) {
            experimentObject.setDescription(experiment.getDescription());
        }
        experimentObject.setExperimentId(experiment.getExperimentId());
        experimentObject.setMeasurementsNb(0);
        Intent data = new Intent();
        data.putExtra("experiment_object", experimentObject);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Copies the form into the journey. When a field is wrong, it is marked, the journey is left
     * untouched and false is returned. The name must be new, unless it is the journey's own
     * previousName.
     */
    protected boolean readForm(Experiment experiment, String previousName) {
        // Trimmed, so " Walk " and "Walk" are the same name.
        String name = nameText.getText().toString().trim();
        if (name.isEmpty()) {
            nameText.setError(getString(R.string.experiment_form_name_missing));
            return false;
        }
        // previousName lets an edited journey keep its own name.
        if (!name.equals(previousName) && ExperimentHelper.getInstance().experimentExists(name)) {
            nameText.setError(getString(R.string.experiment_form_name_exists));
            return false;
        }
        // Tags are separated by spaces or commas; a leading # is dropped.
        List<String> hashtags = new ArrayList<>();
        String tagsText = hashtagsText.getText().toString().trim();
        if (!tagsText.isEmpty()) {
            // "#walk, run  #city" gives walk, run and city.
            for (String tag : tagsText.split("[\\s,]+")) {
                tag = tag.startsWith("#") ? tag.substring(1) : tag;
                if (!new StringUtils().isHashtag(tag)) {
                    hashtagsText.setError(getString(R.string.experiment_form_hashtag_invalid));
                    return false;
                }
                // A repeated tag is kept once, at its first position.
                if (!hashtags.contains(tag)) {
                    hashtags.add(tag);
                }
            }
        }
        long interval;
        try {
            // Seconds to milliseconds: "30" gives 30000; empty or non-numeric text gives 0.
            interval = Long.parseLong(intervalText.getText().toString().trim()) * 1000L;
        } catch (NumberFormatException e) {
            interval = 0;
        }
        // A continuous journey may keep an interval of 0, and that is what gets stored.
        if (interval <= 0 && !continuousCheckbox.isChecked()) {
            intervalText.setError(getString(R.string.experiment_form_interval_invalid));
            return false;
        }
        // Nothing is written to the journey until every check has passed.
        experiment.setName(name);
        experiment.setDescription(descriptionText.getText().toString().trim());
        experiment.setHashtags(hashtags.toArray(new String[0]));
        // Access type 0 is a public journey.
        experiment.setAccessType(publicCheckbox.isChecked() ? 0 : 1);
        experiment.setShareTags(shareTagsCheckbox.isChecked());
        experiment.setSendToServer(sendToServerCheckbox.isChecked());
        experiment.setContinuousSampling(continuousCheckbox.isChecked());
        // The selected position indexes durationValues, the parallel array of values.
        experiment.setSamplingDuration(Long.parseLong(durationValues[durationSpinner.getSelectedItemPosition()]));
        experiment.setSamplingInterval(interval);
        return true;
    }

    /**
     * When the journey is to be sent, registers the given hashtags and pushes the journey, off
     * the UI thread since both use the network.
     */
    protected void publish(final Experiment experiment, final List<String> hashtags) {
        // Nothing goes over the network for a journey kept on the device.
        if (!experiment.isSendToServer()) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A hashtag that fails to register does not stop the others or the journey.
                for (String hashtag : hashtags) {
                    try {
                        new ExperimentUtils().createNewExperimentHashtag(hashtag);
                    } catch (IOException e) {
                        Log.d(Tag, "unable to register hashtag " + hashtag + ": " + e.getMessage());
                    }
                }
                // Sent after the hashtag registrations have been attempted.
                SendDataHelper.getInstance().sendExperimentToServer(experiment);
                return null;
            }
        }.execute();
    }
}
