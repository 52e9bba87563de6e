package fr.inria.mimove.quantifiedself.features.main.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page that only shows a layout. The layout id is kept in the arguments, so the page survives a
 * recreation. The static pages of the setup and journey intros are slides with a fixed layout.
 */
public class Slide extends Fragment {

    private static final String ARG_LAYOUT_RES_ID = "layoutResId";

    /**
     * Used when the system recreates the page. The arguments come back with it.
     */
    public Slide() {
    }

    /**
     * Protected so fixed-layout pages can pass their own id. Other callers use newInstance.
     */
    protected Slide(int layoutResId) {
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        setArguments(args);
    }

    public static Slide newInstance(int layoutResId) {
        return new Slide(layoutResId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold a layout id by the time the view is built.
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT_RES_ID), container, false);
    }
}
