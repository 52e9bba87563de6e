/*
 * Builds one slide from a noise measurement. create subtracts the current bias from the average
 * level, clamps the result at zero, formats the start time, and stores both in the fragment's
 * arguments along with the page number. onCreateView reads those arguments back to pick a noise
 * icon and label, and shows the rounded decibel value and the time. Everything the view needs
 * comes from the arguments bundle, so the framework can rebuild the fragment from it.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.Noise;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.NumberUtils;

import java.util.Calendar;
import java.util.Date;

public class HomeSlideFragment extends Fragment {

  public static final String ARG_PAGE = "page";
  public static final String ARG_NOISE_LEVEL = "measurementNoise";
  public static final String ARG_DATE = "measurementDate";

  NumberUtils numberUtils;

  ImageView _IMG_NoiseLevelIndicator;
  TextView _TV_NoiseLevel;
  TextView _TV_MeasurementDate;

  public static HomeSlideFragment create(Context context, int pageNumber, Measurement measurement) {

    // The bias is read once at creation; if it changes later, slides that already exist keep the
    // old correction.
    float currentBias = ApplicationUtils.getCurrentBias(context);

    HomeSlideFragment fragment = new HomeSlideFragment();
    Bundle args = new Bundle();

    args.putInt(ARG_PAGE, pageNumber);

    float correctedNoise = measurement.get_noiseAverage() - currentBias;
    // Clamped so the bias never gives a negative level: an average of 45.0 with a bias of 50.0
    // gives -5, stored as 0.
    if (correctedNoise < 0) {
      correctedNoise = 0;
    }
    args.putFloat(ARG_NOISE_LEVEL, correctedNoise);

    Calendar calendar = DateUtils.convertStringToCalendar(measurement.get_startTime());
    Date date = calendar.getTime();
    // The time is formatted here with the caller's context, so the view only reads back a ready
    // string.
    String dateString = DateUtils.getTimeString(context, date);
    args.putString(ARG_DATE, dateString);

    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The framework needs a no-argument constructor to re-create the fragment from its saved
   * arguments.
   */
  public HomeSlideFragment() {
    //Default empty constructor required
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_home_slide, container, false);

    TextView noiseDescription = (TextView) view.findViewById(R.id._TV_NoiseDescription);
    _IMG_NoiseLevelIndicator = (ImageView) view.findViewById(R.id._IMG_NoiseLevelIndicator);

    // The label is chosen from the corrected level, classified as an instant average.
    Constants.NOISE_TYPE currentNoiseType = Noise.getNoiseType(getArguments().getFloat(ARG_NOISE_LEVEL), Constants.AVERAGE_TYPE.INSTANT);
    if (currentNoiseType == Constants.NOISE_TYPE.EXTREME) {
      _IMG_NoiseLevelIndicator.setBackgroundResource(R.drawable.ic_noise_extreme);
      noiseDescription.setText(R.string.extreme);
    } else if (currentNoiseType == Constants.NOISE_TYPE.LOUD) {
      _IMG_NoiseLevelIndicator.setBackgroundResource(R.drawable.ic_noise_loud);
      noiseDescription.setText(R.string.loud);
    } else if (currentNoiseType == Constants.NOISE_TYPE.NORMAL) {
      _IMG_NoiseLevelIndicator.setBackgroundResource(R.drawable.ic_noise_normal);
      noiseDescription.setText(R.string.normal);
    } else if (currentNoiseType == Constants.NOISE_TYPE.QUIET) {
      _IMG_NoiseLevelIndicator.setBackgroundResource(R.drawable.ic_noise_quiet);
      noiseDescription.setText(R.string.quiet);
    } else {
      // Any type not matched above falls back to the quiet icon and label.
      _IMG_NoiseLevelIndicator.setBackgroundResource(R.drawable.ic_noise_quiet);
      noiseDescription.setText(R.string.quiet);
    }


    numberUtils = new NumberUtils();
    _TV_NoiseLevel = (TextView) view.findViewById(R.id._TV_NoiseLevel);
    // Rounds half up for display: 60.4 shows as 60 and 60.5 as 61.
    int noiseLevel = Math.round(getArguments().getFloat(ARG_NOISE_LEVEL));
    _TV_NoiseLevel.setText(noiseLevel + " " + getResources().getString(R.string.decibels));

    _TV_MeasurementDate = (TextView) view.findViewById(R.id._TV_MeasurementDate);
    String measurementDate = getArguments().getString(ARG_DATE);
    _TV_MeasurementDate.setText(measurementDate);

    return view;
  }

  public int getPageNumber() {
    // Returns the page number that create stored in the arguments.
    return getArguments().getInt(ARG_PAGE);
  }

}
