/*
 * Detail page for O3. It inflates the shared pollutant_details layout and fills its three
 * description views from the O3 string resources. It holds no fields, so nothing carries over
 * between view creations.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;

public class Pollutant3DetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pollutant_details, container, false);

        TextView pollutantDefinitionDescription = (TextView) rootView.findViewById(R.id.polluantDefinitionDescription);
        TextView pollutantOriginDescription = (TextView) rootView.findViewById(R.id.polluantOriginsDescription);
        TextView pollutantRisksDescription = (TextView) rootView.findViewById(R.id.polluantRisksDescription);

        // As on the other pollutant pages, Html.fromHtml renders any markup in these O3 resource
        // strings instead of printing it as raw text.
        pollutantDefinitionDescription.setText(Html.fromHtml(this.getResources().getString(R.string.info_pollutant_definition_O3)));
        pollutantOriginDescription.setText(Html.fromHtml(this.getResources().getString(R.string.info_pollutant_origins_O3)));
        pollutantRisksDescription.setText(Html.fromHtml(this.getResources().getString(R.string.info_pollutant_risks_O3)));

        return rootView;
    }

}
