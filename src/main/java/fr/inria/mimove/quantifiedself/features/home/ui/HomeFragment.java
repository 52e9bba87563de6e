/*
 * Hosts a three-page swipe pager whose child fragments are created and tracked by an inner
 * adapter. The adapter hands this fragment to the first two pages, and refreshAirQualityInfo
 * forwards new location data to those same two pages. On creation it also shows a one-time dialog
 * when the stored app version differs from the running one. It shows today's date on each resume.
 * When the view is destroyed it removes the three page fragments through their fragment managers.
 */
package fr.inria.mimove.quantifiedself.features.home.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.elements.controlers.DepthPageTransformer;

import java.util.Date;

/**
 * Fragment to show information about pollution
 */
public class HomeFragment extends Fragment {

  private static final String Tag = "HomeFragment";
  private HomePagerAdapter mAdapter;
  /**
   * Static, so it holds the pager of the instance that most recently created its view; switchPanel
   * goes through it.
   */
  public static ViewPager mPager;
  private PageIndicator mIndicator;
  private Context context;
  private Activity activity;
  private Fragment fragment;
  private TextView todayDate;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(Tag, "onCreate");
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    fragment = this;
    // activity must be set before displayUpdateDialog runs below, because that method and
    // saveVersion both read it.
    activity = getActivity();
    context = getContext();
    Log.d(Tag, "onCreateView");

    View view = inflater.inflate(R.layout.home_fragment, container, false);

    // Display changelog on new version
    displayUpdateDialog();

    mPager = (ViewPager) view.findViewById(R.id.pager);
    // With three pages, a limit of 2 keeps every other page alive from any position (page 0 keeps
    // 1 and 2, page 2 keeps 0 and 1), so all three usually stay registered in the adapter.
    mPager.setOffscreenPageLimit(2);
    mAdapter = new HomePagerAdapter(getChildFragmentManager());
    // The home reference must be set before the pager asks for pages, because getItem passes it to
    // the first two pages.
    mAdapter.setHomeFragment(this);

    // Display current date
    todayDate = (TextView) view.findViewById(R.id.home_current_day);

    // Set the adapter
    mPager.setAdapter(mAdapter);
    // Set a page transformer
    mPager.setPageTransformer(true, new DepthPageTransformer());

    // Density converts dp to pixels: at density 2, the radius of 5 becomes 10 px and the stroke of
    // 2 becomes 4 px.
    final float density = getResources().getDisplayMetrics().density;

    CirclePageIndicator getPageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
    // Fully transparent background and unselected-page fill, so unselected dots show only their
    // outline.
    getPageIndicator.setBackgroundColor(0x00000000);
    getPageIndicator.setRadius(5 * density);
    getPageIndicator.setPageColor(0x00000000);
    getPageIndicator.setFillColor(getResources().getColor(R.color.text));
    getPageIndicator.setStrokeColor(getResources().getColor(R.color.text));
    getPageIndicator.setStrokeWidth(2 * density);
    mIndicator = getPageIndicator;
    mIndicator.setViewPager(mPager);

