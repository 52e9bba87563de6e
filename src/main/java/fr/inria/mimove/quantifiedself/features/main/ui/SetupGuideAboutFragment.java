package fr.inria.mimove.quantifiedself.features.main.ui;

import fr.inria.mimove.quantifiedself.R;

/**
 * Setup page telling how the measurements are taken and used.
 */
public class SetupGuideAboutFragment extends Slide {

    /**
     * Kept public and without arguments so the system can recreate this page.
     */
    public SetupGuideAboutFragment() {
        super(R.layout.setup_guide_about);
    }
}
