/*
 * Hosts the calibration screen as three swipeable tabs for bias setting, calibration sensing and
 * calibration history, each one a fragment created by the nested pager adapter. The adapter keeps
 * a map from position to the fragments currently instantiated, and the activity uses it to reach
 * the live pages. It refreshes the history page when its tab is selected. On back, it resets the
 * sensing page's notification state, stops its work and removes all three fragments before
 * finishing.
 */
package fr.inria.mimove.quantifiedself.features.calibration.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.astuetz.PagerSlidingTabStrip;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ViewUtils;

public class Calibration extends AppCompatActivity {

    /** logcat and fragment id */
    private final static String Tag = "Calibration";

    /**tab views elements*/
    public PagerSlidingTabStrip tabs;
    public ViewPager pager;

    /** tabs adapter */
    public CalibPagerAdapter adapter;

    /** lifecycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.calibration_title));
        final Drawable upArrow = toolbar.getNavigationIcon();
        // mutate gives this drawable its own state, so the colour filter tints only the toolbar's
        // up arrow and not other users of the same drawable.
        upArrow.mutate().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams. SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Builds the tabs and pager after the content view is set, since it looks its views up in
        // that layout.
        uiInit();
    }



    @Override
    public void onBackPressed() {
        // The default back handling runs first; the cleanup below then resets the sensing page's
        // state before the activity is finished explicitly.
        super.onBackPressed();

        // Cleanup happens only while the sensing fragment at position 1 is registered; otherwise
        // the activity just finishes.
        CalibrationPointFragment calibrPointFrag = (CalibrationPointFragment)adapter.getRegisteredFragment(1);
        if (calibrPointFrag != null) {
            // reset just started calibration if it was not finished
            CalibrationPointFragment._PGR_Notification.setProgress(0);
            // The progress bar and notification view are static members of
            // CalibrationPointFragment, so they are reset here by hand and an interrupted
            // calibration leaves no progress showing.
            ViewUtils.makeViewInvisible(CalibrationPointFragment._RLV_Notification);
            calibrPointFrag._topNotificationVisible = false;
            try {
                // Either call can meet a null helper or task if sensing never started; the
                // NullPointerException is caught so the rest of the cleanup still runs.
                CalibrationPointFragment.noiseHelper.stop();
            } catch (NullPointerException e) { }
            try {
                calibrPointFrag.cancelSensingTask();
            } catch (NullPointerException e) { }
            try {
                // Each page is removed in its own try block, so a page whose lookup returns null
                // only skips its own removal.
                Fragment fragment = adapter.getRegisteredFragment(0);
                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            } catch (Exception e) { }
            try {
                Fragment fragment = adapter.getRegisteredFragment(1);
                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            } catch (Exception e) { }
            try {
                Fragment fragment = adapter.getRegisteredFragment(2);
                FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();
            } catch (Exception e) { }
        }

        // finish is reached whether or not any cleanup ran.
        finish();
    }

    /**
     * Initializes the UI elements
     */
    private void uiInit() {
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setTextColor(ContextCompat.getColor(this,  R.color.text));
        tabs.setIndicatorColor(ContextCompat.getColor(this,  R.color.text));
        // Plug ViewPager to its adapter
        pager = (ViewPager) findViewById(R.id.pager_calib);
        // The adapter works on the support fragment manager, which holds the page fragments it
        // creates.
        adapter = new CalibPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // With three pages, an off-screen limit of 2 keeps every page alive from any position:
        // from page 0, pages 1 and 2 are both within 2, so the registered fragments stay reachable
        // once built.
        pager.setOffscreenPageLimit(2);
        // Plug TabIndicator to the ViewPager
        tabs.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // calibration history page => fill layout with calibrations
                if (position == 2) {
                    // The history fragment is refilled each time its tab is selected; the lookup
                    // can return null if page 2 has not been instantiated yet.
                    SeriesFragment fragment = (SeriesFragment)adapter.getRegisteredFragment(2);
                    if (fragment != null) {
                        fragment.fillCalibrationMeasurements(); }
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) { }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }
        });
    }

    /** tabs adapter */
    public class CalibPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps each page position to the fragment currently in use for it. Entries are added in
         * getItem and instantiateItem and dropped in destroyItem, so a lookup returns null for a
         * page that is not live.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        /** number of fragments (pages) */
        private int mCount = 3;

        /** titles */
        private final String[] TITLES = {getResources().getString(R.string.gain),
                getResources().getString(R.string.calibration_fragment_sensing),
                getResources().getString(R.string.calibration_fragment_history)};

        public CalibPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions run from 0 to 2, matching the three titles and the count returned by
            // getCount.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = BiasFragment.newInstance(position);
                    registeredFragments.put(position, fragment);
                    break;
                case 1:
                    fragment = CalibrationPointFragment.newInstance(position);
                    registeredFragments.put(position, fragment);
                    break;
                case 2:
                    fragment = SeriesFragment.newInstance(position);
                    registeredFragments.put(position, fragment);
                    break;
                default:
                    // Positions past 2 get a new sensing fragment that is not recorded in the map.
                    fragment = CalibrationPointFragment.newInstance(position);
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            // super.instantiateItem can hand back a fragment restored from saved state without
            // calling getItem, so the map is updated here as well to hold the fragment actually in
            // use.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the super call, so getRegisteredFragment stops returning
            // a page that is being destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
