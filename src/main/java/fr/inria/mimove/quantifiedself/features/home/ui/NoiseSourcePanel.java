/*
 * Fragment that asks the user where a noise measurement came from and then finishes the pending
 * measurement held by MeasurementManager. A radio group stores the chosen label in
 * _currentNoiseSource. Save writes that label onto the pending measurement; Skip leaves the
 * measurement's source untouched. Both buttons then upload the measurement through SendDataHelper
 * when the send_mode preference allows it, file it in the active measurements keyed by the upload
 * result, and clear the pending slot. Finally each button reports to the parent fragment through
 * OnFragmentInteractionListener, which is taken in onAttach and dropped in onDetach.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

public class NoiseSourcePanel extends Fragment {

    /**
     * Parsed from the string arguments in onCreate; both stay 0 when the fragment was created
     * without arguments.
     */
    private int width, height;
    private OnFragmentInteractionListener mListener;
    private LinearLayout _LNL_Fragment_NoiseSourcePanel;
    private Button _BT_NoiseSourceSave;
    private Button _BT_NoiseSourceSkip;
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    /**
     * Label picked in the radio group; it stays the empty string until a radio button is checked,
     * so a Save before any choice stores an empty source.
     */
    private String _currentNoiseSource = "";

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param width  Width, as a decimal string.
     * @param height Height, as a decimal string.
     * @return A new instance of fragment NoiseSourcePanel.
     */

    public static NoiseSourcePanel newInstance(String width, String height) {
        NoiseSourcePanel fragment = new NoiseSourcePanel();
        Bundle args = new Bundle();
        args.putString(WIDTH, width);
        args.putString(HEIGHT, height);
        // Arguments are kept in the Bundle because the framework restores them when it re-creates
        // the fragment, while plain fields would be lost.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Integer.valueOf throws NumberFormatException unless the argument is a decimal
            // string: "320" gives 320, but "320px" fails.
            width = Integer.valueOf(getArguments().getString(WIDTH));
            this.height = Integer.valueOf(getArguments().getString(HEIGHT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_noise_source_panel, container, false);
        uiInit(view);
        return view;
    }

    private void uiInit(View view) {
        // The preferences object is fetched once per view, but send_mode is read inside each
        // click, so a changed setting applies from the next click.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        _BT_NoiseSourceSave = (Button) view.findViewById(R.id._BT_NoiseSourceSave);
        _BT_NoiseSourceSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Measurement currentMeasurement = MeasurementManager.getInstance().get_currentPendingMeasurement();
                if(currentMeasurement != null) {
                    currentMeasurement.set_noiseSource(_currentNoiseSource);
                    // Stays -1 when sending is off, so measurements that are not sent are filed
                    // under the key -1 instead of a server result.
                    long result = -1;
                    // send_mode defaults to true, so the upload runs unless the preference has
                    // been set to false.
                    if (settings.getBoolean("send_mode", true)) {
                        result = SendDataHelper.getInstance().sendMeasurementToServer(currentMeasurement);
                        SendDataHelper.getInstance().disconnectCrowdsourcing(false);
                    }
                    MeasurementManager.getInstance().get_activeMeasurements().put(result, currentMeasurement);
                    // The pending slot is cleared after filing, so a second click finds null and
                    // goes straight to the listener callback.
                    MeasurementManager.getInstance().set_currentPendingMeasurement(null);
                }
                if (mListener != null) {
                    Log.d("save", "save");
                    mListener.onNoiseSourceFragmentSave(_currentNoiseSource);
                }
            }
        });

        _BT_NoiseSourceSkip = (Button) view.findViewById(R.id._BT_NoiseSourceSkip);
        _BT_NoiseSourceSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as Save, except that no noise source is written, so the measurement
                // keeps whatever source it already had.
                Measurement currentMeasurement = MeasurementManager.getInstance().get_currentPendingMeasurement();
                if(currentMeasurement != null) {
                    long result = -1;
                    if (settings.getBoolean("send_mode", true)) {
                        result = SendDataHelper.getInstance().sendMeasurementToServer(currentMeasurement);
                        SendDataHelper.getInstance().disconnectCrowdsourcing(false);
                    }
                    MeasurementManager.getInstance().get_activeMeasurements().put(result, currentMeasurement);
                    MeasurementManager.getInstance().set_currentPendingMeasurement(null);
                }
                if (mListener != null) {
                    Log.d("save", "save");
                    // Skip reports a close rather than a save and passes no label.
                    mListener.onNoiseSourceFragmentClose();
                }
            }
        });

        RadioGroup _RDG_NoiseSource = (RadioGroup) view.findViewById(R.id._RDG_NoiseSourceRadios);
        _RDG_NoiseSource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change in the radio group enables Save, so the button becomes usable as soon
                // as a source is picked.
                if(!_BT_NoiseSourceSave.isEnabled()) {
                    _BT_NoiseSourceSave.setEnabled(true);
                }
                // Each of the nine radio ids maps to a fixed English label; any other id, such as
                // -1 after the check is cleared, leaves the previous label in place.
                switch (checkedId) {
                    case R.id.noise_source_1:
                        _currentNoiseSource = "Traffic";
                        break;
                    case R.id.noise_source_2:
                        _currentNoiseSource = "Neighbors";
                        break;
                    case R.id.noise_source_3:
                        _currentNoiseSource = "Public Transit";
                        break;
                    case R.id.noise_source_4:
                        _currentNoiseSource = "Sirens";
                        break;
                    case R.id.noise_source_5:
                        _currentNoiseSource = "Fan";
                        break;
                    case R.id.noise_source_6:
                        _currentNoiseSource = "Construction work";
                        break;
                    case R.id.noise_source_7:
                        _currentNoiseSource = "Animals";
                        break;
                    case R.id.noise_source_8:
                        _currentNoiseSource = "Crowd";
                        break;
                    case R.id.noise_source_9:
                        _currentNoiseSource = "Other";
                        break;
                }
            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        Log.d("attach", "attach");
        super.onAttach(activity);
        try {
            // The listener is the parent fragment, not the host activity. If the parent does not
            // implement the interface, the cast fails and the exception is rethrown with a
            // message. If there is no parent fragment, mListener becomes null and the click
            // handlers skip the callback.
            mListener = (OnFragmentInteractionListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks arriving after detach do not call back into the former parent.
        mListener = null;
    }

    /**
     * Implemented by the parent fragment: Save passes the chosen label, and Skip signals a close
     * without one.
     */
    public interface OnFragmentInteractionListener {
        public void onNoiseSourceFragmentSave(String noiseSource);
        public void onNoiseSourceFragmentClose();
    }
}
