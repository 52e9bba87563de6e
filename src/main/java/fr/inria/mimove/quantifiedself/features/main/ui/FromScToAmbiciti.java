/*
 * First page of the first-installation pager, showing the update text from an HTML string resource
 * as styled text.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;

public class FromScToAmbiciti extends Fragment {

    private static final String Tag = "FromScToAmbiciti";

    public FromScToAmbiciti() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.from_sc_to_ambiciti, container, false);

        TextView ambicitiUpdateText = (TextView) view.findViewById(R.id.ambicitiUpdateText);
        // fromHtml renders the markup in the resource, so the formatting lives in the string
        // rather than in the layout.
        ambicitiUpdateText.setText(Html.fromHtml(getResources().getString(R.string.ambiciti_update_text)));

        return view;
    }
}
