package fr.inria.mimove.quantifiedself.features.main.ui;

import fr.inria.mimove.quantifiedself.R;

/**
 * First setup page: welcomes the user and says what the app does.
 */
public class SetupGuideStepWelcomeFragment extends Slide {

    /**
     * Kept public and without arguments so the system can recreate this page.
     */
    public SetupGuideStepWelcomeFragment() {
        super(R.layout.setup_guide_welcome);
    }
}
