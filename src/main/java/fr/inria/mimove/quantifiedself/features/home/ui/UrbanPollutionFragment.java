/*
 * Drives a screen with two widgets, one for air quality and one for noise, each showing a value, a
 * color band, a description and, if the setting asks for it, an icon. When the view is created it
 * restores today's cached readings from the default shared preferences. On each resume it starts a
 * location lookup whose air result goes to the parent HomeFragment, and it reloads the latest
 * noise measurement. The two refresh buttons start on-demand flows that check runtime permissions,
 * run work on AsyncTask threads and report back through callbacks: NoiseMonitoringHelper calls
 * onChange, onRecordingError and askExtreme, and NoiseSourcePanel calls the close and save hooks.
 * The _activityVisible flag and the settings preferences are the state these flows share.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.app.settings.ui.Settings;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.Noise;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.NoiseMonitoringHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.elements.ui.PercentView;
import fr.inria.mimove.quantifiedself.features.home.animations.AnimatingRefreshButtonManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the NoiseMonitoringHelper callback, so sensing results arrive here. It is also the
 * listener of the NoiseSourcePanel child fragment that it adds for extreme readings.
 */
public class UrbanPollutionFragment extends Fragment implements NoiseMonitoringHelper.NoiseMonitoringCallback, NoiseSourcePanel.OnFragmentInteractionListener {

    private static final String Tag = "UrbanPollutionFragment";

    /**
     * Preference keys for the last air reading: the time in DB format, the day in param format
     * used to check freshness, and the value. Being public, they can be referenced from outside
     * this class.
     */
    public static final String AQI_REFRESH_TIME = "AQI_REFRESH_TIME";
    public static final String AQI_REFRESH_DAY = "AQI_REFRESH_DAY";
    public static final String AQI_REFRESH_VALUE = "AQI_REFRESH_VALUE";
    public static final String AQI_REFRESH_O3_VALUE = "AQI_REFRESH_O3_VALUE";
    public static final String AQI_REFRESH_NO2_VALUE = "AQI_REFRESH_NO2_VALUE";
    public static final String AQI_REFRESH_PM25_VALUE = "AQI_REFRESH_PM25_VALUE";
    /**
     * Preference keys for the last noise reading. The type key holds a NOISE_TYPE constant name,
     * so setInitValues can restore it with valueOf.
     */
    private static String NOISE_REFRESH_TIME = "NOISE_REFRESH_TIME";
    private static String NOISE_REFRESH_DAY = "NOISE_REFRESH_DAY";
    private static String NOISE_REFRESH_TYPE = "NOISE_REFRESH_TYPE";
    private static String NOISE_REFRESH_VALUE = "NOISE_REFRESH_VALUE";
    /**
     * These codes tell onRequestPermissionsResult which flow to resume. Code 1 follows the
     * microphone prompt, code 2 a location prompt raised by noise sensing, and code 3 a location
     * prompt raised by the air refresh button.
     */
    private static final int REQUEST_AUDIO = 1;
    private static final int REQUEST_LOCATION_1 = 2;
    private static final int REQUEST_LOCATION_2 = 3;
    /**
     * Set to true in onCreateView and onResume, and to false in onPause and onStop. While it is
     * false, showNoiseSourceDialog and onChange leave the UI alone.
     */
    private boolean _activityVisible = false;
    public Activity activity;
    public Context context;
    /**
     * Parent that receives air-quality results. It must be set through setHomeFragment before
     * onResume, because updateAirInfo dereferences it in onPostExecute.
     */
    private HomeFragment home;
    /**
     * Dimming overlay, shown while the noise source panel is open and hidden whenever the panel is
     * removed.
     */
    private ImageView _IMG_BackShadow;

    private View rootView;
    private CircleImageView noiseImageView;
    private CircleImageView airImageView;
    private RelativeLayout airLayoutWidget;
    private RelativeLayout noiseLayoutWidget;
    private LinearLayout airPollutionValueLayout;
    private LinearLayout noisePollutionValueLayout;
    private ImageView airPollutionIcon;
    private ImageView noisePollutionIcon;

    private TextView airTimeTextView;
    private TextView airLevelTextView;
    private TextView airLevelTextViewSub;
    private TextView airDescriptionTextView;
    private TextView noiseTimeTextView;
    private TextView noiseLevelTextView;
    private TextView soundLevelTextViewSub;
    private TextView noiseDescriptionTextView;

    /**
     * The current sensing helper. sense replaces it, and onPause, onResume and onDetach act on
     * whichever instance is current, skipping the call while none exists.
     */
    private NoiseMonitoringHelper noiseHelper;
    /**
     * Progress ring for a running measurement. onChange or onRecordingError stops it; it does not
     * stop itself when its countdown finishes.
     */
    private NoiseSensingCountDownTimer countDownTimer;


