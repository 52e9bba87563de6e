/*
 * Onboarding page whose one button drives a two-step location setup. Without fine location it
 * requests the permission. Once the permission is held, either at the click or in the grant
 * callback, openSettingsIfNeeded sends the user to the system location settings unless
 * high-accuracy location is already on. A denied request does nothing, so the user can tap again.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;

/**
 * Onboarding page that explains why the app uses the location. Its button asks for the location
 * permission, or opens the location settings when high-accuracy location is off.
 */
public class LocalizeFragment extends Fragment {

    /**
     * Only results carrying this code are acted on in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 24;

    public LocalizeFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.localize_fragment, container, false);

        Button localizeButton = (Button) view.findViewById(R.id.localizeButton);
        localizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSION_REQUEST_CODE);
                } else {
                    openSettingsIfNeeded();
                }
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers an empty grant array, hence the length check before
        // reading the first result; only one permission is asked for, so index 0 is that
        // permission.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openSettingsIfNeeded();
        }
    }

    private void openSettingsIfNeeded() {
        if (!ApplicationUtils.isHighAccuracyLocationEnabled(getActivity())) {
            // Opened whenever ApplicationUtils reports high-accuracy location as off, whatever
            // other location mode may be on.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }
}
