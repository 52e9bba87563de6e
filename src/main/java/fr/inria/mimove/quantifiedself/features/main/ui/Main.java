/*
 * Hosts the app's main screen. A navigation drawer and an optional bottom bar of icon buttons both
 * swap the fragment shown in the container, and both keep lastSelectedID, lastSelectedIcon, the
 * checked drawer item and the toolbar subtitle in step, so repeat taps are ignored and Back and
 * the info button know the current section. onCreate initialises the shared managers and prepares
 * two broadcast PendingIntents; when automatic sensing is enabled it schedules them as repeating
 * alarms, and onSharedPreferenceChanged starts or cancels those alarms and shows or hides bar
 * icons. After a delay, a background thread picks the tutorial, onboarding or one-time update
 * steps from preference flags.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.app.settings.ui.Settings;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.AndroidUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.features.calibration.ui.Calibration;
import fr.inria.mimove.quantifiedself.features.home.ui.HomeFragment;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.ui.Experimentation;
import fr.inria.mimove.quantifiedself.features.main.controlers.StartupActions;
import fr.inria.mimove.quantifiedself.features.map.ui.NoiseMap;
import fr.inria.mimove.quantifiedself.features.photo.ui.CameraActivity;
import fr.inria.mimove.quantifiedself.features.photo.ui.CameraFragment;
import fr.inria.mimove.quantifiedself.features.routes.ui.MapRouteInfoMenuFragment;
import fr.inria.mimove.quantifiedself.features.routes.ui.RouteInfoActivity;
import fr.inria.mimove.quantifiedself.features.routes.ui.RoutesFragment;
import fr.inria.mimove.quantifiedself.features.statistics.ui.StatisticsFragment;
import fr.inria.mimove.quantifiedself.receivers.AirAlarmReceiver;
import fr.inria.mimove.quantifiedself.receivers.SoundAlarmReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Main extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request code that onRequestPermissionsResult matches to handle the camera permission answer.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 35;
    private static final String Tag = "Main";
    private static final String FRAGMENT_TAG = "CURRENT_FRAGMENT";
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    Context context;
    /**
     * lastSelectedID holds the drawer menu id of the section on screen. The info button, drawer
     * close and repeat-tap checks all read it. lastSelectedIDPosition is written alongside it: 0
     * statistics, 1 map, 2 journey, 3 routes, 4 camera.
     */
    int lastSelectedID, lastSelectedIDPosition;
    ImageView _IMG_BackShadow;
    public static ProgressBar _PGR_Notification;
    public static RelativeLayout _RLV_Notification;
    /**
     * lastSelectedIcon is the bottom-bar button of the current section. Click handlers compare it
     * by reference to ignore a second tap on the section already shown.
     */
    ImageButton homeIcon, journeyIcon, mapIcon, statsIcon, routeIcon,photoIcon, lastSelectedIcon,infoIcon;
    LinearLayout actionBarLayout;
    FrameLayout containerLayout;
    View actionBarSeparator;
    //The main shared prefs
    SharedPreferences settings;
    //Alarm manager for managing sensing
    private AlarmManager manager;
    /**
     * Process-wide single-thread executors, created once when the class loads and shared through
     * these public static fields.
     */
    public static ExecutorService fetchAir1executor = Executors.newSingleThreadExecutor();
    public static ExecutorService fetchAir2executor = Executors.newSingleThreadExecutor();
    public static ExecutorService fetchAir3executor = Executors.newSingleThreadExecutor();


    /**
     * Static so both the alarm start and cancel paths use the same PendingIntents. Each onCreate
     * rebuilds them, and FLAG_CANCEL_CURRENT cancels whatever pending intent matched before.
     */
    private static PendingIntent soundPendingIntent;
    private static PendingIntent airPendingIntent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Set screen to fullscreen */
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            //Backwards compatibility to android jellybean
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // From Jelly Bean on, the decor view's system UI flag is what hides the status bar.
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        //Init measurement manager
        context = this;
        // The default preferences hold every flag this activity reads: sensing, bar icons,
        // first-start markers and the data-transfer answer.
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The singletons receive this activity as their context before any fragment or receiver
        // can use them.
        MeasurementManager.getInstance().init(context);
        AQManager.getInstance().init(context);
        // Registers this activity so changes made on the Settings screen reach
        // onSharedPreferenceChanged while Main is alive.
        PreferenceManager.getDefaultSharedPreferences(context)
                .registerOnSharedPreferenceChangeListener(this);
        ExperimentHelper.getInstance().init(context);
        //Prepare (but don't trigger the alarm yet for sound sensing)
        Intent soundIntent = new Intent(context, SoundAlarmReceiver.class);
        // Request codes 8000 and 8005 keep the sound and air broadcasts as two separate
        // PendingIntents, so each can be scheduled and cancelled on its own.
        soundPendingIntent = PendingIntent.getBroadcast(context, 8000, soundIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        //Prepare (but don't trigger the alarm yet for air sensing)
        Intent airIntent = new Intent(context, AirAlarmReceiver.class);
        airPendingIntent = PendingIntent.getBroadcast(context, 8005, airIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Since the PendingIntents were just replaced, the alarms are scheduled again here
        // whenever automatic sensing is already on. The default false means nothing is scheduled
        // until the user enables it.
        if (settings.getBoolean("automatic_sensing", false)) {
            startForegroundService();
        }

        /* UI elements */
        _RLV_Notification = (RelativeLayout) findViewById(R.id._RLV_TopNotification);
        _PGR_Notification = (ProgressBar) findViewById(R.id._PGR_Notification);
        // The top notification progress bar starts empty; the static field lets other code update
        // it.
        _PGR_Notification.setProgress(0);
        _IMG_BackShadow = (ImageView) findViewById(R.id._IMG_BackShadow);
        actionBarLayout = (LinearLayout) findViewById(R.id.action_bar);
        actionBarSeparator = findViewById(R.id.action_bar_separator);
        containerLayout = (FrameLayout) findViewById(R.id.container_body);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text));
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // The toolbar becomes the support action bar, whose title and subtitle later mark the
        // current section. onBackPressed compares that subtitle text to decide what Back does.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // This listener also uses infoIcon and the bar icons, which are assigned further down in
        // onCreate. They are set by the time a user can open the drawer and tap an item.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        drawerLayout.closeDrawers();
                        // A Java switch matches cases by value, not by position, so the leading
                        // default runs only for ids that no case lists, including the Today item.
                        switch (menuItem.getItemId()) {
                            // Shows the home fragment unless it is already current.
                            // lastSelectedIDPosition is left unchanged in this branch.
                            default:
                                // Selecting the section already shown does nothing, so its
                                // fragment is not rebuilt and not pushed onto the back stack
                                // again.
                                if (menuItem.getItemId() != lastSelectedID) {
                                    infoIcon.setVisibility(View.VISIBLE);
                                    lastSelectedID = menuItem.getItemId();
                                    Fragment todayFragment = new HomeFragment();
                                    setupFragment(todayFragment);
                                    getSupportActionBar().setTitle(getString(R.string.app_name));
                                    getSupportActionBar().
                                            setSubtitle(getString(R.string.today));
                                    lastSelectedIcon = homeIcon;

                                }
                                break;
                            case R.id.graphs:
                                if (menuItem.getItemId() != lastSelectedID) {
                                    // Statistics has no info screen, so the info button is hidden
                                    // while it is shown.
                                    infoIcon.setVisibility(View.GONE);
                                    lastSelectedID = menuItem.getItemId();
                                    lastSelectedIDPosition = 0;
                                    Fragment graphsFragment = new StatisticsFragment();
                                    setupFragment(graphsFragment);
                                    getSupportActionBar().setTitle(getString(R.string.app_name));
                                    getSupportActionBar().
                                            setSubtitle(getString(R.string.statistics));
                                    lastSelectedIcon = statsIcon;
                                }
                                break;
                            case R.id.map:
                                if (menuItem.getItemId() != lastSelectedID) {
                                    infoIcon.setVisibility(View.VISIBLE);
                                    lastSelectedID = menuItem.getItemId();
                                    lastSelectedIDPosition = 1;
                                    Fragment mapFragment = new NoiseMap();
                                    setupFragment(mapFragment);
                                    getSupportActionBar().setTitle(getString(R.string.app_name));
                                    getSupportActionBar().setSubtitle(getString(R.string.maps));
                                    lastSelectedIcon = mapIcon;
                                }
                                break;
                            case R.id.journey:
                                if (menuItem.getItemId() != lastSelectedID) {
                                    infoIcon.setVisibility(View.VISIBLE);
                                    lastSelectedID = menuItem.getItemId();
                                    lastSelectedIDPosition = 2;
                                    Fragment jourFragment = new Experimentation();
                                    setupFragment(jourFragment);
                                    getSupportActionBar().setTitle(getString(R.string.app_name));
                                    getSupportActionBar().setSubtitle(
                                            getString(R.string.experimentation_title));
                                    lastSelectedIcon = journeyIcon;
                                }
                                break;
                            case R.id.route:
                                if (menuItem.getItemId() != lastSelectedID) {
                                    infoIcon.setVisibility(View.VISIBLE);
                                    lastSelectedID = menuItem.getItemId();
                                    lastSelectedIDPosition = 3;
                                    Fragment routFragment = new RoutesFragment();
                                    setupFragment(routFragment);
                                    getSupportActionBar().setTitle(getString(R.string.app_name));
                                    getSupportActionBar().setSubtitle(getString(R.string.routes));
                                    lastSelectedIcon = routeIcon;
                                }
                                break;
                                // Items that open another activity leave lastSelectedID alone.
                                // When the drawer closes, the check mark goes back to the section
                                // still on screen.
                                case R.id.photo:
                                    startActivity(new Intent(context, CameraActivity.class));
                                break;
                            case R.id.calibration:
                                startActivity(new Intent(context, Calibration.class));
                                break;
                            case R.id.feedback:
                                // The message/rfc822 type steers the chooser toward mail apps; the
                                // subject and greeting text are prefilled.
                                Intent Email = new Intent(Intent.ACTION_SEND);
                                Email.setType("message/rfc822");
                                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                                Email.putExtra(Intent.EXTRA_SUBJECT, "[Ambiciti] Feedback");
                                Email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_hello));
                                startActivity(Intent.createChooser(Email, getResources().getString(R.string.email_chooser_title)));
                                break;
                            case R.id.credits:
                                startActivity(new Intent(context, CreditsActivity.class));
                                break;
                            case R.id.learnMore:
                                startActivity(new Intent(context, InfoActivity.class));
                                break;
                            case R.id.settings:
                                startActivity(new Intent(context, Settings.class));
                                break;
                        }
                        return true;
                    }
                }
        );

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                    // Re-checking lastSelectedID undoes the highlight a tap on an
                    // activity-launching item leaves behind, keeping the drawer in line with the
                    // fragment shown.
                    @Override
                    public void onDrawerClosed(View drawerView) {
                        navigationView.setCheckedItem(lastSelectedID);
                        super.onDrawerClosed(drawerView);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                    }
                };
        // The toggle both listens to the drawer and draws the toolbar's drawer button. syncState
        // aligns that button with the drawer's current open or closed state.
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        /* Show the setup guide after a delay */
        ScheduledExecutorService scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        // showSetupGuideFragment runs on this scheduler's own thread after
        // Constants.TIME_TO_SHOW_FIRST_START_DIALOG milliseconds, not on the UI thread. That is
        // why its dialog is posted back with runOnUiThread.
        scheduleTaskExecutor.schedule(new Runnable() {
            public void run() {
                showSetupGuideFragment();

            }
        }, Constants.TIME_TO_SHOW_FIRST_START_DIALOG, TimeUnit.MILLISECONDS);

        //Default selected fragment
        lastSelectedID = R.id.today;
        // Today is the starting section. Setting lastSelectedID first makes a later tap on Today
        // in the drawer a no-op.
        navigationView.setCheckedItem(lastSelectedID);
        // The initial HomeFragment also goes onto the back stack through setupFragment, under the
        // same simple-name tag that findFragmentByName looks up.
        setupFragment(new HomeFragment());
        getSupportActionBar().setTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(getString(R.string.today));

        //Bottom Action bar
        infoIcon = (ImageButton) findViewById(R.id.infoIcon);
        // The SRC_IN filter tints every opaque pixel of the icon with the text colour.
        infoIcon.setColorFilter(ContextCompat.getColor
                        (context, R.color.text),
                PorterDuff.Mode.SRC_IN);
        // Opens the explanation screen for the current section. lastSelectedID holds one value, so
        // at most one branch fires; for statistics and camera nothing opens.
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Rise info layering depending on where you are
                if (lastSelectedID == R.id.map) {
                    Intent intent = new Intent (context,MapInfoActivity.class);
                    startActivity(intent);
                }
                 if (lastSelectedID == R.id.journey) {
                    Intent intent = new Intent (context,JourneyInfoActivity.class);
                    startActivity(intent);
                }
                 if (lastSelectedID == R.id.today) {
                    Intent intent = new Intent (context,PollutionInfoActivity.class);
                     // Puts pollutantId 0 in the extra for the pollution info screen.
                     intent.putExtra("pollutantId",0);
                    startActivity(intent);
                }
                if (lastSelectedID == R.id.route) {
                    Intent intent = new Intent (context,RouteInfoActivity.class);
                    startActivity(intent);
                }
            }
        });
        infoIcon.setVisibility(View.VISIBLE);
        homeIcon = (ImageButton) findViewById(R.id.home);
        // The button is made visible only when its quick-access preference says so; otherwise it
        // keeps the visibility set by the layout.
        if (Settings.getFunctionVisibilityForQuickAccess(settings, "today_icon")) {
            homeIcon.setVisibility(View.VISIBLE);
        }
        lastSelectedIcon = homeIcon;
        homeIcon.setColorFilter(ContextCompat.getColor
                        (context, R.color.text),
                PorterDuff.Mode.SRC_IN);
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on Home resets it rather than being ignored. If the pager is off
                // page 0 it returns to page 0. If it is already on page 0 and the first drawer
                // item is unchecked, the drawer check and a fresh HomeFragment are restored.
                if (lastSelectedIcon == homeIcon) {
                    // The class's simple name is the tag setupFragment gave the fragment, so this
                    // finds the HomeFragment currently in the manager. When none is found, nothing
                    // happens.
                    HomeFragment homeFragment = (HomeFragment) findFragmentByName(new HomeFragment().getClass()
                            .getSimpleName());
                    if (homeFragment!=null) {
                        if (homeFragment.mPager.getCurrentItem() == 0) {
                            if (navigationView.getMenu().getItem(0).isChecked()==false) {
                                navigationView.getMenu().getItem(0).setChecked(true);
                                lastSelectedID = navigationView.getMenu().getItem(0).getItemId();
                                setupFragment(new HomeFragment());
                            }
                        } else {
                            homeFragment.mPager.setCurrentItem(0);
                        }
                    }
                } else {
                    lastSelectedIcon = homeIcon;
                    infoIcon.setVisibility(View.VISIBLE);
                    // Drawer menu item 0 is the Today entry. The bar buttons address menu items by
                    // index 0 to 4, so the menu order and these indices must match.
                    navigationView.getMenu().getItem(0).setChecked(true);
                    lastSelectedID = navigationView.getMenu().getItem(0).getItemId();
                    setupFragment(new HomeFragment());
                    getSupportActionBar().setTitle(getString(R.string.app_name));
                    getSupportActionBar().setSubtitle(getString(R.string.today));
                }
            }
        });

        statsIcon = (ImageButton) findViewById(R.id.statistics);
        if (Settings.getFunctionVisibilityForQuickAccess(settings, "statistics_icon")) {
            statsIcon.setVisibility(View.VISIBLE);
        }
        statsIcon.setColorFilter(ContextCompat.getColor
                        (context, R.color.text),
                PorterDuff.Mode.SRC_IN);
        statsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the section already shown returns at once; otherwise the bar mirrors the
                // drawer's statistics branch using menu item 1.
                if (lastSelectedIcon == statsIcon) return;
                lastSelectedIcon = statsIcon;
                infoIcon.setVisibility(View.GONE);
                navigationView.getMenu().getItem(1).setChecked(true);
                lastSelectedID = navigationView.getMenu().getItem(1).getItemId();
                lastSelectedIDPosition = 0;
                Fragment graphsFragment = new StatisticsFragment();
                setupFragment(graphsFragment);
                getSupportActionBar().setTitle(getString(R.string.app_name));
                getSupportActionBar().setSubtitle(getString(R.string.statistics));
            }
        });

        mapIcon = (ImageButton) findViewById(R.id.map);
        if (Settings.getFunctionVisibilityForQuickAccess(settings, "maps_icon")) {
            mapIcon.setVisibility(View.VISIBLE);
        }
        mapIcon.setColorFilter(ContextCompat.getColor
                        (context, R.color.text),
                PorterDuff.Mode.SRC_IN);
        mapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the statistics button, using menu item 2 and position 1 for the
                // noise map.
                if (lastSelectedIcon == mapIcon) return;
                lastSelectedIcon = mapIcon;
                infoIcon.setVisibility(View.VISIBLE);
                navigationView.getMenu().getItem(2).setChecked(true);
                lastSelectedID = navigationView.getMenu().getItem(2).getItemId();
                lastSelectedIDPosition = 1;
                setupFragment(new NoiseMap());
                getSupportActionBar().setTitle(getString(R.string.app_name));
                getSupportActionBar().setSubtitle(getString(R.string.maps));
            }
        });
        journeyIcon = (ImageButton) findViewById(R.id.journey);
        journeyIcon.setColorFilter(ContextCompat.getColor
                        (context, R.color.text),
                PorterDuff.Mode.SRC_IN);
        if (Settings.getFunctionVisibilityForQuickAccess(settings, "journey_icon")) {
            journeyIcon.setVisibility(View.VISIBLE);
        }
        journeyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern using menu item 3 and position 2 for the experimentation screen.
                if (lastSelectedIcon == journeyIcon) return;
                lastSelectedIcon = journeyIcon;
                infoIcon.setVisibility(View.VISIBLE);
                navigationView.getMenu().getItem(3).setChecked(true);
                lastSelectedID = navigationView.getMenu().getItem(3).getItemId();
                lastSelectedIDPosition = 2;
                setupFragment(new Experimentation());
                getSupportActionBar().setTitle(getString(R.string.app_name));
                getSupportActionBar().setSubtitle(getString(R.string.experimentation_title));
            }
        });

        routeIcon = (ImageButton) findViewById(R.id.route);
        if (Settings.getFunctionVisibilityForQuickAccess(settings, "routes_icon")) {
            routeIcon.setVisibility(View.VISIBLE);
        }
        routeIcon.setColorFilter(ContextCompat.getColor
                        (context, R.color.text),
                PorterDuff.Mode.SRC_IN);
        routeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern using menu item 4 and position 3 for the routes screen.
                if (lastSelectedIcon == routeIcon) return;
                lastSelectedIcon = routeIcon;
                infoIcon.setVisibility(View.VISIBLE);
                navigationView.getMenu().getItem(4).setChecked(true);
                lastSelectedID = navigationView.getMenu().getItem(4).getItemId();
                lastSelectedIDPosition = 3;
                setupFragment(new RoutesFragment());
                getSupportActionBar().setTitle(getString(R.string.app_name));
                getSupportActionBar().setSubtitle(getString(R.string.routes));
            }
        });

        photoIcon = (ImageButton) findViewById(R.id.photo);
        if (Settings.getFunctionVisibilityForQuickAccess(settings, "photo_icon")) {
            photoIcon.setVisibility(View.VISIBLE);
        }
        photoIcon.setColorFilter(ContextCompat.getColor
                        (context, R.color.text),
                PorterDuff.Mode.SRC_IN);
        photoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other bar buttons, photo opens a separate activity and changes none
                // of the selection state.
                startActivity(new Intent(context, CameraActivity.class));
            }
        });
        //Run the startup actions in the background
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(String... strings) {
                //The code to be executed in a background thread.
                StartupActions.execute(context);
                return true;
            }

            /**
             * invoked on the UI thread after the background computation finishes.
             * Do nothing..
             */
            @Override
            protected void onPostExecute(Boolean result) {
            }
        }.execute("");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Turning automatic sensing on schedules both repeating alarms and turning it off cancels
        // them. The value is read from the settings field, which points at the same default
        // preferences that raised the event.
        if (key.equals("automatic_sensing")) {
            boolean currentValue = settings.getBoolean("automatic_sensing", false);
            if (currentValue == true) {
                startForegroundService();
            } else if (currentValue == false) {
                stopForegroundService();
        }
        }
        // Only the visibility of the bar and separator changes here. The container's bottom margin
        // is computed in onResume, so it updates the next time the activity resumes.
        if (key.equals("bottom_action_bar")) {
            boolean showABar = settings.getBoolean("bottom_action_bar", true);
            if (showABar) {
                actionBarLayout.setVisibility(View.VISIBLE);
                actionBarSeparator.setVisibility(View.VISIBLE);
            } else {
                actionBarLayout.setVisibility(View.GONE);
                actionBarSeparator.setVisibility(View.GONE);
            }
        }
        // Each quick-access key toggles only its own bar button, with true as the default when the
        // key is absent.
        if (key.equals("today_icon")) {
            boolean showIcon = settings.getBoolean("today_icon", true);
            if (showIcon) {
                homeIcon.setVisibility(View.VISIBLE);
            } else {
                homeIcon.setVisibility(View.GONE);
            }
        }
        if (key.equals("statistics_icon")) {
            boolean showIcon = settings.getBoolean("statistics_icon", true);
            if (showIcon) {
                statsIcon.setVisibility(View.VISIBLE);
            } else {
                statsIcon.setVisibility(View.GONE);
            }
        }
        if (key.equals("maps_icon")) {
            boolean showIcon = settings.getBoolean("maps_icon", true);
            if (showIcon) {
                mapIcon.setVisibility(View.VISIBLE);
            } else {
                mapIcon.setVisibility(View.GONE);
            }
        }
        if (key.equals("journey_icon")) {
            boolean showIcon = settings.getBoolean("journey_icon", true);
            if (showIcon) {
                journeyIcon.setVisibility(View.VISIBLE);
            } else {
                journeyIcon.setVisibility(View.GONE);
            }
        }
        if (key.equals("routes_icon")) {
            boolean showIcon = settings.getBoolean("routes_icon", true);
            if (showIcon) {
                routeIcon.setVisibility(View.VISIBLE);
            } else {
                routeIcon.setVisibility(View.GONE);
            }
        }
        if (key.equals("photo_icon")) {
            boolean showIcon = settings.getBoolean("photo_icon", true);
            if (showIcon) {
                photoIcon.setVisibility(View.VISIBLE);
            } else {
                photoIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        Log.d(Tag, "onResume");
        super.onResume();
        // The container's bottom margin leaves room for the bottom bar. It is 40 dp only when the
        // bar is enabled and the Settings check reports at least one quick-access icon selected;
        // otherwise it is 0.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) containerLayout.getLayoutParams();
        if (settings.getBoolean("bottom_action_bar", true)) {
            actionBarLayout.setVisibility(View.VISIBLE);
            if (Settings.noQuickAcessIconSelected(settings)) {
                actionBarSeparator.setVisibility(View.GONE);
                params.bottomMargin = AndroidUtils.dpToPx(context,0);
            } else {
                actionBarSeparator.setVisibility(View.VISIBLE);
                params.bottomMargin = AndroidUtils.dpToPx(context,40);
            }
        } else {
            actionBarLayout.setVisibility(View.GONE);
            actionBarSeparator.setVisibility(View.GONE);
            params.bottomMargin = AndroidUtils.dpToPx(context,0);
        }
        containerLayout.setLayoutParams(params);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. On Today, it moves the pager to page 0 or asks to exit
        // from page 0. On routes with the info menu fragment on top, it dismisses that fragment.
        // From any other section it returns to Today instead of popping the back stack.
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
        } else if (getSupportActionBar().getSubtitle().equals(getString(R.string.today))) {
            // If no HomeFragment is registered under its simple-name tag, Back on Today does
            // nothing.
            HomeFragment homeFragment = (HomeFragment) findFragmentByName(new HomeFragment().getClass()
                    .getSimpleName());
            if (homeFragment != null) {
                //Exit from app with warning only if we are on the most left fragment
                //If not, navigate to the left fragment
                if (homeFragment.mPager.getCurrentItem() == 0) {
                    // Confirming exit closes the AQManager singleton before finishing the
                    // activity. Cancel just dismisses the dialog.
                    new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
                            .setTitle(R.string.exit_message)
                            .setMessage(R.string.exit_message_content)
                            .setCancelable(true)
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                            //cancel
                                        }
                                    })
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    AQManager.getInstance().close();
                                                    finish();
                                                }
                                    }).create().show();
                } else {
                    homeFragment.mPager.setCurrentItem(0);
                }
            }
        } else if (getSupportActionBar().getSubtitle().
                equals(getString(R.string.routes))
                && getCurrentFragment() instanceof MapRouteInfoMenuFragment) {
            MapRouteInfoMenuFragment mapFragment = (MapRouteInfoMenuFragment) getCurrentFragment();

            mapFragment.dismiss();
        } else {
            // Going back to Today rebuilds a HomeFragment and pushes it as a new back-stack entry
            // rather than popping the stack. All selection fields are reset to Today, including
            // lastSelectedIcon.
            infoIcon.setVisibility(View.VISIBLE);
            setupFragment(new HomeFragment());
            navigationView.getMenu().getItem(0).setChecked(true);
            lastSelectedID = navigationView.getMenu().getItem(0).getItemId();
            getSupportActionBar().setTitle(getString(R.string.app_name));
            getSupportActionBar().setSubtitle(getString(R.string.today));
            lastSelectedIcon = homeIcon;
        }
    }

    /**
     * Replaces whatever is in the container and tags the fragment with its simple class name,
     * which findFragmentByName relies on. The back-stack entry is named with the fully qualified
     * class name instead. commitAllowingStateLoss lets the switch go through even after the
     * activity state has been saved, at the cost of that transaction possibly being lost on
     * restore.
     */
    private void setupFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container_body, fragment,fragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Returns null when no fragment in the manager carries the given tag.
     */
    private Fragment findFragmentByName(String name) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        return (fragmentManager.findFragmentByTag(name));
    }

    /**
     * Reads the name of the newest back-stack entry and looks up a fragment tagged with that name.
     * It returns null when the stack is empty or no fragment has that tag.
     */
    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = null;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = fragmentManager.
                    getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
            String str = backEntry.getName();
            fragment = getSupportFragmentManager().findFragmentByTag(str);
        }
        return fragment;
    }

    /**
     * Chooses one of three paths from preference flags that all default to true. On a fresh
     * install, "first_start" is unset, so the first branch runs, clears the onboarding and
     * data-transfer flags and starts the tutorial. On the next launch the last branch runs, skips
     * the agreement because its flag is false, and runs the one-time update steps once each. A
     * user who already had "first_start" false but never saw onboarding goes through the middle
     * branch and also gets the agreement.
     */
    private void showSetupGuideFragment() {
            /* Show the tutorial on first app start, otherwise the update steps */
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPrefs.getBoolean("first_start", true)) {
                Log.d(Tag, "First start of the app");
                // Each flag is written with commit, which saves synchronously. Because this runs
                // on the scheduler thread, the UI thread is not blocked while it writes.
                sharedPrefs.edit().putBoolean("first_start", false).commit();
                sharedPrefs.edit().putBoolean("first_start_ambiciti", false).commit();
                sharedPrefs.edit().putBoolean("data_transfer_ambiciti", false).commit();

                /* Set the default bias for the microphone */
                try {
                    // Any exception from setting the default microphone bias is logged and
                    // ignored, so the first start goes on to the tutorial either way.
                    ApplicationUtils.initDefaultBias(context);
                    Log.d(Tag, "Default bias set");
                } catch (Exception e) {
                    Log.d(Tag, "Bias already set or unable to fetch default from network");
                }

                saveVersion();
                // On a fresh install the Marshmallow flag is cleared without showing
                // PermissionIntro, so only users updating into the last branch ever see that
                // screen.
                if (PermissionUtils.isMarshmallow()
                        && sharedPrefs.getBoolean("first_install_marshmalllow", true)) {
                    Log.d(Tag, "First install of the app marshmallow version");
                    sharedPrefs.edit().putBoolean("first_install_marshmalllow", false).commit();
                }
                /* Start the app tutorial */
                startActivity(new Intent(this, AppTutorial.class));
            } else if (sharedPrefs.getBoolean("first_start_ambiciti", true)) {
                sharedPrefs.edit().putBoolean("first_start_ambiciti", false).commit();

                /* Start Ambiciti special onboarding */
                Intent ambicitiIntent = new Intent(this, AmbicitiFirstInstallation.class);
                startActivity(ambicitiIntent);
                // The data-transfer flag stays true until the user answers the agreement dialog,
                // so the dialog is offered again on every start until then.
                if (sharedPrefs.getBoolean("data_transfer_ambiciti", true)) {
                    displayDataTransferAgreement();
                }
            } else {
                if (sharedPrefs.getBoolean("data_transfer_ambiciti", true)) {
                    displayDataTransferAgreement();
                }
                //Fix sleeping hours for update version of the app
                if (sharedPrefs.getBoolean("first_fix_sleeping_hour", true)) {
                    ApplicationUtils.fixSavedSleepingHours(context);
                    sharedPrefs.edit().putBoolean("first_fix_sleeping_hour", false).commit();
                }

                //Fix sending value of experiments for update version
                if (sharedPrefs.getBoolean("first_fix_send_to_server_experiments", true)) {
                    ExperimentHelper.getInstance().correctOldExperimentsSendToServerValue();
                    sharedPrefs.edit().putBoolean("first_fix_send_to_server_experiments", false).commit();
                }

                if (PermissionUtils.isMarshmallow()
                        && sharedPrefs.getBoolean("first_install_marshmalllow", true)) {
                    Log.d(Tag, "First update of the app marshmallow version");
                    sharedPrefs.edit().putBoolean("first_install_marshmalllow", false).commit();
                    startActivity(new Intent(this, PermissionIntro.class));
                }
        }
    }

    /**
     * Stores the current version name and the time of the first start as epoch milliseconds,
     * written together in a single commit.
     */
    private void saveVersion() {
        String appVersionName;
        new ApplicationUtils();
        appVersionName = ApplicationUtils.getAppVersionName(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("current_version", appVersionName);
        edit.putLong("first_start_timestamp", System.currentTimeMillis());
        edit.commit();
    }

    private void displayDataTransferAgreement() {
        // Called from the scheduler thread, so the dialog is built on the UI thread through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finished or destroyed Main has no window for the dialog; the flag stays set, so
                // the prompt comes at the next start.
                if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
                    return;
                // The dialog cannot be cancelled, so it stays until the user accepts or refuses.
                // Either answer sends the choice through SendDataHelper and clears the flag, which
                // stops the dialog from coming back.
                new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.data_transfert_title)
                        .setMessage(R.string.data_transfert_imaformation)
                        .setCancelable(false)
                        .setNegativeButton(R.string.refuse_transfer,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SendDataHelper.getInstance().snedOptInToServer(false);
                                        settings.edit().putBoolean("data_transfer_ambiciti",
                                                false).commit();
                                    }
                                })
                        .setPositiveButton(R.string.accept_transfer,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SendDataHelper.getInstance().snedOptInToServer(true);
                                        settings.edit().putBoolean("data_transfer_ambiciti",
                                                false).commit();
                                    }
                                }).create().show();
            }
        });
}

    /**
     * Both alarms first fire at the current time and then repeat at their own period from
     * Constants. Setting an alarm again with the same PendingIntent replaces the earlier one
     * instead of adding a second, so repeated calls do not duplicate sensing.
     */
    private void startForegroundService() {
        Log.d(Tag, "Start automated sensing");
        manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                Constants.AUTOMATIC_SENSING_PERIOD, soundPendingIntent);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                Constants.AIR_AUTOMATIC_SENSING_PERIOD, airPendingIntent);

    }

    /**
     * Cancels any alarm scheduled with either PendingIntent. With nothing scheduled, the cancel
     * calls change nothing.
     */
    private void stopForegroundService() {
            Log.d(Tag, "Stop automated sensing");
            manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.cancel(soundPendingIntent);
            manager.cancel(airPendingIntent);
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(Tag, "requestCode" + requestCode);
        // REQUEST_CHECK_SETTINGS is answered by resuming route location updates on RESULT_OK. Other
        // results are only logged.
        if (requestCode==RoutesFragment.REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d(Tag, "yes ok ");
                    // Location updates resume only when the user accepted the location settings
                    // request raised from RoutesFragment.
                    RoutesFragment.startLocationUpdates();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(Tag, "yes no ");
                    break;
                default:
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(Tag, "onDestroy");
        super.onDestroy();
        // Resets static state held by the route info and noise map classes, so a later Main starts
        // from their initial values.
        MapRouteInfoMenuFragment.setInitValues();
        NoiseMap.saveLastSelectedMode(false);

    }


    /**
     * Callback received when a permissions request has been completed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // Results of requesting the camera permission. If it is denied
                // the user gets informed that the feature may not run
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // INVISIBLE hides the info button but keeps its space in the bar, unlike GONE
                    // used elsewhere.
                    infoIcon.setVisibility(View.INVISIBLE);
                    lastSelectedIDPosition = 4;
                    // Menu item 5 is taken as the camera entry. The camera fragment then goes into
                    // the container like any other section, and lastSelectedIcon becomes the photo
                    // button.
                    navigationView.getMenu().getItem(5).setChecked(true);
                    lastSelectedID = navigationView.getMenu().getItem(5).getItemId();
                    setupFragment(new CameraFragment());
                    getSupportActionBar().setTitle(getString(R.string.app_name));
                    getSupportActionBar().setSubtitle(getString(R.string.photo_fragment_title));
                    lastSelectedIcon = photoIcon;
                }
                else if (grantResults.length > 0) {

                    // Check if the denied permission was set to not show again
                    if (shouldShowRequestPermissionRationale(permissions[0])) {
                        //User can see dialog
                        new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
                                .setMessage(R.string.fragment_camera_error)
                                .setCancelable(false)
                                .setNeutralButton(R.string.ok, null)
                                .create().show();
                    } else {
                        // Point the user to the permission settings
                        ApplicationUtils.showPermissionSettingsDialog(this,Manifest.
                                permission_group.CAMERA);
                    }

                }
                break;

            default:
                break;
        }
    }


}
