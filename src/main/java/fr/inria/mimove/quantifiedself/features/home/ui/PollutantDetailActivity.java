/*
 * Activity that shows pollutant details as swipeable tabs, one page per entry in TITLES. onCreate
 * sets up the toolbar, reads the pollutantId extra to choose the first page shown, and then
 * connects MyPagerAdapter to the ViewPager and the tab strip. The adapter builds a new detail
 * fragment for each position and records it in mPageReferences, so getFragment returns the page
 * most recently built for that position.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.journey.ui.MainExperimentFragment;

public class PollutantDetailActivity extends AppCompatActivity {
    private static final String Tag = "PollutantDetailActivity";
    public PagerSlidingTabStrip tabs;
    public MyPagerAdapter adapter;
    /**
     * Static, so each onCreate replaces it with the current activity's pager.
     */
    public static ViewPager pager;


    Intent myIntent;
    int pollutantId;

    /**
     * Page fragments by position, filled in getItem; getFragment returns null for a position that
     * has not been built yet.
     */
    private final SparseArray<Fragment> mPageReferences = new SparseArray<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polluant_details);

        //Action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pollutants);

        myIntent = getIntent();
        // Defaults to page 0 when the extra is missing; ViewPager clamps a value outside 0 to 2 to
        // the nearest page.
        pollutantId = myIntent.getIntExtra("pollutantId", 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // mutate() gives this icon its own drawable state, so the tint does not spread to other
        // uses of the same drawable; the icon is then set again.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());
        //Reference pagers
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setIndicatorColor(ContextCompat.getColor(this, R.color.text));
        tabs.setAllCaps(false);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());

        // The adapter is set before setViewPager because the tab strip builds its tabs from the
        // pager's adapter.
        pager.setAdapter(adapter);
        pager.setCurrentItem(pollutantId);

        tabs.setViewPager(pager);

    }

    /**
     * Adapter for fitting out the page's.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Built with the enclosing activity's resources when the adapter is constructed; its
         * length fixes the page count at three.
         */
        private final String[] TITLES = {
                getResources().getString(R.string.pollutant_no2),
                getResources().getString(R.string.pollutant_pm25),
                getResources().getString(R.string.pollutant_o3)};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return Html.fromHtml(TITLES[position]);

        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {

            Fragment pageToReturn = null;

            // Positions 0 to 2 map to the three detail fragments; the default branch covers any
            // other position, and its fragment is not recorded.
            switch(position) {
                case 0:
                    pageToReturn = new Pollutant1DetailFragment();
                    mPageReferences.put(position, pageToReturn);
                    break;
                case 1:
                    pageToReturn = new Pollutant2DetailFragment();
                    mPageReferences.put(position, pageToReturn);
                    break;
                case 2:
                    pageToReturn = new Pollutant3DetailFragment();
                    mPageReferences.put(position, pageToReturn);
                    break;
                default:
                    pageToReturn = new MainExperimentFragment();
                    break;
            }
            return pageToReturn;
        }

        public Fragment getFragment(int position) {
            return mPageReferences.get(position);
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds all
            // pages through getItem and refreshes mPageReferences.
            return POSITION_NONE;
        }
    }

}
