package fr.inria.mimove.quantifiedself.features.journey.ui;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.main.ui.Slide;

/**
 * First journey intro page: what a journey is.
 */
public class ExperimentIntroAboutFragment extends Slide {

    /**
     * Kept public and without arguments so the system can recreate this page.
     */
    public ExperimentIntroAboutFragment() {
        super(R.layout.experiment_intro_about);
    }
}
