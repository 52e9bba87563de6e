/*
 * Builds a static explanation page. It inflates the layout, renders two string resources as styled
 * HTML text, and colors five threshold labels with the matching numbered colors from ColorUtils.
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
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;

public class AirInfoFragment extends Fragment {

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.air_info_fragment, container, false);

    TextView tv = (TextView) view.findViewById(R.id.aqiDefinitionDescription);
    // Html.fromHtml turns the markup in the string resource into styled text; setting the raw
    // string would show the tags literally.
    tv.setText(Html.fromHtml(getResources().getString(R.string.info_aqi_definition)));

    tv = (TextView) view.findViewById(R.id.aqiRisksDefinition);
    tv.setText(Html.fromHtml(getResources().getString(R.string.info_aqi_risks)));

    tv = (TextView) view.findViewById(R.id.threshold1Description);
    // The five labels map in order: the threshold1 label gets threshold1's color, and so on
    // through threshold5.
    tv.setBackgroundColor(ColorUtils.getThreshold1Color());

    tv = (TextView) view.findViewById(R.id.threshold2Description);
    tv.setBackgroundColor(ColorUtils.getThreshold2Color());

    tv = (TextView) view.findViewById(R.id.threshold3Description);
    tv.setBackgroundColor(ColorUtils.getThreshold3Color());

    tv = (TextView) view.findViewById(R.id.threshold4Description);
    tv.setBackgroundColor(ColorUtils.getThreshold4Color());

    tv = (TextView) view.findViewById(R.id.threshold5Description);
    tv.setBackgroundColor(ColorUtils.getThreshold5Color());

    return view;
  }

}