    private FloatingActionButton _BT_RefreshNow;
    private FloatingActionButton _BT_SenseNow;
    /**
     * Default shared preferences, holding the cached readings, the icon display option and the
     * version data.
     */
    private SharedPreferences settings;
    /**
     * Location source shared by both air flows. Each flow starts it before reading a location and
     * stops it afterwards on its worker thread.
     */
    private LocationManagerHelper locMgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(Tag, "onCreate");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.urban_pollution_fragment2, container, false);


        Log.d(Tag, "onCreateView");

        // Every later step uses context and activity, and settings, the update dialog and the
        // widgets depend on them, so they are captured first.
        this.context = getContext();
        this.activity  = getActivity();


        settings = PreferenceManager.getDefaultSharedPreferences(context);


        this._activityVisible = true;

        // Runs before the widgets are bound, since it needs only settings and activity.
        showUpdateDialog();

        uiElementsInit();

        // Built after rootView is inflated, because its constructor looks up the countdown views
        // there.
        countDownTimer = new NoiseSensingCountDownTimer(Constants.SENSING_DURATION_DEFAULT, 48,100);

        // Assigned here because onResume calls updateAirInfo, which starts this helper.
        locMgr = LocationManagerHelper.getInstance(context);


      // Must come after uiElementsInit, because displayAQI and displayNoise write into the views
      // bound there.
      setInitValues();



        return rootView;
    }

    @Override
    public void onDetach() {

        Log.d(Tag, "onDetach");
        super.onDetach();

        // Stops any running measurement when the fragment leaves its activity; onPause only pauses
        // it.
        if (noiseHelper!=null)
            noiseHelper.stop();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can be called before the view exists, hence the guard. Once the view exists, the
        // root view is clickable only while the fragment is visible to the user.
        super.setUserVisibleHint(isVisibleToUser);

        // Only once the view exists
        if (this.getView() == null) {
            return;
        }

        // If we are becoming invisible, then...
        if (!isVisibleToUser) {
            Log.d(Tag, "clickable false");
            rootView.setClickable(false);
        } else
        {
            Log.d(Tag, "clickable true");
            rootView.setClickable(true);
        }
    }

    @Override
    public void onPause() {
        Log.d(Tag, "onPause");
        // Pauses sensing and marks the fragment hidden, so later callbacks skip the UI until
        // onResume.
        if (noiseHelper!=null)
            noiseHelper.pause();
        _activityVisible = false;
        super.onPause();

    }

    @Override
    public void onStop() {
        Log.d(Tag, "onStop");
        _activityVisible = false;
        super.onStop();


    }

    @Override
    public void onDestroy() {
        Log.d(Tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d(Tag, "onDestroyView");
        super.onDestroyView();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "onResume");
        AnalyticsUtils.sendScreenStatistic(context,"General Pollution Fragment");


        // Resumes a helper that onPause paused. Both widgets then refresh on every resume, not
        // only the first.
        if (noiseHelper!=null)
            noiseHelper.resume();


        this._activityVisible = true;


        // updateAirInfo needs home to be set already. updateNoiseInfo reuses the in-memory
        // measurements when the list is not empty.
        updateAirInfo();
        updateNoiseInfo();


    }

    @Override
    public void onRecordingError() {
        Log.d(Tag,"onRecordingError (home)");
        // Posts through the activity so the timer and button are touched on the main thread,
        // whatever thread reports the error. The mic icon and the enabled state come back at once,
        // without the delayed reset that a successful measurement gets.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownTimer.stopTimer();
                _BT_SenseNow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mic));
                _BT_SenseNow.setEnabled(true);
                Toast.makeText(context, R.string.sensing_failed_bg, Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    public void onChange(MeasurementManager.ChangeType event, final Measurement measurement, final boolean reMeasure) {
        Log.d(Tag,"onChange (home)");
        // Only re-measure events update the widget, and only while the fragment is visible. The
        // done icon and pink tint stay until resetNoiseRefreshButton restores the button after
        // Constants.SPLASH_TIME.
        if (reMeasure && _activityVisible) {
            countDownTimer.stopTimer();
            _BT_SenseNow.setImageDrawable(getResources().getDrawable(R.drawable.ic_done));
            _BT_SenseNow.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.pink)));

            updateNoiseValueView();
            resetNoiseRefreshButton();
        }
    }

    @Override
    public void onNoiseSourceFragmentClose() {
        Log.d(Tag,"Noise source fragment close");
        // The panel is removed only if it is found and currently shown. The overlay is then hidden
        // on the UI thread.
        Fragment noiseSourcePanel = getChildFragmentManager().findFragmentByTag("NOISE_SOURCE_FRAGMENT");
        if (noiseSourcePanel != null && noiseSourcePanel.isVisible()) {
            getChildFragmentManager().beginTransaction().remove(noiseSourcePanel).commit();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _IMG_BackShadow.setVisibility(View.GONE);
                }
            });


        }
    }

    @Override
    public void onNoiseSourceFragmentSave(String uri) {
        Log.d(Tag,"Noise source fragment save");

        // Closes the panel the same way onNoiseSourceFragmentClose does, so saving and closing end
        // with the same UI state.
        Fragment noiseSourcePanel = getChildFragmentManager().findFragmentByTag("NOISE_SOURCE_FRAGMENT");
        if (noiseSourcePanel != null && noiseSourcePanel.isVisible()) {
            getChildFragmentManager().beginTransaction().remove(noiseSourcePanel).commit();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _IMG_BackShadow.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Sends each permission result to the flow that asked for it.
        switch (requestCode) {
            case REQUEST_AUDIO:
                // The audio flow continues only if both the result array and a fresh permission
                // check confirm the grant. It then either senses or asks for location with code 2;
                // a denial ends the flow with no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                        if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            performNoiseSensing();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_1);
                        }
                    }
                }
                break;
            // Sensing starts whether or not location was granted, so denying the location prompt
            // still measures noise.
            case REQUEST_LOCATION_1:
                performNoiseSensing();
                break;
            // The refresh runs whether or not location was granted. With no usable location it
            // ends by showing the no-location icon.
            case REQUEST_LOCATION_2:
                performAirRefresh();
                break;
        }
    }

    @Override
    public void askExtreme() {
        // Called by the sensing helper. It opens the noise source panel, or closes the panel if it
        // is already shown.
        showNoiseSourceDialog();
    }


    /**
     * Stores the parent that air results are forwarded to; call this before the fragment resumes.
     */
    public void setHomeFragment(HomeFragment home) {
        this.home = home;

    }

    private void uiElementsInit() {

        // Both widgets use the same inner view ids, so each id is looked up inside its own widget
        // root to get the air copy and the noise copy separately. The description and time views
        // have distinct ids and come from rootView.
        airLayoutWidget = (RelativeLayout) rootView.findViewById(R.id.airCircularView);
        noiseLayoutWidget = (RelativeLayout) rootView.findViewById(R.id.noiseCircularView);

        // Noise Pollution Values
        this.noisePollutionValueLayout = (LinearLayout) noiseLayoutWidget.findViewById(R.id.pollutionValueLayout);

        // Air Pollution Values
        this.airPollutionValueLayout = (LinearLayout) airLayoutWidget.findViewById(R.id.pollutionValueLayout);

        // Pollution Icons
        this.noisePollutionIcon = (ImageView) noiseLayoutWidget.findViewById(R.id.pollutionIcon);
        this.airPollutionIcon = (ImageView) airLayoutWidget.findViewById(R.id.pollutionIcon);

        // Pollution Views
        this.noiseImageView = (CircleImageView) noiseLayoutWidget.findViewById(R.id.pollutionImageView);
        this.airImageView = (CircleImageView) airLayoutWidget.findViewById(R.id.pollutionImageView);
        this.airLevelTextViewSub = (TextView) airLayoutWidget.findViewById(R.id.pollutionLevelTextViewSub);
        this.soundLevelTextViewSub = (TextView) noiseLayoutWidget.findViewById(R.id.pollutionLevelTextViewSub);

        // Fixed unit labels. When icons are on, displayAQI and displayNoise read these texts back
        // to build the one-line description.
        this.airLevelTextViewSub.setText(context.getResources().getString(R.string.iqa));
        this.soundLevelTextViewSub.setText(context.getResources().getString(R.string.decibels));

        this.airLevelTextView = (TextView) airLayoutWidget.findViewById(R.id.pollutionLevelTextView);
        this.noiseLevelTextView = (TextView) noiseLayoutWidget.findViewById(R.id.pollutionLevelTextView);

        this.airDescriptionTextView = (TextView) rootView.findViewById(R.id.airDescriptionTextView);
        this.airTimeTextView = (TextView) rootView.findViewById(R.id.airTimeTextView);
        this.noiseDescriptionTextView = (TextView) rootView.findViewById(R.id.soundDescriptionTextView);
        this.noiseTimeTextView = (TextView) rootView.findViewById(R.id.soundTimeTextView);

        this._IMG_BackShadow = (ImageView) rootView.findViewById(R.id._IMG_BackShadow);


        PercentView pv_placeholder = (PercentView) rootView.findViewById(R.id.pv_placeholder);
        // The ring starts empty; NoiseSensingCountDownTimer later drives the same view.
        pv_placeholder.setPercentage(0);

        this._BT_RefreshNow = (FloatingActionButton) rootView.findViewById(R.id._BT_RefreshNow);
        this._BT_RefreshNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtils.sendEventStatistic(context, "Clicks", "Refreh AQI", null);

                // With location permission the refresh starts at once. Otherwise the permission is
                // requested with code 3, and onRequestPermissionsResult starts the refresh
                // afterwards.
                if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    performAirRefresh();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_2);
                }
            }
        });

        this._BT_SenseNow = (FloatingActionButton) rootView.findViewById(R.id._BT_SenseNow);
        this._BT_SenseNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsUtils.sendEventStatistic(context, "Clicks", "Refresh noise", null);
                // performNoiseRefresh does its own permission and audio-state checks.
                performNoiseRefresh();

            }
        });

    }

    private void setInitValues() {

        // Cached values are shown only if they were stored today: the stored day string must equal
        // today formatted by dayToParamFormat, and -1 marks a missing value. A reading cached on
        // an earlier day leaves the widget at its layout defaults until a refresh arrives.
        String last_AQI_time = settings.getString(AQI_REFRESH_TIME, null);
        String last_AQI_day = settings.getString(AQI_REFRESH_DAY, null);
        Float last_AQI = settings.getFloat(AQI_REFRESH_VALUE, -1);

        if (last_AQI!=-1 && last_AQI_time!=null && last_AQI_day!=null && last_AQI_day.equals(DateUtils.dayToParamFormat(Calendar.getInstance().getTime()))) {

            Date aqiDate = DateUtils.parseDateInDBFormat(last_AQI_time);
            displayAQI(last_AQI, DateUtils.getTimeString(context, aqiDate));
        }


        // NOISE
        String last_noise_time = settings.getString(NOISE_REFRESH_TIME, null);
        String last_noise_day = settings.getString(NOISE_REFRESH_DAY, null);
        int last_noise = settings.getInt(NOISE_REFRESH_VALUE, -1);
        // A missing type falls back to QUIET. A stored name that is not a NOISE_TYPE constant
        // makes valueOf throw IllegalArgumentException.
        Constants.NOISE_TYPE noisetype= Constants.NOISE_TYPE.valueOf(settings.getString(NOISE_REFRESH_TYPE, Constants.NOISE_TYPE.QUIET.name()));

        if (last_noise!=-1 && last_noise_time!=null && last_noise_day!=null && last_noise_day.equals(DateUtils.dayToParamFormat(Calendar.getInstance().getTime()))) {
            Date noiseDate = DateUtils.parseDateInDBFormat(last_noise_time);
            displayNoise(last_noise, noisetype, DateUtils.getTimeString(context, noiseDate));
        }

    }

    /**
     * Paints the noise widget for one classified reading. Each NOISE_TYPE picks a color band, from
     * threshold 1 for QUIET to 5 for EXTREME, along with a description and an icon; any other
     * value gets the QUIET look. Only EXTREME uses the text color for the number and unit instead
     * of darkGray.
     */
    private void displayNoise(int last_noise, Constants.NOISE_TYPE noisetype, String time) {

        String noise = String.valueOf(last_noise);
        this.noiseLevelTextView.setText(noise);

        // An option of 1 picks the _m icon set and any other value the _s set; an option of 0 also
        // hides the icon and shows the numeric layout. With option 2, for example, an _s icon is
        // shown together with the combined description.
        int selectedicon =  Settings.dislayIconOption(settings);

        this.noiseTimeTextView.setText(getResources().getString(R.string.last_update) + " " + time);

        if (noisetype ==  Constants.NOISE_TYPE.EXTREME) {

            this.soundLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.text));
            this.noiseLevelTextView.setTextColor(activity.getResources().getColor(R.color.text));
            this.noiseImageView.setColorFilter(ColorUtils.getThreshold5Color());
            this.noiseDescriptionTextView.setText(getResources().getString(R.string.extreme));

            if (selectedicon==1)
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.hazardous_m));
            else
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.hazardous_s));


        } else if (noisetype ==  Constants.NOISE_TYPE.VERY_LOUD) {

            this.soundLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.noiseLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));

            this.noiseImageView.setColorFilter(ColorUtils.getThreshold4Color());

            this.noiseDescriptionTextView.setText(getResources().getString(R.string.very_loud));
            if (selectedicon==1)
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.worrisome_m));
            else
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.harmful_s));

        } else if (noisetype ==  Constants.NOISE_TYPE.LOUD) {

            this.soundLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.noiseLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));

            this.noiseImageView.setColorFilter(ColorUtils.getThreshold3Color());
            this.noiseDescriptionTextView.setText(getResources().getString(R.string.loud));
            if (selectedicon==1)
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.unhealthy_m));
            else
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.unhealthy_s));

        } else if (noisetype ==  Constants.NOISE_TYPE.NORMAL) {
            this.soundLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.noiseLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));

            this.noiseImageView.setColorFilter(ColorUtils.getThreshold2Color());
            this.noiseDescriptionTextView.setText(getResources().getString(R.string.normal));
            if (selectedicon==1)
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.acceptable_m));
            else
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.safe_s));

        } else if (noisetype ==  Constants.NOISE_TYPE.QUIET) {
            this.soundLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.noiseLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.noiseImageView.setColorFilter(ColorUtils.getThreshold1Color());
            this.noiseDescriptionTextView.setText(getResources().getString(R.string.quiet));
            if (selectedicon==1)
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.healthy_m));
            else
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.safe_s));
        } else {
            this.soundLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.noiseLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.noiseImageView.setColorFilter(ColorUtils.getThreshold1Color());
            this.noiseDescriptionTextView.setText(getResources().getString(R.string.quiet));
            if (selectedicon==1)
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.healthy_m));
            else
                this.noisePollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.safe_s));
        }

        if (selectedicon==0) {
            this.noisePollutionIcon.setVisibility(View.GONE);
            this.noisePollutionValueLayout.setVisibility(View.VISIBLE);
        } else {
            // While the icon is shown the numeric layout is hidden, so the value and unit move
            // into the description. A reading of 59 becomes 59, the decibels label, a bar, then
            // the type's description.
            String description = this.noiseDescriptionTextView.getText().toString();
            String level = this.soundLevelTextViewSub.getText().toString();
            this.noiseDescriptionTextView.setText(noise + " " +  level + " | " + description);
            this.noisePollutionIcon.setVisibility(View.VISIBLE);
            this.noisePollutionValueLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Paints the air widget. The raw value picks one of five bands by the ascending
     * AQI_THRESHOLD_*_INSTANT constants, with each lower bound inclusive and each upper bound
     * exclusive; values at or above threshold 4 fall into the top band, which uses the text color.
     * Because the displayed number is rounded separately, a value just below a threshold can show
     * the rounded threshold while keeping the lower band's color.
     */
    private void displayAQI(float last_aqi, String time) {
        int selectedicon =  Settings.dislayIconOption(settings);

        this.airTimeTextView.setText(activity.getResources().getString(R.string.last_update) + " " + time);
        // Rounds half up for display, so 42.5 shows as 43 and 42.4 as 42.
        String level =  (String.valueOf(Math.round(last_aqi)));
        this.airLevelTextView.setText(level);

        if (last_aqi < Constants.AQI_THRESHOLD_1_INSTANT) {

            this.airLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.airLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.airImageView.setColorFilter(ColorUtils.getThreshold1Color());
            this.airDescriptionTextView.setText(activity.getResources().getString(R.string.very_low_pollution));
            if (selectedicon==1)
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.healthy_f));
            else
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.safe_s));
        } else if (last_aqi >= Constants.AQI_THRESHOLD_1_INSTANT &&
                last_aqi < Constants.AQI_THRESHOLD_2_INSTANT) {
            this.airLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.airLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));

            this.airImageView.setColorFilter(ColorUtils.getThreshold2Color());
            this.airDescriptionTextView.setText(activity.getResources().getString(R.string.low_pollution));
            if (selectedicon==1)
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.acceptable_f));
            else
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.safe_s));
        } else if (last_aqi >= Constants.AQI_THRESHOLD_2_INSTANT &&
                last_aqi < Constants.AQI_THRESHOLD_3_INSTANT) {
            this.airLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.airLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));

            this.airImageView.setColorFilter(ColorUtils.getThreshold3Color());
            this.airDescriptionTextView.setText(activity.getResources().getString(R.string.moderate_pollution));
            if (selectedicon==1)
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.unhealthy_f));
            else
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.unhealthy_s));
        } else if (last_aqi >= Constants.AQI_THRESHOLD_3_INSTANT &&
                last_aqi < Constants.AQI_THRESHOLD_4_INSTANT) {
            this.airLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.darkGray));
            this.airLevelTextView.setTextColor(activity.getResources().getColor(R.color.darkGray));

            this.airImageView.setColorFilter(ColorUtils.getThreshold4Color());
            this.airDescriptionTextView.setText(activity.getResources().getString(R.string.high_pollution));
            if (selectedicon==1)
              this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.worrisome_f));
            else
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.harmful_s));
        } else {
            this.airLevelTextViewSub.setTextColor(activity.getResources().getColor(R.color.text));
            this.airLevelTextView.setTextColor(activity.getResources().getColor(R.color.text));

            this.airImageView.setColorFilter(ColorUtils.getThreshold5Color());
            this.airDescriptionTextView.setText(activity.getResources().getString(R.string.very_high_pollution));
            if (selectedicon==1)
            this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.hazardous_f));
            else
                this.airPollutionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.hazardous_s));

        }

        if (selectedicon==0) {
            this.airPollutionIcon.setVisibility(View.GONE);
            this.airPollutionValueLayout.setVisibility(View.VISIBLE);
        } else  {

            String description = this.airDescriptionTextView.getText().toString();
            String airlevel = this.airLevelTextViewSub.getText().toString();
            // The air description puts the unit label before the number, unlike the noise widget.
            // A value of 43 becomes the iqa label, 43, a bar, then the band description.
            this.airDescriptionTextView.setText(airlevel + " " +level+ " | " + description);
            this.airPollutionIcon.setVisibility(View.VISIBLE);
            this.airPollutionValueLayout.setVisibility(View.GONE);
        }
    }



    // NOISE INFO ------------------------------------------------------------------------------------------------------

    private void updateNoiseInfo() {

        // Loads measurements from the database on a worker thread, but only when the in-memory
        // list is empty. The widget is then updated on the UI thread in onPostExecute.
        new AsyncTask<String, Integer, Integer>() {

            @Override
            protected Integer doInBackground(String... arg0) {


                if (MeasurementManager.getInstance().get_latestMeasurements().size() < 1) {
                    // Loads up to NUMBER_OF_MEASUREMENTS_TO_LOAD rows, with DESC as the order
                    // argument.
                    MeasurementManager.getInstance().loadLatestMeasurementsFromDatabase("DESC", Constants.NUMBER_OF_MEASUREMENTS_TO_LOAD);
                }

                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                updateNoiseValueView();
            }
        }.execute("");
    }

    /**
     * Shows and caches the measurement at the end of the in-memory list. An empty list leaves both
     * the widget and the cache unchanged.
     */
    private void updateNoiseValueView() {


        if (MeasurementManager.getInstance().get_latestMeasurements().size() < 1) {
            Log.d(Tag,"no info to update");
            return;
        }

        try {
            ArrayList<Measurement> measurements = MeasurementManager.getInstance().get_latestMeasurements();
            Measurement tmp_mea = measurements.get(measurements.size() - 1);

            float calibrate = ApplicationUtils.getCurrentBias(context);
            // Subtracts the calibration bias and clamps the result at zero. An average of 62.4
            // with a bias of 3.0 gives 59.4, which is rounded to 59 for display; a bias above the
            // average gives 0.
            float adjustedNoise = tmp_mea.get_noiseAverage() - calibrate;
            if (adjustedNoise < 0)
                adjustedNoise = 0;


            // The type comes from the unrounded value, so near a band edge it can differ from what
            // the rounded number suggests.
            Constants.NOISE_TYPE type = Noise.getNoiseType(adjustedNoise, Constants.AVERAGE_TYPE.INSTANT);

            int last_noise = Math.round(adjustedNoise);
            Date noiseDate = DateUtils.parseDateInDBFormat(tmp_mea.get_startTime());

            displayNoise( last_noise, type,DateUtils.getTimeString(context, noiseDate));


            // Caches the reading with today's day so that setInitValues can show it after a
            // restart on the same day. The stored time is the measurement's start time, while the
            // stored day is the day of this update.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(NOISE_REFRESH_TIME, tmp_mea.get_startTime());
            editor.putString(NOISE_REFRESH_DAY,  DateUtils.dayToParamFormat(Calendar.getInstance().getTime()));
            editor.putString(NOISE_REFRESH_TYPE,  type.name());
            editor.putInt(NOISE_REFRESH_VALUE, last_noise);
            editor.commit();

        } catch (Exception e) {
            // A failure such as an unparsable start time is logged here. The cache is written only
            // if every earlier step succeeded.
            Log.e(Tag,"Exception: " + e.getMessage());

        }

    }

    /**
     * Toggles the noise source panel and does nothing while the fragment is hidden. If the panel
     * is shown, it is removed and the overlay hidden. Otherwise the overlay is shown and a new
     * panel is added over R.id._RL_Main.
     */
    private void showNoiseSourceDialog() {



        if (!_activityVisible) return;

        // This notification is cancelled whether the panel ends up opened or closed.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.noiseSourceNotificationID);


        Fragment noiseSourcePanel = getChildFragmentManager().findFragmentByTag("NOISE_SOURCE_FRAGMENT");
        if (noiseSourcePanel != null && noiseSourcePanel.isVisible()) {
            getChildFragmentManager().beginTransaction().remove(noiseSourcePanel).commit();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _IMG_BackShadow.setVisibility(View.GONE);
                }
            });
            return;
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _IMG_BackShadow.setVisibility(View.VISIBLE);
            }
        });

        // The panel receives the screen size in pixels as two strings, width first, then height.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);


        // The tag is how the toggle and the close and save hooks find the panel again. The
        // transaction is also added to the back stack.
        ft.add(R.id._RL_Main, NoiseSourcePanel.newInstance(String.valueOf(size.x), String.valueOf(size.y)), "NOISE_SOURCE_FRAGMENT");
        ft.addToBackStack(null);

        ft.commit();
    }

    /**
     * Checks the microphone permission first. Without it, a dialog appears whose yes button
     * requests RECORD_AUDIO with code 1 and whose no button just dismisses. With it, sensing
     * starts only if no music is playing and the audio mode is neither in-call nor
     * in-communication; otherwise the audio state is logged and the audio_used message is shown.
     */
    private void performNoiseRefresh() {

        if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.RECORD_AUDIO)) {

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // Built before the check but logged only in the busy branch.
            String logstring = "Audio is " + (audioManager.isMusicActive() ? "on" : "off");
            logstring += " - speaker is " + (audioManager.isSpeakerphoneOn() ? "on" : "off");
            logstring += " - BT is " + (audioManager.isBluetoothScoOn() ? "on" : "off");
            logstring += " - A2DP is " + (audioManager.isBluetoothA2dpOn() ? "on" : "off");
            logstring += " - headset is " + (audioManager.isWiredHeadsetOn() ? "on" : "off");
            logstring += " - mode is " + audioManager.getMode();

            if (!audioManager.isMusicActive() && audioManager.getMode() != AudioManager.MODE_IN_CALL && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {

                // Without location permission it is requested with code 2, and
                // onRequestPermissionsResult then senses whatever the answer.
                if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    performNoiseSensing();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_1);
                }

            } else {
                Log.d(Tag, "AUDIO INFO " + logstring);
                    Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.audio_used), Toast.LENGTH_LONG).show();

            }
        } else {

            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(R.string.microphe_title).setCancelable(true).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
                    return;
                }
            }).setMessage(R.string.audio_permission_denied).create().show();

        }
    }

    /**
     * Locks the sense button, clears its icon and starts the progress ring on the UI thread, then
     * starts sensing from a worker thread. The outcome comes back through onChange or
     * onRecordingError, and both stop the ring.
     */
    private void performNoiseSensing() {


        this._BT_SenseNow.setEnabled(false);
        this._BT_SenseNow.setImageDrawable(null);
        countDownTimer.startTimer();

        new AsyncTask<String, Integer, Integer>() {



            @Override
            protected Integer doInBackground(String... arg0) {

                // The re-measure counter is reset before every user-started measurement.
                MeasurementManager.getInstance().set_reMeasureCounter(Constants.DEFAULT_REMEASURE_COUNTER);
                sense(Constants.SENSING_DURATION_DEFAULT, true);


                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
            }

        }.execute("");
    }

    /**
     * Replaces any existing helper with a new one that has this fragment as callback, resumes it
     * and starts a measurement of the given duration. The helper is always constructed with
     * SENSING_DURATION_DEFAULT, whatever duration is passed. Every caller gets here only after
     * RECORD_AUDIO was found granted.
     */
    @SuppressLint("MissingPermission")
    private void sense(long duration, boolean async) {

        // The previous helper is stopped and dropped before the new one is created.
        if (noiseHelper!=null) {
            noiseHelper.stop();
            noiseHelper = null;
        }



        Log.d(Tag,"sense (home)");

        noiseHelper = new NoiseMonitoringHelper(context, Constants.SENSING_DURATION_DEFAULT, this);
        noiseHelper.resume();

        noiseHelper.sense(true, duration, async);

    }
    /**
     * After Constants.SPLASH_TIME, restores the mic icon, the gray tint and the enabled state. The
     * Handler uses the looper of the calling thread, and any exception, such as one from a
     * fragment that is no longer attached, is swallowed.
     */
    private void resetNoiseRefreshButton() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {

                    _BT_SenseNow.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic));
                    _BT_SenseNow.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.darkGray)));
                    _BT_SenseNow.setEnabled(true);
                } catch  (Exception e) {
                }
            }
        }, Constants.SPLASH_TIME);

    }
    /**
     * Animates the progress ring by tick count rather than by remaining time: each onTick shows
     * the counter and then increments it, up to max. As an inner class it reads the fragment's
     * rootView.
     */
    protected class NoiseSensingCountDownTimer extends CountDownTimer {

        private TextView countdownTextView;
        private PercentView countdownPercentView;
        /**
         * Counts ticks since startTimer. With max 100 and 48 ms ticks, the ring reaches 100 on the
         * 101st tick, about 100 × 48 = 4800 ms after start, and stays there if sensing lasts
         * longer.
         */
        private int countTimer = 0;
        private int max = 100;


        public NoiseSensingCountDownTimer(long millisInFuture, long countDownInterval, int max) {
            super(millisInFuture, countDownInterval);
            this.countdownTextView = (TextView) rootView.findViewById(R.id.countdownText);
            this.countdownTextView.setText("");
            this.countdownPercentView = (PercentView) rootView.findViewById(R.id.pv_placeholder);
            this.max = max;
        }

        /**
         * Resets the counter and the ring before starting, so a second run does not continue from
         * the previous count.
         */
        public void startTimer() {
            this.countdownTextView.setVisibility(View.VISIBLE);
            this.countdownPercentView.setVisibility(View.VISIBLE);
            this.countTimer= 0;
            this.countdownPercentView.setPercentage(0);

            this.start();
        }
        /**
         * Hides the text and the ring and cancels the ticks. This is the only place in the class
         * where these two views are hidden.
         */
        public void stopTimer() {
            this.countdownTextView.setVisibility(View.GONE);
            this.countdownPercentView.setVisibility(View.GONE);
            this.cancel();
        }

        @Override
        public void onTick(long millisUntilFinished) {


            if (this.countTimer>max) this.countTimer = max;
            this.countdownPercentView.setPercentage(this.countTimer);
            this.countTimer++;
        }

        /**
         * Nothing happens when the countdown ends; the ring stays visible at its last value until
         * stopTimer is called.
         */
        @Override
        public void onFinish() {

        }
    }




    // AIR INFO ------------------------------------------------------------------------------------------------------
    private void updateAirInfo() {


        // Runs on every resume. It starts location updates, waits one second on a worker thread,
        // and asks AQManager for local-timezone air data only if the best last-known location has
        // nonzero latitude and longitude. Any failure leaves the result null, and the result, null
        // or not, is passed to the parent's refreshAirQualityInfo on the UI thread.
        locMgr.start();

        new AsyncTask<String, Integer, Integer>() {
            AQLocation tmploc = null;

            @Override
            protected Integer doInBackground(String... arg0) {



                try {
                    Thread.sleep(1000);


                    Location loc = locMgr.getBestLastKnownLocation();

                    // check if we have a usable location

                    if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {

                        Date dateReference = new Date();
                        tmploc = AQManager.getInstance().getLocalTimezoneAQLocationInfos((float) loc.getLatitude(), (float) loc.getLongitude(), dateReference, null, false);
                    }
                } catch (Exception e) {
                }
                // Location updates are stopped on the worker thread whether or not a location was
                // found.
                locMgr.stop();
                return 0;
            }

            @Override
            protected void onPostExecute(Integer status) {


                home.refreshAirQualityInfo(tmploc);


            }
        }.execute("");
    }

    /**
     * Shows and caches the hourly concentration, for the current hour, of each pollutant whose
     * code is 0; null input changes nothing. At 14:35 the value at index 14 is used, with hours
     * running from 0 to 23. The time stored is the moment of this refresh, not a time taken from
     * the data, and if several entries had code 0 the last one would win.
     */
    protected void refreshAirQualityInfo(AQLocation aqinfo) {

        if (aqinfo!=null) {
            Calendar calendar = Calendar.getInstance();
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);


            for (AQLocation.AQMeasurement measure : aqinfo.getPollutants()) {


                if (measure.getPolutantCode() == 0) {

                    float value = measure.getHourlyConcentration()[currentHour];
                    displayAQI(value, DateUtils.getTimeString(context, calendar.getTime()));

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(AQI_REFRESH_TIME, DateUtils.getDateInDBFormat(calendar.getTime()));
                    editor.putString(AQI_REFRESH_DAY,  DateUtils.dayToParamFormat(Calendar.getInstance().getTime()));
                    editor.putFloat(AQI_REFRESH_VALUE, value);
                    editor.commit();
                }



            }
        }

    }
    /**
     * Handles a user-started air refresh: it disables the button, starts its animation, then waits
     * one second on a worker thread for a location. If that reading is missing, has a zero
     * coordinate or is less accurate than 500 m, it waits three seconds more and reads again. The
     * second reading is used as it is, and only a null reading or a zero coordinate ends the task
     * with -1.
     */
    private void performAirRefresh() {


        final AnimatingRefreshButtonManager mRefreshButtonManager = new AnimatingRefreshButtonManager(this.context,this._BT_RefreshNow);
        this._BT_RefreshNow.setEnabled(false);
        mRefreshButtonManager.onRefreshBeginning();


        locMgr.start();

        new AsyncTask<String, Integer, Integer>() {
            // Written on the worker thread and read in onPostExecute. It stays null when the
            // location is unusable or the query fails.
            AQLocation aqinfo = null;

            @Override
            protected Integer doInBackground(String... arg0) {

                Location loc = null;

                try {

                    Thread.sleep(1000);

                    loc = locMgr.getBestLastKnownLocation();

                    // if the first time not accurate wait around 3 sec
                    if (loc == null || loc.getLatitude() == 0 || loc.getLongitude() == 0 || loc.getAccuracy() > 500) {
                        Thread.sleep(3000);
                        loc = locMgr.getBestLastKnownLocation();
                    }

                }
                catch ( InterruptedException e) {

                }
                locMgr.stop();

                // check if we have a usable location
                if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                    try {
                        Calendar calendar = Calendar.getInstance();

                        // A failing query is swallowed and leaves aqinfo null, which onPostExecute
                        // shows as the no-connection icon.
                        aqinfo = AQManager.getInstance().getLocalTimezoneAQLocationInfos((float)loc.getLatitude(), (float)loc.getLongitude(),calendar.getTime(), null, false);

                    } catch (Exception e) {
                    }
                } else {
                     return -1;
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer status) {

                try {
                    mRefreshButtonManager.stopAnimation();
                // There are three outcomes: -1 shows the no-location icon, a null result the
                // no-connection icon, and a non-null result the done icon. Only a non-null result
                // passes data on, and only when its day of month equals today's.
                if (status == -1) {
                    _BT_RefreshNow.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_loc));
                    _BT_RefreshNow.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.text)));

                }  else {
                    if (aqinfo != null) {

                        _BT_RefreshNow.setImageDrawable(getResources().getDrawable(R.drawable.ic_done));
                        _BT_RefreshNow.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.pink)));

                        int todayDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                        // Compares the day of month alone, using Date.getDate. If the data's day
                        // is 5 and today is the 5th, it is forwarded; otherwise the done icon
                        // still shows but the widget keeps its old value.
                        if (aqinfo.getDay().getDate() == todayDayOfMonth) {
                            home.refreshAirQualityInfo(aqinfo);
                        }
                    }
                    else {
                        _BT_RefreshNow.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection));
                        _BT_RefreshNow.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.text)));

                    }
                }
                    // Every outcome ends with the delayed reset, so the button comes back enabled
                    // after Constants.SPLASH_TIME.
                    resetAirRefreshButton();

                } catch (IllegalStateException e) {
                    // ignored when the fragment is no longer attached
                }
            }
        }.execute("");
    }

    /**
     * Performs the same delayed restore as resetNoiseRefreshButton, for the air button: refresh
     * icon, gray tint and enabled state. Errors such as one from a detached fragment are
     * swallowed.
     */
    private void resetAirRefreshButton() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    _BT_RefreshNow.setImageDrawable(getResources().getDrawable(R.drawable.ic_autorenew_white_24dp));
                    _BT_RefreshNow.setImageDrawable(getResources().getDrawable(R.drawable.ic_autorenew_white_24dp));
                    _BT_RefreshNow.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.darkGray)));
                    _BT_RefreshNow.setEnabled(true);
                } catch  (Exception e) {
                }
            }
        }, Constants.SPLASH_TIME);

    }

    // VERSION INFO ----------------------------------------------------------------------------------------------------------

    private void showUpdateDialog() {

        // Shows the what's-new dialog once per version change. The running version is saved before
        // the dialog appears, so the next start with the same version finds no update.
        if (isUpdate(activity.getApplicationContext())) {
            saveVersion();
            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle(R.string.whatsnew_title)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.whatsnew_message)))
                    .setCancelable(true).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).create().
                    show();
        }
    }
    /**
     * Stores the running version name under current_version and the current time in milliseconds
     * under first_start_timestamp.
     */
    private  void saveVersion() {

        ApplicationUtils appUtils = new ApplicationUtils();
        String versionName = appUtils.getAppVersionName(activity.getApplicationContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("current_version", versionName);
        editor.putLong("first_start_timestamp", System.currentTimeMillis());
        editor.commit();


    }
    /**
     * Reports an update only when first_start is stored as false and the saved version name
     * differs from the running one. first_start defaults to true, so while nothing has stored
     * false under that key the result is false. An empty saved version counts as different from
     * any non-empty running version name.
     */
    private boolean isUpdate(Context context) {
        boolean firststart = settings.getBoolean("first_start",true);
        String currentversion = ApplicationUtils.getAppVersionName(context);
        String savedversion = settings.getString("current_version","");

        if (!firststart && !currentversion.equals(savedversion)) {
            return true;
        } else {
            return false;
        }

    }
}
