/*
 * Runs a three-page swipeable introduction. onCreate inflates the layout, attaches a
 * TestFragmentAdapter to the ViewPager, and binds a CirclePageIndicator to that same pager so its
 * dots follow the current page. The adapter builds FromScToAmbiciti, LocalizeFragment and
 * FinishAmbicitiSetup for positions 0, 1 and 2. It records each new page in mPageReferences, a map
 * that belongs to the enclosing activity. The button on the last page ends the activity.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import fr.inria.mimove.quantifiedself.R;

public class AmbicitiFirstInstallation extends AppCompatActivity {
    private TestFragmentAdapter mAdapter;
    private Activity activity;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private Fragment fragment;

    /**
     * Keyed by page position. The adapter overwrites an entry whenever it builds a fresh fragment
     * for that position, so each entry holds the most recently created page.
     */
    private final SparseArray<Fragment> mPageReferences =
            new SparseArray<Fragment>();

    public AmbicitiFirstInstallation() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.first_installation_ambiciti);

        mAdapter = new TestFragmentAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator = titleIndicator;

        // The indicator must be bound after the pager has its adapter, because the indicator reads
        // the page count through the pager's adapter.
        titleIndicator.setViewPager(mPager);

        final float density = getResources().getDisplayMetrics().density;

        titleIndicator.setBackgroundColor(getResources().getColor(R.color.darkGray));

        // Sizes scale with screen density: at density 2.0 the dot radius is 20 px and the stroke
        // is 6 px.
        titleIndicator.setRadius(10 * density);
        titleIndicator.setStrokeWidth(density * 3);

        // Unlike the radius and the stroke, this minimum height is in raw pixels and is not scaled
        // by density.
        titleIndicator.setMinimumHeight(20);
    }


    class TestFragmentAdapter extends FragmentStatePagerAdapter {

        private int mCount = 3;

        public TestFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new FromScToAmbiciti();
                    mPageReferences.put(position, fragment);
                    return fragment;

                case 1:
                    fragment = new LocalizeFragment();
                    mPageReferences.put(position, fragment);
                    return fragment;

                case 2:
                    fragment = new FinishAmbicitiSetup();
                    mPageReferences.put(position, fragment);
                    return fragment;
                // getCount returns 3, so the pager asks only for positions 0 to 2.
                default:
                    return new FromScToAmbiciti();

            }
        }

        @Override
        public int getCount() {
            return mCount;
        }


    }
}