    return view;
  }

  @Override public void onResume() {
    super.onResume();

    // The date is set here rather than once in onCreateView, so it updates when the screen resumes
    // on a later day.
    AnalyticsUtils.sendScreenStatistic(context, "Home Fragment");

    // Setup UI and info
    todayDate.setText(DateUtils.getLocaleDay(new Date(), context));
  }

  @Override public void onDestroy() {
    Log.d(Tag, "onDestroy");
    // onDestroyView normally runs before this, so the adapter is still set when the pages are
    // removed there.
    mAdapter = null;
    super.onDestroy();
  }

  @Override public void onDestroyView() {
    Log.d(Tag, "onDestroyView");
    try {
      // Each page is removed in its own try block, so a missing page (null lookup) or a null
      // adapter throws, is caught and ignored, and does not stop the other removals.
      Fragment fragment = mAdapter.getRegisteredFragment(0);
      FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
      transaction.remove(fragment);
      transaction.commit();
    } catch (Exception e) {
    }
    try {
      Fragment fragment2 = mAdapter.getRegisteredFragment(1);
      FragmentTransaction transaction2 = fragment2.getFragmentManager().beginTransaction();
      transaction2.remove(fragment2);
      transaction2.commit();
    } catch (Exception e) {
    }
    try {
      Fragment fragment3 = mAdapter.getRegisteredFragment(2);
      FragmentTransaction transaction3 = fragment3.getFragmentManager().beginTransaction();
      transaction3.remove(fragment3);
      transaction3.commit();
    } catch (Exception e) {
    }
    super.onDestroyView();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    Log.d(Tag, "onSaveInstanceState");
    super.onSaveInstanceState(outState);
  }

  /**
   * Only pages 0 and 1 are updated; page 2 is never refreshed here. If a page is not registered or
   * has another type, the exception is caught and that page is skipped.
   */
  public void refreshAirQualityInfo(AQLocation airInfoLocation) {
    try {
      UrbanPollutionFragment pollutionFragment = (UrbanPollutionFragment) mAdapter.getRegisteredFragment(0);
      pollutionFragment.refreshAirQualityInfo(airInfoLocation);
    } catch (Exception e) {
    }
    try {
      AirFragment airFragment = (AirFragment) mAdapter.getRegisteredFragment(1);
      airFragment.refreshAirQualityInfo(airInfoLocation);
    } catch (Exception e) {
    }
  }

  /**
   * Goes through the static pager, so it moves whichever pager was created last.
   */
  public void switchPanel(int page) {
    mPager.setCurrentItem(page);
  }

  // Adapter
  private class HomePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Maps page position to its live fragment. getItem and instantiateItem add entries and
     * destroyItem removes them, so a lookup returns null for pages that are not currently
     * instantiated.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<>();
    /**
     * Must stay in step with the cases in getItem, which handle positions 0 to 2.
     */
    private int mCount = 3;

    public HomePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    HomeFragment home;

    public void setHomeFragment(HomeFragment home) {
      this.home = home;
    }

    @Override public int getCount() {
      return mCount;
    }

    /**
     * Called only when the pager needs a new fragment for a position. Pages 0 and 1 receive the
     * home reference.
     */
    @Override public Fragment getItem(int position) {
      Fragment pollutionFragment;
      Fragment soundFragment;
      Fragment airFragment;
      switch (position) {
        case 0:
          pollutionFragment = new UrbanPollutionFragment();
          ((UrbanPollutionFragment) pollutionFragment).setHomeFragment(home);
          registeredFragments.put(position, pollutionFragment);
          return pollutionFragment;
        case 1:
          airFragment = new AirFragment();
          ((AirFragment) airFragment).setHomeFragment(home);
          registeredFragments.put(position, airFragment);
          return airFragment;
        case 2:
          soundFragment = new SoundFragment();
          // The sound page is not given the home reference.
          registeredFragments.put(position, soundFragment);
          return soundFragment;
        default:
          // Unreachable while getCount returns 3.
          return null;
      }
    }

    /**
     * Registers here as well, because fragments restored from saved state come back through this
     * method without a call to getItem.
     */
    @Override public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      registeredFragments.put(position, fragment);
      return fragment;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
      // Removing the entry first means later lookups return null instead of a fragment that is
      // being torn down.
      registeredFragments.remove(position);
      super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
      return registeredFragments.get(position);
    }
  }

  /**
   * Stores the running version name and the current time. commit writes synchronously, so the next
   * isUpdate check already sees the new version.
   */
  private void saveVersion() {
    ApplicationUtils appInfo = new ApplicationUtils();
    String version = appInfo.getAppVersionName(activity.getApplicationContext());

    SharedPreferences preferences =
      PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("current_version", version);
    editor.putLong("first_start_timestamp", System.currentTimeMillis());
    editor.commit();
  }

  private void displayUpdateDialog() {
    if (isUpdate(activity.getApplicationContext())) {
      // The version is saved before the dialog is shown, so the dialog appears once per version
      // change even if it is dismissed.
      saveVersion();

      AlertDialog updateDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setTitle(
        R.string.whatsnew_title)
          .setMessage(Html.fromHtml(getResources().getString(R.string.whatsnew_message)))
        .setCancelable(true)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          // Empty handler; AlertDialog buttons dismiss the dialog on their own.
          @Override public void onClick(DialogInterface dialog, int which) {
          }
        })
        .create();

      updateDialog.show();
    }
  }

  /**
   * Returns true only when the stored "first_start" flag is false and the stored version name
   * differs from the running one: stored A with running B gives true, A with A gives false. The
   * flag defaults to true, and this code never writes it, so unless other code sets it false the
   * result is false.
   */
  private boolean isUpdate(Context context) {

    ApplicationUtils appInfo = new ApplicationUtils();
    String version = appInfo.getAppVersionName(context);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String currentVersionName = preferences.getString("current_version", "");
    boolean isFirstStart = preferences.getBoolean("first_start", true);

    if (isFirstStart) {
      return false;
    } else {
      if (!version.equals(currentVersionName)) {
        return true;
      } else {
        return false;
      }
    }
  }

}
