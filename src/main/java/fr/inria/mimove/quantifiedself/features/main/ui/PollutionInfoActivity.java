/*
 * Tabbed information screen: a ViewPager with two pages, air first and noise second, linked to a
 * PagerSlidingTabStrip that shows their titles. The "pollutantId" extra, clamped to the tab range,
 * chooses the page shown first. The toolbar's tinted back arrow acts like the back key.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.home.ui.AirInfoFragment;
import fr.inria.mimove.quantifiedself.features.home.ui.SoundInfoFragment;

/**
 * Information about the pollutions, one tab each: air quality then noise, in the order of the
 * home pages. The "pollutantId" extra picks the first tab shown.
 */
public class PollutionInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_polluant_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.information);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed rather than finish, so it behaves like the system
                // back key.
                onBackPressed();
            }
        });
        // The icon is mutated before tinting so the colour filter stays on this toolbar's own
        // copy.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setIndicatorColor(ContextCompat.getColor(this, R.color.text));
        tabs.setAllCaps(false);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        InfoPagerAdapter adapter = new InfoPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // An id outside the tabs opens the nearest one.
        int pollutantId = getIntent().getIntExtra("pollutantId", 0);
        // With two tabs, pollutantId 5 gives min(5, 1) = 1, noise; -3 gives max(0, -3) = 0, air; a
        // missing extra defaults to 0.
        pager.setCurrentItem(Math.max(0, Math.min(pollutantId, adapter.getCount() - 1)));
        // Attached after setAdapter, since the strip takes its tab titles from the pager's
        // adapter.
        tabs.setViewPager(pager);
    }

    private class InfoPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Titles are read from the activity's resources when the adapter is built; their order
         * must match getItem, and their count sets the page count.
         */
        private final String[] TITLES = {getString(R.string.info_tab_air), getString(R.string.info_tab_noise)};

        InfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Every position other than 0 gives the noise page; with two titles that is only
            // position 1.
            return position == 0 ? new AirInfoFragment() : new SoundInfoFragment();
        }
    }
}
