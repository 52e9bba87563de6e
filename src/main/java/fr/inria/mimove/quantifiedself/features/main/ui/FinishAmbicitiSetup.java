/*
 * Final page of the first-installation pager: its button finishes the hosting activity, which ends
 * the introduction.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fr.inria.mimove.quantifiedself.R;

public class FinishAmbicitiSetup extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public FinishAmbicitiSetup() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.finish_ambiciti_setup, container, false);

        Button confirmButton = (Button) view.findViewById(R.id.goButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the whole host activity, not just this page.
                getActivity().finish();

            }
        });

        return view;
    }
}
