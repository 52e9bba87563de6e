package fr.inria.mimove.quantifiedself.features.journey.ui;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.main.ui.Slide;

/**
 * Last journey intro page: how to record a journey; its button closes the intro.
 */
public class ExperimentIntroUseFragment extends Slide {

    /**
     * Kept public and without arguments so the system can recreate this page.
     */
    public ExperimentIntroUseFragment() {
        super(R.layout.experiment_intro_use);
    }
}
