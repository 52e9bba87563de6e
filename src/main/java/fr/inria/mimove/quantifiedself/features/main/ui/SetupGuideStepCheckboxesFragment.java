package fr.inria.mimove.quantifiedself.features.main.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;

/**
 * Setup page with the main choices: automatic sensing, sharing the measurements and power save.
 * Each box writes its preference at once. Fresh installs never get the data-transfer dialog, so
 * the sharing box also sends the user's answer.
 */
public class SetupGuideStepCheckboxesFragment extends Fragment {

    private SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_guide_checkboxes, container, false);
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The defaults are the ones Main and the sensing code read.
        bind((CheckBox) view.findViewById(R.id.automaticSensingCheckbox), "automatic_sensing", false);
        bind((CheckBox) view.findViewById(R.id.sendModeCheckbox), "send_mode", true);
        bind((CheckBox) view.findViewById(R.id.powerSaveCheckbox), "powersave_mode", false);
        return view;
    }

    private void bind(CheckBox checkBox, final String key, boolean defaultValue) {
        // The box is checked before the listener is set, so showing the stored value writes
        // nothing and sends nothing.
        checkBox.setChecked(settings.getBoolean(key, defaultValue));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is written at once. There is no separate save step.
                settings.edit().putBoolean(key, isChecked).apply();
                if (key.equals("send_mode")) {
                    // Sent on every toggle of the sharing box, unchecking included, so the server
                    // gets the latest answer.
                    SendDataHelper.getInstance().snedOptInToServer(isChecked);
                }
            }
        });
    }
}
