package fr.inria.mimove.quantifiedself.features.journey.ui;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.main.ui.Slide;

/**
 * Second journey intro page: what is shared and with whom.
 */
public class ExperimentIntroSharingFragment extends Slide {

    /**
     * Kept public and without arguments so the system can recreate this page.
     */
    public ExperimentIntroSharingFragment() {
        super(R.layout.experiment_intro_sharing);
    }
}
