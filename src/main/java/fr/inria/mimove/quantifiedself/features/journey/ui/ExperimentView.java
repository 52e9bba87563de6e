/*
 * An Android activity that shows one experiment, chosen by the "experimentId" intent extra, in
 * three swipeable tabs: measurements, map and details. From the toolbar the user can edit the
 * experiment, share a capture of the map, or upload all stored measurements. MyPagerAdapter keeps
 * each live tab fragment by its position, so the toolbar handlers, onBackPressed and finish can
 * reach them. On back, if the experiment is marked for sending and has measurements not yet
 * uploaded, the activity offers to upload them. In every case it then returns the measurement
 * count and the start and last-measurement dates as a RESULT_OK result. finish removes the tab
 * fragments, cancels a notification and disconnects the location client opened in onCreate.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.AirVisualSensorConnector;
import fr.inria.mimove.quantifiedself.commons.utils.DialogUtils;
import fr.inria.mimove.quantifiedself.commons.utils.GeoUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.controlers.NoiseExperimentationMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the GoogleApiClient connection callbacks, but each of them only logs, so the location
 * client's state never changes what the activity does.
 */
public class ExperimentView extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	private static final String Tag = "ExperimentView";
	/**
	 * Set true in onCreate and onResume and false in onPause and onStop; being static, it holds
	 * whatever the last instance to change it wrote.
	 */
	public static boolean activityVisible;
	private Context context;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Request code for the edit screen; onActivityResult reloads the experiment only when this
	 * code comes back together with RESULT_OK.
	 */
	private int EDIT_EXPERIMENT = 1;
	/**
	 * Compared with the result code, not the request code, so any child activity that returns this
	 * value makes the measurements tab reload.
	 */
	public static final int RELOAD_LIST = 5345;
	public static final int MEASUREMENT_DETAILS = 234;
	public String currentExperimentTag;
	/**
	 * Static, so the fragments and the upload tasks read the same experiment object that onCreate
	 * and onActivityResult assign.
	 */
	public static Experiment experiment;
	public static String experiementId;
	private Intent myIntent;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 5555;
	public Toolbar bar;
	public PagerSlidingTabStrip tabs;
	public MyPagerAdapter adapter;
	public static ViewPager pager;
	public static NoiseExperimentationMonitor noiseHelper;
	public static boolean isAutomaticSamplingEnabled = false;
	public static boolean isAutomaticSamplingOngoing = false;
	/**
	 * Read from the intent (0 when absent) and written back into the result intent under the same
	 * key whenever the activity finishes.
	 */
	public static int nbMeasuremnts = 0;
	public static Boolean triggerSensing = true;
	public static RelativeLayout _RLV_Notification;
	public static ProgressBar _PGR_Notification;
	public boolean _topNotificationVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_experimentation);
		activityVisible = true;

		context = this;
		myIntent = getIntent();

		experiementId = myIntent.getStringExtra("experimentId");

		// The helper must be initialised with a context before getExperimentById is called on it.
		ExperimentHelper.getInstance().init(context);
		// The intent must carry an id that resolves to an experiment, because its name is read
		// without a null check a few lines below.
		experiment = ExperimentHelper.getInstance().getExperimentById(experiementId);

		nbMeasuremnts = myIntent.getIntExtra("nbMeasuremnts", 0);

		_RLV_Notification = (RelativeLayout) findViewById(R.id._RLV_TopNotification);
		_PGR_Notification = (ProgressBar) findViewById(R.id._PGR_Notification);

		SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(this);
		// Resets the stored start-automatic label to the localised start text each time the
		// activity opens; commit writes it synchronously, before the tabs are built.
		prefs1.edit()
				.putString("experimentation_button_start_automatic", context.getResources().getString(R.string.start_auto))
				.commit();

		// Keeps the soft keyboard hidden on entry and pans the window instead of resizing it when
		// the keyboard does open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Creates the adapter and pager here, so the adapter already exists before any toolbar
		// handler below dereferences it.
		uiInit();

		bar = (Toolbar) findViewById(R.id.toolbar);

		bar.setTitle(experiment.getName());
		bar.setTitleTextColor(ContextCompat.getColor(context, R.color.text));

		// Relies on the layout giving the toolbar a navigation icon, since the drawable is tinted
		// without a null check.
		Drawable navBar = bar.getNavigationIcon();
		navBar.setColorFilter(ContextCompat.getColor(context, R.color.text), PorterDuff.Mode.SRC_ATOP);
		bar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		bar.inflateMenu(R.menu.menu_edit_experiment);
		// Selects the icon by index, so it tints whatever the second entry of menu_edit_experiment
		// is; reordering the menu changes which icon is tinted.
		Drawable syncicon = bar.getMenu().getItem(1).getIcon();
		syncicon.setColorFilter(ContextCompat.getColor(context, R.color.text), PorterDuff.Mode.SRC_IN);

		bar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The item ids are checked one after another without else; each click matches at
				// most one of them, and the handler returns false in every case.
				if (item.getItemId() == R.id.action_edit) {
					Intent intent = new Intent(ExperimentView.this, EditExperimentActivity.class);
					intent.putExtra("experimentId", ExperimentView.experiementId);
					startActivityForResult(intent, EDIT_EXPERIMENT);
				}
				if (item.getItemId() == R.id.action_share) {
					// With the storage permission already granted the map is captured at once;
					// otherwise the request result comes back in onRequestPermissionsResult, which
					// captures it on grant.
					if (PermissionUtils.hasSelfPermission(ExperimentView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						shareMapViewForJourney();
					} else {
						PermissionUtils.requestPermission(ExperimentView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
					}
				}
				if (item.getItemId() == R.id.action_synchro) {
					// Can be null if page 0 has not been instantiated yet, which is why the task
					// only stops auto mode after a null check.
					final MainExperimentFragment fragment = (MainExperimentFragment) adapter.getRegisteredFragment(0);

					// Unlike onBackPressed, this sync uploads every stored measurement for the
					// experiment, whether or not it was already uploaded.
					List<Measurement> storedMeasurements = MeasurementManager.getInstance().loadMeasuremntsForExperiment("" + ExperimentView.experiementId);
					// Copied into a final list so the dialog callback and the background task
					// share one fixed list whose size sets the progress maximum.
					final List<Measurement> allMeasurements = new ArrayList<Measurement>();
					for(Measurement m : storedMeasurements)
						allMeasurements.add(m);
					AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
					builder.setTitle(R.string.dialog_synchro_title);
					builder.setMessage(context.getResources().getString(R.string.dialog_synchro_message));
					builder.setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					builder.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// onPreExecute runs on the UI thread, stops auto sampling and shows a
							// horizontal progress dialog. doInBackground sends the list off the UI
							// thread. onPostExecute returns the result and closes the activity, so
							// a sync always ends the screen.
							final AsyncTask<String, Void, Boolean> t = new AsyncTask<String, Void, Boolean>() {
								ProgressDialog dialog_progress = new ProgressDialog(context);

								@Override
								protected void onPreExecute() {
									//pause noise sensing
									if(fragment!=null)
										fragment.stopAutoMode();
									dialog_progress.setMessage(context.getResources().getString(R.string.sending_measurements_progress));
									dialog_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									dialog_progress.setCanceledOnTouchOutside(false);
									dialog_progress.setMax(allMeasurements.size());
									dialog_progress.show();
								}

								@Override
								protected Boolean doInBackground(String... params) {
									SendDataHelper.getInstance().sendContinuousSendTask(allMeasurements, new SendDataHelper.ContinuousProgressCallback() {
										@Override
										public void processed(int i) {
											// The bar is scaled against setMax, so with 10
											// measurements a value of 5 shows half full.
											dialog_progress.setProgress(i);
										}
									});
									// Always reports true, and onPostExecute does not read the
									// result, so the activity finishes the same way whatever the
									// send did.
									return true;
								}

								@Override
								protected void onPostExecute(Boolean result) {
									// getIntent() is the intent that started the activity, so the
									// result still carries its original extras, such as
									// experimentId, next to these values.
									getIntent().putExtra("nbMeasuremnts", nbMeasuremnts);
									// A null start time is sent back as an empty string, so the
									// caller receives a non-null "startDate" extra.
									String startDate = (ExperimentView.experiment.getStartTime()!=null) ? ExperimentView.experiment.getStartTime() : "";
									getIntent().putExtra("startDate", startDate);
									String lastMeasurementDate = (ExperimentView.experiment.getLastMeasurementDate()!=null) ? ExperimentView.experiment.getLastMeasurementDate() : "";
									// The last-measurement date is returned under the key
									// "lastMeasurementTime", with null turned into an empty
									// string.
									getIntent().putExtra("lastMeasurementTime", lastMeasurementDate);
									ExperimentView.this.setResult(Activity.RESULT_OK, getIntent());
									ExperimentView.this.finish();
								}
							};
							t.execute("");
						}
					});
					builder.create().show();

				}
				return false;
			}
		});

		// Finds the first TextView child of the toolbar, which holds the title, then centres it,
		// puts it in capitals and applies the bundled bold font. The loop stops after that first
		// match.
		for (int i = 0; i < bar.getChildCount(); i++) {
			final View c = bar.getChildAt(i);
			if (c instanceof TextView) {
				TextView textView = (TextView) c;
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setAllCaps(true);
				// A failure to load the font asset is only logged, and the title keeps its default
				// typeface.
				try {
					Typeface roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
					textView.setTypeface(roboto);
				} catch (Exception e) {
					Log.d(Tag, e.getMessage());
				}
				break;
			}
		}

		// get ready for airvis
		AirVisualSensorConnector.getInstance().scanInterfaces(false);

		Log.d(Tag,"connect mGoogleApiClient");
		// The client is built with this activity as listener for both callback kinds, connected at
		// once and disconnected in finish.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		mGoogleApiClient.connect();
	}


	public void onPause() {
		Log.d(Tag,"on pause");
		// The flag is cleared before super.onPause, so it is already false while the rest of the
		// pause runs.
		activityVisible = false;
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(Tag,"on stop");
		activityVisible = false;
		super.onStop();
	}

	@Override
	public void onResume() {
		Log.d(Tag,"on resume");
		activityVisible = true;
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(Tag,"activity result " + requestCode +" " + resultCode);

		// The list is refreshed only after its data is reloaded, so the list shows the new
		// measurements and not the old ones.
		if (resultCode == RELOAD_LIST) {
			Log.d(Tag,"reload data/adapter");
			MainExperimentFragment f=(MainExperimentFragment)adapter.getRegisteredFragment(0);
			f.loadMeasurementsData();
			f.refreshList();
		}
		if (resultCode == Activity.RESULT_OK && requestCode == EDIT_EXPERIMENT) {
			// The edit screen changed the stored experiment, so it is fetched again by id before
			// the title and the tabs are updated.
			experiment = ExperimentHelper.getInstance().getExperimentById(experiementId);
			bar.setTitle(experiment.getName());
			Log.d(Tag,"update view");
			// Because getItemPosition returns POSITION_NONE, this call destroys and rebuilds every
			// tab, so each one picks up the reloaded experiment.
			pager.getAdapter().notifyDataSetChanged();
		}
	}



	/*******************************************************************
	 * Press back action
	 *******************************************************************/
	@Override
	public void onBackPressed() {
		Log.d(Tag,"---= BACK PRESSED. Stopping services =---");
		final MainExperimentFragment fragment = (MainExperimentFragment)adapter.getRegisteredFragment(0);

		List<Measurement> all = MeasurementManager.getInstance().loadMeasuremntsForExperiment("" + experiementId);

		final List<Measurement> l = new ArrayList<Measurement>();

		// Keeps only measurements whose upload status is false; for example, 10 stored with 7
		// uploaded leaves 3, which also becomes the progress maximum.
		for (Measurement m : all) {
			if (!m.isUploadStatus()) {
				Log.d(Tag, "Add measurement for experiement " + m.getExperimentId());
				l.add(m);
			}
		}
		Log.d(Tag, "Found " + l.size() + " unsent measurements out of " + all.size() + " for experiement " + experiementId);
		// With sending disabled, or nothing pending, the screen stops sampling and returns its
		// result at once, without asking anything.
		if (!experiment.isSendToServer() || l.size() <= 0) {
			if(fragment!=null)
				fragment.stopAutoMode();

			getIntent().putExtra("nbMeasuremnts", nbMeasuremnts);
			String startDate = (experiment.getStartTime()!=null) ? experiment.getStartTime() : "";
			getIntent().putExtra("startDate", startDate);
			String lastMeasurementDate = (experiment.getLastMeasurementDate()!=null) ? experiment.getLastMeasurementDate() : "";
			getIntent().putExtra("lastMeasurementTime", lastMeasurementDate);

			this.setResult(Activity.RESULT_OK, getIntent());
			finish();
		}
		else {
			final int totalToSend = l.size();
			// Otherwise the user picks between Send and No send; touching outside does not dismiss
			// the dialog, though the back key still can.
			AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
					//set message and title
					.setTitle(getResources().getString(R.string.stop_experiment_dialog_title))
					.setMessage(getResources().getString(R.string.stop_experiment_dialog_message))
					.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							final AsyncTask<String, Void, Boolean> t = new AsyncTask<String, Void, Boolean>() {
								ProgressDialog dialog_progress = new ProgressDialog(context);

								@Override
								protected void onPreExecute() {
									//pause noise sensing
									if(fragment!=null)
										fragment.stopAutoMode();
									dialog_progress.setMessage(context.getResources().getString(R.string.sending_measurements_progress));
									dialog_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									dialog_progress.setCanceledOnTouchOutside(false);
									dialog_progress.setMax(totalToSend);
									dialog_progress.show();
								}

								@Override
								protected Boolean doInBackground(String... params) {
									// Only the pending measurements are uploaded here, not the
									// full stored list that the toolbar sync sends.
									SendDataHelper.getInstance().sendContinuousSendTask(l, new SendDataHelper.ContinuousProgressCallback() {
										@Override
										public void processed(int i) {
											dialog_progress.setProgress(i);
										}
									});
									return true;
								}

								@Override
								protected void onPostExecute(Boolean result) {
									getIntent().putExtra("nbMeasuremnts", nbMeasuremnts);
									String startDate = (ExperimentView.experiment.getStartTime()!=null) ? ExperimentView.experiment.getStartTime() : "";
									getIntent().putExtra("startDate", startDate);
									String lastMeasurementDate = (ExperimentView.experiment.getLastMeasurementDate()!=null) ? ExperimentView.experiment.getLastMeasurementDate() : "";
									getIntent().putExtra("lastMeasurementTime", lastMeasurementDate);

									ExperimentView.this.setResult(Activity.RESULT_OK, getIntent());
									ExperimentView.this.finish();
								}
							};
							t.execute("");

						}
					})
					.setNegativeButton(getResources().getString(R.string.no_send), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// No send returns the same result as the upload path, but the pending
							// measurements stay stored with their upload status unchanged.
							dialog.cancel();
							if(fragment!=null)
								fragment.stopAutoMode();

							getIntent().putExtra("nbMeasuremnts", nbMeasuremnts);
							String startDate = (experiment.getStartTime()!=null) ? experiment.getStartTime() : "";
							getIntent().putExtra("startDate", startDate);
							String lastMeasurementDate = (experiment.getLastMeasurementDate()!=null) ? experiment.getLastMeasurementDate() : "";
							getIntent().putExtra("lastMeasurementTime", lastMeasurementDate);

							ExperimentView.this.setResult(Activity.RESULT_OK, getIntent());
							finish();
						}
					})
					.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/*******************************************************************
	 * Finish action
	 *******************************************************************/
	@Override
	public void finish() {
		Log.d(Tag,"finish");
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification registered under Constants.stoppedJourneyNotificationID whenever
		// the activity closes, whichever path led here.
		notificationManager.cancel(Constants.stoppedJourneyNotificationID);
		// Each tab is removed in its own try block, so a position that is not registered, and so
		// yields null, does not stop the other removals; any exception is ignored.
		try {
			Fragment f = adapter.getRegisteredFragment(0);
			FragmentTransaction ft = f.getFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commit();
		}
		catch (Exception ex) {
		}
		try {
			Fragment f = adapter.getRegisteredFragment(1);
			FragmentTransaction ft = f.getFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commit();
		}
		catch (Exception ex) {
		}
		try {
			Fragment f = adapter.getRegisteredFragment(2);
			FragmentTransaction ft = f.getFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commit();
		}
		catch (Exception ex) {
		}
		Log.d(Tag,"mGoogleApiClient disconnect");
		// The location client is disconnected before super.finish, on every exit path, since both
		// the dialogs and the upload tasks end by calling finish.
		mGoogleApiClient.disconnect();
		super.finish();
	}

	/*******************************************************************
	 * GoogleApiClient-----------------------------------------------
	 *******************************************************************/
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(Tag,"onConnected");
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.d(Tag,"onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(Tag,"onConnectionFailed");
	}

	private void uiInit() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setShouldExpand(true);
		tabs.setTextColor(ContextCompat.getColor(context, R.color.text));
		tabs.setIndicatorColor(ContextCompat.getColor(context, R.color.text));

		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		// With three tabs, a limit of 2 keeps all pages alive from any position, so positions 0 to
		// 2 normally stay registered, which the share and finish code rely on.
		pager.setOffscreenPageLimit(2);

		pager.setAdapter(adapter);
		// The tab strip is bound after the pager has its adapter, because it reads the titles and
		// the count from that adapter.
		tabs.setViewPager(pager);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}

			@Override
			public void onPageSelected(int pos) {
				if (pos == 0) {
					MainExperimentFragment frag = (MainExperimentFragment)adapter.getRegisteredFragment(0);
				}

			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

	}

	/**
	 * registeredFragments maps a position to its live fragment. Fragments are added in getItem and
	 * in instantiateItem and removed in destroyItem, so a lookup returns null for a page that does
	 * not exist.
	 */
	public class MyPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The order of the titles must match the cases in getItem: 0 measurements, 1 map, 2
		 * details.
		 */
		private final String[] TITLES = {getResources().getString(R.string.measurements), getResources().getString(R.string.map), getResources().getString(R.string.details)};
		private SparseArray<Fragment> registeredFragments = new SparseArray<>();

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return mCount;
		}

		/**
		 * Field initialisers run in declaration order, so TITLES is already filled when this count
		 * of 3 is computed, even though it sits below getCount.
		 */
		private int mCount = TITLES.length;

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0: {
					MainExperimentFragment timeLineExperimentFragment = new MainExperimentFragment();
					registeredFragments.put(position, timeLineExperimentFragment);
					return timeLineExperimentFragment;
				}
				case 1: {
					NoiseMapExperimentFragment mapExperimentFragment = new NoiseMapExperimentFragment();
					registeredFragments.put(position, mapExperimentFragment);
					return mapExperimentFragment;
				}
				case 2: {
					ExperimentDetailsFragment detailsExperimentFragment = new ExperimentDetailsFragment();
					registeredFragments.put(position, detailsExperimentFragment);
					return detailsExperimentFragment;
				}
				// Not reached while getCount returns 3.
				default: {
					return null;
				}
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may hand back a fragment restored from saved state without calling getItem, so
			// registering it here keeps the map correct after a restore.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The entry is removed before super destroys the page, so lookups never return a
			// fragment that is being torn down.
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// Treats every page as changed, so notifyDataSetChanged destroys and recreates all of
			// them and never reuses stale ones.
			return POSITION_NONE;
		}
	}

	private void shareMapViewForJourney() {
		// Assumes the map tab is registered at position 1; its googleMap is captured together with
		// the experiment id.
		final NoiseMapExperimentFragment f = (NoiseMapExperimentFragment) adapter.getRegisteredFragment(1);
		GeoUtils.captureMapView(f.googleMap, context, experiementId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only this activity's storage request is handled; results for any other request code are
		// left to super.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: {
				// Assumes a single permission was requested, so only the first result is read; an
				// empty result array counts as not granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					shareMapViewForJourney();
				}
				else {
					DialogUtils.showOkDialogWithText(context, context.getString(R.string.shareMapViewFailed));
				}
				return;
			}
		}
	}
}
