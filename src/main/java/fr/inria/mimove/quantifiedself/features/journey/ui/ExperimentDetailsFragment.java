/*
 * Details screen for the experiment held in the static ExperimentView.experiment. onCreateView
 * inflates the layout and fills in the name, description, id, access checkboxes, send-to-server
 * flag, sampling duration and interval, continuous-sampling flag and hashtags. onResume applies
 * the checkbox states again so they match the experiment after returning to the screen. Before
 * reading anything, onCreateView stores the hosting activity in static fields and initialises the
 * ExperimentHelper singleton.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.StringUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

/**
 * 
 * Fragment to show the experiment details
 * 
 */
public class ExperimentDetailsFragment extends Fragment {


	private static final String ARG_POSITION = "position";

    /**
     * Static and set on each onCreateView, so it refers to the host of the most recently created
     * fragment.
     */
    private static Context context;

    public static Activity activity;


    private CheckBox experimentContinuousSampling;
	private CheckBox publicJourneyCheckbox;
	private LinearLayout shareTagsLayout;
	private CheckBox shareTagsCheckbox;


	private static final String Tag = "ExperimentDetailsFragment";

	private ApplicationUtils applicationUtils = null;
	private CheckBox sendToServerCheckbox;


	public ExperimentDetailsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Tag,"recreate");
		// Context and the public static activity are refreshed here, before ExperimentHelper.init
		// and the resource lookups below use them.
		context = getActivity();
		activity = getActivity();
		applicationUtils = new ApplicationUtils();

		ExperimentHelper.getInstance().init(context);

		View view = inflater.inflate(R.layout.experiment_details, container, false);

		TextView nameValue = (TextView) view.findViewById(R.id.nameValue);
		publicJourneyCheckbox = (CheckBox) view.findViewById(R.id.publicJourneyCheckbox);
        sendToServerCheckbox = (CheckBox) view.findViewById(R.id.sendToServerCheckbox);
         shareTagsLayout = (LinearLayout) view.findViewById(R.id.shareTagsLayout);
		shareTagsCheckbox = (CheckBox) view.findViewById(R.id.shareTagsCheckbox);

		nameValue.setText(ExperimentView.experiment.getName());
		TextView descValue = (TextView) view.findViewById(R.id.descValue);

		// A null or empty description shows the placeholder "---".
		if(ExperimentView.experiment.getDescription() != null && !ExperimentView.experiment.getDescription().isEmpty()){
			descValue.setText(ExperimentView.experiment.getDescription());
		}else{
			descValue.setText("---");
		}


		TextView journeyID = (TextView) view.findViewById(R.id.journeyIDValue);
		journeyID.setText(ExperimentView.experiment.getExperimentId());

		// Access type 0 ticks the public box and hides the share-tags row; any other value unticks
		// it and shows the row with the stored share-tags flag.
		if(ExperimentView.experiment.getAccessType() == 0) {
			publicJourneyCheckbox.setChecked(true);
			shareTagsLayout.setVisibility(View.GONE);

		} else{
			publicJourneyCheckbox.setChecked(false);
            Log.d(Tag, "checked=" + ExperimentView.experiment.isShareTags());
            shareTagsCheckbox.setChecked(ExperimentView.experiment.isShareTags());
            shareTagsLayout.setVisibility(View.VISIBLE);

		}

		sendToServerCheckbox.setChecked(ExperimentView.experiment.isSendToServer());

		String[] samplingDuration = context.getResources().getStringArray(
				R.array.sampling_duration_values);
		// Finds the stored duration in the values array and shows the label at the same index of
		// the entries array, so the two arrays must be parallel: a value at index 2 shows the
		// label at index 2.
		int valueIndex = applicationUtils.getIndexOf(
				String.valueOf(ExperimentView.experiment.getSamplingDuration()), samplingDuration);
		String[] samplingDurationEntries = context.getResources().getStringArray(R.array.sampling_duration);
		TextView samplDurVal = (TextView) view.findViewById(R.id.samplingDurationValue);
		samplDurVal.setText(samplingDurationEntries[valueIndex]);


        experimentContinuousSampling = (CheckBox) view.findViewById(R.id.continuousSensingValue);
		experimentContinuousSampling.setChecked(ExperimentView.experiment.isContinuousSampling());

		TextView samplingInterval = (TextView) view.findViewById(R.id.samplingIntervalValue);
		// The interval is divided by 1000 and shown with an " s" suffix, so it is treated as
		// milliseconds.
		samplingInterval.setText(" " + ExperimentView.experiment.getSamplingInterval() / 1000 + " s");


		TableRow hashtagsRow = (TableRow) view.findViewById(R.id.hashtagsRow);
		hashtagsRow.setVisibility(View.VISIBLE);

		TextView hashtagsValue = (TextView) view.findViewById(R.id.hashtagsValues);

		// A null or empty hashtag array shows "---"; otherwise StringUtils joins the tags into one
		// display string.
		if (ExperimentView.experiment.getHashtags() == null || ExperimentView.experiment.getHashtags().length == 0) {
			hashtagsValue.setText("---");
		} else {
			String[] hashtags = ExperimentView.experiment.getHashtags();
            String hashtagTexts = new StringUtils().getHashtagListValues(context,hashtags);
			hashtagsValue.setText(hashtagTexts);
		}



		return view;
	}


	@Override
	public void onResume() {
		super.onResume();

		// Only the checkbox states are synced here; shareTagsLayout keeps the visibility set in
		// onCreateView.
		if(ExperimentView.experiment.getAccessType() == 0) {
			publicJourneyCheckbox.setChecked(true);
		} else{
			shareTagsCheckbox.setChecked(ExperimentView.experiment.isShareTags());
			publicJourneyCheckbox.setChecked(false);
		}

		experimentContinuousSampling.setChecked(ExperimentView.experiment.isContinuousSampling());
        sendToServerCheckbox.setChecked(ExperimentView.experiment.isSendToServer());

	}

}
