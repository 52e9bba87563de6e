/*
 * Inflates a fixed information page about noise pollution. Two text blocks are filled from string
 * resources parsed as HTML, and five threshold labels are given the ColorUtils threshold colours 1
 * to 5 that SoundFragment also uses for its circles.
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

/**
 * This fragment shows the noise pollution information.
 */
public class SoundInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sound_info_fragment, container, false);

        TextView aqiDefinitionDescription = (TextView) rootView.findViewById(R.id.aqiDefinitionDescription);
        // Html.fromHtml turns the markup in the string resource into styled text, so the tags show
        // as formatting rather than as literal text.
        aqiDefinitionDescription.setText(Html.fromHtml(getResources().getString(R.string.noise_description_text)));

        TextView header_aqiRisksDefinition = (TextView) rootView.findViewById(R.id.aqiRisksDefinition);
        header_aqiRisksDefinition.setText(Html.fromHtml(getResources().getString(R.string.info_sound_risks)));

        TextView threshold1Description = (TextView) rootView.findViewById(R.id.threshold1Description);
        // These are the same ColorUtils getters that SoundFragment uses to fill its circles, so
        // the legend matches the colours shown there.
        threshold1Description.setBackgroundColor(ColorUtils.getThreshold1Color());
        TextView threshold2Description = (TextView) rootView.findViewById(R.id.threshold2Description);
        threshold2Description.setBackgroundColor(ColorUtils.getThreshold2Color());
        TextView threshold3Description = (TextView) rootView.findViewById(R.id.threshold3Description);
        threshold3Description.setBackgroundColor(ColorUtils.getThreshold3Color());
        TextView threshold4Description = (TextView) rootView.findViewById(R.id.threshold4Description);
        threshold4Description.setBackgroundColor(ColorUtils.getThreshold4Color());
        TextView threshold5Description = (TextView) rootView.findViewById(R.id.threshold5Description);
        threshold5Description.setBackgroundColor(ColorUtils.getThreshold5Color());

        return rootView;
    }
}
