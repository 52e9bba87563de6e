package fr.inria.mimove.quantifiedself.app.settings.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import fr.inria.mimove.quantifiedself.R;

/**
 * Settings screen. The preferences are framework ones, because the sleeping hours use the
 * framework DialogPreference TimeRangePickerDialog. Changes are applied by Main's preference
 * listener.
 */
public class Settings extends AppCompatActivity {

    /**
     * The keys of the six quick-access icons of Main's bottom bar.
     */
    private static final String[] QUICK_ACCESS_ICON_KEYS = {"today_icon", "statistics_icon",
            "maps_icon", "journey_icon", "routes_icon", "photo_icon"};

    /**
     * This key, like QUICK_ACCESS_ICON_KEYS, must match the one in R.xml.preferences, because
     * values are read by name.
     */
    private static final String DISPLAY_ICON_OPTION = "display_icon_option";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a recreation the framework restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preferences write the values that the static readers below read back by key.
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    /**
     * An icon is shown unless its preference was switched off.
     */
    public static boolean getFunctionVisibilityForQuickAccess(SharedPreferences settings, String key) {
        // A missing key counts as shown, so with nothing stored every icon is visible.
        return settings.getBoolean(key, true);
    }

    /**
     * True when none of the six quick-access icons is shown.
     */
    public static boolean noQuickAcessIconSelected(SharedPreferences settings) {
        // Returns false at the first icon shown. With no stored values at all, the result is
        // false.
        for (String key : QUICK_ACCESS_ICON_KEYS) {
            if (getFunctionVisibilityForQuickAccess(settings, key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * How levels are shown: 0 the number, 1 faces, any other value symbols. A value that is not a
     * number counts as 0.
     */
    public static int dislayIconOption(SharedPreferences settings) {
        try {
            // The option is stored as a string, as list preferences keep it, so it is parsed here.
            // A missing key gives 0.
            return Integer.parseInt(settings.getString(DISPLAY_ICON_OPTION, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
