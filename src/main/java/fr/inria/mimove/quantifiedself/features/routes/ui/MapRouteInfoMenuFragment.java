/*
 * Lets the user pick a departure, a destination and a city, then starts a route computation on the
 * shared map. Chosen points are kept in the default SharedPreferences under the FROM_ and TO_
 * keys, each as a float latitude, a float longitude and a description. The spinners read these
 * values on resume, the selection listeners and the map long-click listener write them, and the go
 * button reads them back to launch a RouteTask. Map state (gMap, the current location, the start
 * and end marker lists and the route controls view) lives in static fields of RoutesFragment. This
 * class also keeps its context, activity and spinners in static fields, so its static helpers work
 * only after onCreateView has stored them.
 */
package fr.inria.mimove.quantifiedself.features.routes.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.models.LatLon;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.AndroidUtils;
import fr.inria.mimove.quantifiedself.commons.utils.GeoUtils;
import fr.inria.mimove.quantifiedself.commons.utils.MapUtils;
import fr.inria.mimove.quantifiedself.commons.utils.PermissionUtils;
import fr.inria.mimove.quantifiedself.commons.utils.VibUtils;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;
import fr.inria.mimove.quantifiedself.features.routes.controlers.RouteTask;
import fr.inria.mimove.quantifiedself.features.routes.controlers.RoutingManager;
import fr.inria.mimove.quantifiedself.features.routes.models.City;
import fr.inria.mimove.quantifiedself.features.routes.models.CitySpinnerRow;
import fr.inria.mimove.quantifiedself.features.routes.models.RouteSpinnerRow;

import java.util.ArrayList;
import java.util.List;

public class MapRouteInfoMenuFragment extends Fragment {

	/**
	 * Item id of the disabled prompt row at position 0 of both route spinners; the adapters draw
	 * no icon for it and report it as not enabled.
	 */
	private static final long SPINNER_HINT_ID = 100;
	/**
	 * Row ids of the route spinners; RouteSpinnerArrayAdapter returns them from getItemId, so the
	 * selection listeners receive them as the id argument and branch on them.
	 */
	private static final long SPINNER_MAP_ID = 3;
	private static final long SPINNER_MY_LOCATION_ID = 1;
	private static final long SPINNER_ADDRESS_ID = 4;
	// shared preferences
	public static String FROM_ADDRESS_LAT = "FROM_ADDRESS_LAT";
	/**
	 * Preference keys for the stored endpoints; a null description under a DESC key means that
	 * endpoint has not been chosen yet.
	 */
	public static String FROM_ADDRESS_LON = "FROM_ADDRESS_LON";
	private static String FROM_ADDRESS_DESC = "FROM_ADDRESS_DESC";
	public static String TO_ADDRESS_LAT = "TO_ADDRESS_LAT";
	public static String TO_ADDRESS_LON = "TO_ADDRESS_LON";
	private static String TO_ADDRESS_DESC = "TO_ADDRESS_DESC";
	/**
	 * Holds the spinner position (not the index in the city list) of the last city the user
	 * picked, or -1 after setInitValues.
	 */
	private static String LAST_SELECTED_CITY = "LAST_SELECTED_CITY";

	/**
	 * Serves as the fragment tag and back-stack name in show and showInstance, and dismiss pops by
	 * the same name, so all three must keep using this value.
	 */
	private static final String TAG = "MapRouteragment";

	/**
	 * Static so that static helpers such as setInitValues, dismiss and the flag displays can reach
	 * them; each onCreateView overwrites them with the newest instance's context and activity.
	 */
	private static Context context;
	private static Main mainActivity;

	private static Activity activity;
	private SharedPreferences settings;
	private View view;
	/**
	 * Public static so other classes can reach the current spinners; each call to the setup
	 * methods replaces them.
	 */
	public static Spinner citySpinner;
	public static Spinner toSpinner;
	public static Spinner fromSpinner;
	/**
	 * Request codes passed to the activity's startActivityForResult, so the address search result
	 * is delivered to the hosting activity, not to this fragment.
	 */
	public static final int REQUEST_ADDRESS_FROM = 33;
	public static final int REQUEST_ADDRESS_TO = 34;
	private TextView routeGoButton;
	public static final String SELECT_ADDRESS_ORIGIN = "SELECT_ADDRESS_ORIGIN";
	private View mainView;
	/**
	 * Id of the extra row inserted at position 1 to show a stored address description that is not
	 * the my-location text.
	 */
	public static final long SPINNER_START_ID = 5;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 35;

	/**
	 * Inflates the panel, caches context, activity and preferences in fields, and wires the go,
	 * cancel and background-tap handlers. The activity is cast to Main, so hosting this fragment
	 * in any other activity throws ClassCastException.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.plan_route_info, container, false);
		context = getContext();
		activity = getActivity();
		mainActivity = (Main)activity;
		settings = PreferenceManager.getDefaultSharedPreferences(context);

		routeGoButton = (TextView) view.findViewById(R.id.map_go_route_button);
		routeGoButton.setCompoundDrawablesWithIntrinsicBounds( ContextCompat.getDrawable(
				context, R.drawable.ic_action_search), null, null, null);
		// Tints the search icon that was set just above; getCompoundDrawables()[0] is the left
		// drawable.
		routeGoButton.getCompoundDrawables()[0].setColorFilter(ContextCompat
				.getColor(context, R.color.color_myloc_distance), PorterDuff.Mode.MULTIPLY);

		routeGoButton.setText(getResources().getString(R.string.find_best_route));
		routeGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Any route already drawn is cleared before the stored endpoints are read, even
				// when one of them turns out to be missing.
				AnalyticsUtils.sendEventStatistic(context, "Clicks", "Request route", null);
				RoutesFragment.clearCurrentRoute();

				// calculate route
				float flat = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LAT, 0);
				float flon = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LON, 0);
				String fname = settings.getString(MapRouteInfoMenuFragment.FROM_ADDRESS_DESC, null);
				float tlat = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LAT, 0);
				float tlon = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LON, 0);
				String tname = settings.getString(MapRouteInfoMenuFragment.TO_ADDRESS_DESC, null);

				// Names are checked, not coordinates, because setInitValues writes 0,0 with a null
				// name. A missing departure shows one toast and a missing destination another, and
				// no task is started.
				if (fname == null) {
					Toast toast = Toast.makeText(context, 
							activity.getResources().getString(R.string.mark_first_location_first), 
							Toast.LENGTH_SHORT);
					toast.show();            	
				} 
				else if (tname == null) {
					Toast toast = Toast.makeText(context, 
							activity.getResources().getString(R.string.mark_final_location_first), 
							Toast.LENGTH_SHORT);
					toast.show();            	
				} 
				else {
					// When an endpoint was chosen as my location, its coordinates are refreshed
					// from the latest known position and read back from preferences. Values
					// therefore pass through the float storage, for example a latitude of
					// 48.8566131 comes back rounded to a step of about 3.8e-6 degrees. If no
					// current location is known, the coordinates stored earlier are used.
					if (activity.getResources().getString(R.string.shared_string_my_location).equals(fname)
							&& RoutesFragment.mCurrentLocation != null) {
						LatLon latLon = new LatLon(RoutesFragment.mCurrentLocation.getLatitude(), 
								RoutesFragment.mCurrentLocation.getLongitude());
						MapRouteInfoMenuFragment.saveFromAddress(latLon, context,
								activity.getResources().getString(R.string.shared_string_my_location));
						flat = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LAT, 0);
						flon = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LON, 0);
					}
					if (activity.getResources().getString(R.string.shared_string_my_location).equals(tname)
							&& RoutesFragment.mCurrentLocation != null) {
						LatLon latLon = new LatLon(RoutesFragment.mCurrentLocation.getLatitude(), 
								RoutesFragment.mCurrentLocation.getLongitude());
						MapRouteInfoMenuFragment.saveToAddress(latLon, context, 
								activity.getResources().getString(R.string.shared_string_my_location));
						tlat = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LAT, 0);
						tlon = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LON, 0);		
					}
					// go search
					RoutesFragment.routeInfoControls.setVisibility(View.GONE);
					// Ends any map-selection mode, so long presses after a route request no longer
					// move the markers.
					RoutesFragment.gMap.setOnMapLongClickListener(null); //remove long click listener
					// RouteTask takes longitude before latitude for each endpoint, so the argument
					// order here is lon, lat, lon, lat.
					final RouteTask routingTask = new RouteTask(context, RoutesFragment.gMap, 
							flon, flat, tlon, tlat, "all");
					routingTask.execute("");
				}
			}
		});

		// A tap anywhere on the panel's root view that no child handles closes the panel, the same
		// as the cancel button.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		(view.findViewById(R.id.map_cancel_route_button)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {                
				dismiss();
			}
		});

		mainView = view.findViewById(R.id.main_view);		

		return view;
	}

	/**
	 * The route spinners are rebuilt from preferences on every resume, so changes made while the
	 * panel was hidden (map long click, address search) show up. The city spinner is filled only
	 * once WRITE_EXTERNAL_STORAGE is held; otherwise the permission is requested and
	 * onRequestPermissionsResult fills it on grant, and a denial leaves it empty.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setupToSpinner(mainView);
		setupFromSpinner(mainView);
		if (!PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
		} else {
			setupCitySpinner(mainView);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();     
	}

	//init values
	public static void setInitValues() {
		// Resets both endpoints to 0,0 with a null description, which removes the DESC keys, and
		// sets the city to -1. It uses the static context from the last onCreateView, and any
		// exception is caught and ignored, so in that case nothing is written.
		try {
			saveFromAddress(new LatLon(0, 0), context, null);
			saveToAddress(new LatLon(0, 0), context, null);
			saveLastSelectedCity(context, -1);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 until onCreateView has found main_view; after that it still returns 0 until the
	 * view has been laid out.
	 */
	public int getHeight() {
		if (mainView != null) {
			return mainView.getHeight();
		} else {
			return 0;
		}
	}

	public int getWidth() {
		if (mainView != null) {
			return mainView.getWidth();
		} else {
			return 0;
		}
	}

	/**
	 * Adds this instance to container_body under TAG with slide animations and a back-stack entry.
	 * commitAllowingStateLoss lets the commit go through even after the activity has saved its
	 * state.
	 */
	public void show(Main parent) {
		parent.getSupportFragmentManager().beginTransaction()
		.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, 
				R.anim.slide_in_bottom, R.anim.slide_out_bottom)
		.add(R.id.container_body, this, TAG).addToBackStack(TAG).commitAllowingStateLoss();
	}

	/**
	 * Same transaction as show, but on a new instance and with commit. commit throws if the
	 * activity state is already saved, and the catch turns that into a false result instead of a
	 * crash.
	 */
	public static boolean showInstance(Main parent) {
		try {
			MapRouteInfoMenuFragment fragment = new MapRouteInfoMenuFragment();
			parent.getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, 
					R.anim.slide_in_bottom, R.anim.slide_out_bottom)
			.add(R.id.container_body, fragment, TAG)
			.addToBackStack(TAG).commit();
		} catch (RuntimeException e) {
			return false;
		}
		return true;
	}

	/**
	 * Pops the back stack down to and including the entry named TAG, which removes this panel
	 * along with any entries added above it. Nothing happens if no instance has set mainActivity,
	 * and exceptions from the pop are ignored.
	 */
	public static void dismiss() {
		if (mainActivity != null) {
			try {
				mainActivity.getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
			}
		}
	}

	//save address methods
	public static void saveFromAddress(LatLon latlonPoint, Context ctx, String name) {
		// A null point leaves the stored departure unchanged. A null name removes the description
		// key, which the go button and setupFromSpinner read as "not chosen". commit writes
		// synchronously, so a read made right after this call, as in the go button, sees the new
		// values.
		if (latlonPoint != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putFloat(FROM_ADDRESS_LAT, (float)latlonPoint.getLatitude());
			editor.putFloat(FROM_ADDRESS_LON, (float)latlonPoint.getLongitude());
			editor.putString(FROM_ADDRESS_DESC, name);
			editor.commit();
		}
	}

	/**
	 * Destination counterpart of saveFromAddress, with the same null handling and synchronous
	 * commit.
	 */
	public static void saveToAddress(LatLon latlonPoint, Context ctx, String name) {
		if (latlonPoint != null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
			editor.putFloat(TO_ADDRESS_LAT, (float)latlonPoint.getLatitude());
			editor.putFloat(TO_ADDRESS_LON, (float)latlonPoint.getLongitude());
			editor.putString(TO_ADDRESS_DESC, name);
			editor.commit();
		}
	}

	/**
	 * Stores a spinner position, so 1 means the first city because row 0 is the prompt.
	 */
	public static void saveLastSelectedCity(Context ctx, int position) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putInt(LAST_SELECTED_CITY, position);
		editor.commit();
	}


	/**
	 * Adapter for the city spinner. It keeps ArrayAdapter's getItemId, which returns the position,
	 * so ids here are 0 for the prompt row and 1..n for the cities.
	 */
	public class CitySpinnerArrayAdapter extends ArrayAdapter<CitySpinnerRow> {
		public CitySpinnerArrayAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		/**
		 * Because ids equal positions, this disables only row 0, the prompt, in the drop-down
		 * list.
		 */
		@Override
		public boolean isEnabled(int position) {
			return (getItemId(position) != 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) super.getView(position, convertView, parent);
			CitySpinnerRow row = getItem(position);
			textView.setText(row.getText());
			textView.setTextColor(ContextCompat.getColorStateList(
					activity, android.R.color.primary_text_light));

			return textView;
		}

		/**
		 * Rows whose item id is not SPINNER_HINT_ID get an icon: the row's own drawable if it has
		 * one, otherwise a resource icon tinted dark gray. Every row is given 16dp of left
		 * padding.
		 */
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			long itemId = getItemId(position);
			TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
			CitySpinnerRow row = getItem(position);
			textView.setText(row.getText());
			if (itemId != SPINNER_HINT_ID) {
				Drawable icn = null;
				if (row.getIcon() != null ) {
					icn = row.getIcon();
				} else if (row.getIconId() > 0) {
					icn = getResources().getDrawable(row.getIconId());
					icn.setColorFilter(
							ContextCompat.getColor(context, R.color.darkGray), PorterDuff.Mode.MULTIPLY);
				}

				textView.setCompoundDrawablesWithIntrinsicBounds(icn, null, null, null);
				textView.setCompoundDrawablePadding(AndroidUtils.dpToPx(getActivity(), 16));
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);                
				textView.setCompoundDrawablePadding(0);
			}

			textView.setTextColor(ContextCompat.getColorStateList(
					activity, android.R.color.primary_text_light));
			textView.setPadding(AndroidUtils.dpToPx(getContext(), 16), 0, 0, 0);

			return textView;
		}


		/**
		 * Declares stable ids even though they are positions, so an item's id changes if rows are
		 * inserted before it.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Spinner helpers
	 */
	private Spinner setupCitySpinner(final View view) {
		// Row 0 is a prompt row with a null id, and each city follows in list order, so city list
		// index k sits at spinner position k+1. When the city list is null or empty, no adapter or
		// listener is installed and the spinner stays empty.
		citySpinner = (Spinner) view.findViewById(R.id.citySpinner);
		final List<CitySpinnerRow> cityActions = new ArrayList<CitySpinnerRow>();
		CitySpinnerRow defaultCity = new CitySpinnerRow(null, null, 
				activity.getResources().getString(R.string.select_location_spinner_default_text));		
		cityActions.add(defaultCity);

		List<City> cities = RoutingManager.getInstance().getCityList();
		int selectedPosition;
		if (cities != null && cities.size() > 0) {
			for (City c : cities) {
				CitySpinnerRow row = new CitySpinnerRow(c.getId(), null, c.getNameLocale());
				cityActions.add(row);
			}

			CitySpinnerArrayAdapter adapter = new CitySpinnerArrayAdapter(view.getContext());
			adapter.addAll(cityActions);

			// A result of -1 leaves the prompt row showing; any other value is a spinner position
			// and is selected directly.
			selectedPosition = selectAndZoomMapOnDefaultCity(cities);            
			if (selectedPosition == -1) {
				citySpinner.setPromptId(R.string.select_location_spinner_default_text);
				citySpinner.setAdapter(adapter);
			} else {
				citySpinner.setAdapter(adapter);
				citySpinner.setSelection(selectedPosition);
			}

			// The work is posted to the row view so it runs after the current layout pass, which
			// includes the programmatic setSelection above.
			citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View view, final int position, final long id) {
					if (view != null) {
						view.post(new Runnable() {
							@Override
							public void run() {
								// The id is the position here, so 0 means the prompt row, which is
								// ignored.
								if (id == 0) {
									return;
								}
								// Zooms only when the position differs from the stored one. For
								// example, if position 2 is stored and restored by setSelection,
								// nothing happens; if the user then picks 3, 3 is saved and the
								// map zooms to that city. The default of 0 matches the prompt row
								// when nothing is stored.
								int lastSelection = settings.getInt(LAST_SELECTED_CITY, 0);
								if (position != lastSelection) {
									saveLastSelectedCity(context, position);
									// Uses the row list built above, so position maps to the city
									// id without the one-row offset arithmetic.
									String cityId = cityActions.get(position).getId();
									City city = RoutingManager.getInstance().getCityById(cityId);
									MapUtils.zoomAtCity(context, RoutesFragment.gMap, city);									
								}
							}
						});
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		return citySpinner;
	}

	/**
	 * Returns the spinner position to select, or -1 for none; it does not move the map itself. A
	 * stored position is used if it is below cities.size(), and any larger value is treated as
	 * unset.
	 */
	private int selectAndZoomMapOnDefaultCity(List<City> cities) {
		int defaultCityIndex = settings.getInt(LAST_SELECTED_CITY, -1);
		Log.d(TAG, "defaultCityIndex " + defaultCityIndex);
		// stored index is out of range of the current city list
		if (defaultCityIndex >= cities.size()) {
			defaultCityIndex = -1;
		}
		
		// With no usable stored position, the best last known location is tested against every
		// city's bounding box. The loop does not stop at the first hit, so the last matching city
		// wins. For example, with three cities and a location inside the boxes of the first and
		// third, the result is 3.
		if (defaultCityIndex == -1) {			
			Location lastLocation = LocationManagerHelper.getInstance(context).getBestLastKnownLocation();
			// A latitude or longitude of exactly 0 is treated as having no location, and the
			// stored -1 is returned.
			if (lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0) {
				// Starts at 1 so the counter matches spinner positions, where row 0 is the prompt.
				int i = 1;
				for (City city : cities) {
					boolean matchLocation = GeoUtils.isInBoundingBox(new LatLng(
							lastLocation.getLatitude(), lastLocation.getLongitude()), 
							city.getTopleft(), city.getBottomright());
					if (matchLocation) {
						defaultCityIndex = i;
					}
					i += 1;
				}
			}			
		}
		return defaultCityIndex;
	}

	/**
	 * Adapter for the departure and destination spinners. Unlike the city adapter, it reports each
	 * row's own id, so the SPINNER_ constants reach the selection listeners unchanged whatever the
	 * row's position.
	 */
	public class RouteSpinnerArrayAdapter extends ArrayAdapter<RouteSpinnerRow> {
		public RouteSpinnerArrayAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		/**
		 * Only the prompt row, id 100, is disabled, so it can be shown but not picked from the
		 * list.
		 */
		@Override
		public boolean isEnabled(int position) {
			return (getItemId(position) != SPINNER_HINT_ID);
		}

		@Override
		public View getView ( int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) super.getView(position, convertView, parent);
			RouteSpinnerRow row = getItem(position);
			textView.setText(row.getText());
			textView.setTextColor(ContextCompat.getColorStateList(
					activity, android.R.color.primary_text_light));

			return textView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			long itemId = getItemId(position);
			TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
			RouteSpinnerRow row = getItem(position);
			textView.setText(row.getText());
			if (itemId != SPINNER_HINT_ID) {
				Drawable icn = null;
				if (row.getIcon() != null ) {
					icn = row.getIcon();
				} else if (row.getIconId() > 0) {
					icn = getResources().getDrawable(row.getIconId());
					icn.setColorFilter(ContextCompat.getColor(context, R.color.darkGray), 
							PorterDuff.Mode.MULTIPLY);
				}

				textView.setCompoundDrawablesWithIntrinsicBounds(icn, null, null, null);
				textView.setCompoundDrawablePadding(AndroidUtils.dpToPx(getActivity(), 16));
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);                
				textView.setCompoundDrawablePadding(0);
			}

			textView.setTextColor(ContextCompat.getColorStateList(
					activity, android.R.color.primary_text_light));
			textView.setPadding(AndroidUtils.dpToPx(getContext(), 16), 0, 0, 0);

			return textView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Spinner helpers
	 */
	private Spinner setupToSpinner(View view) {
		// Builds the destination rows in a fixed order: prompt, my location, select on map,
		// address search. A stored description may add one more row at position 1. The stored
		// coordinates are read before the adapter is set, for drawing the end flag.
		toSpinner = (Spinner) view.findViewById(R.id.ToSpinner);

		List<RouteSpinnerRow> toActions = new ArrayList<RouteSpinnerRow>();
		float tolat = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LAT, 0);
		float tolon = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LON, 0);

		RouteSpinnerRow row = new RouteSpinnerRow(SPINNER_HINT_ID, 
				R.drawable.ic_action_get_my_location, 
				activity.getResources().getString(R.string.route_descr_select_destination));		
		toActions.add(row);
		toActions.add(new RouteSpinnerRow(SPINNER_MY_LOCATION_ID, 
				R.drawable.ic_action_get_my_location, 
				activity.getResources().getString(R.string.shared_string_my_location)));
		toActions.add(new RouteSpinnerRow(SPINNER_MAP_ID, 
				R.drawable.ic_action_marker_dark, 
				activity.getResources().getString(R.string.shared_string_select_on_map)));
		toActions.add(new RouteSpinnerRow(SPINNER_ADDRESS_ID, 
				R.drawable.ic_action_home_dark, 
				activity.getResources().getString(R.string.shared_string_address) 
				+ getResources().getString(R.string.shared_string_ellipsis)));

		RouteSpinnerArrayAdapter adapter = new RouteSpinnerArrayAdapter(view.getContext());
		for (RouteSpinnerRow action : toActions) {
			adapter.add(action);            
		}

		// A null description leaves the prompt at position 0 showing. Any stored description
		// selects position 1 and redraws the end flag at the stored coordinates.
		String toDesc = settings.getString(TO_ADDRESS_DESC, null);
		if (toDesc == null) {
			toSpinner.setPromptId(R.string.route_descr_select_destination);
			toSpinner.setAdapter(adapter);            
		} else {
			if (!activity.getResources().getString(R.string.shared_string_my_location).equals(
					settings.getString(TO_ADDRESS_DESC, null))) {
				// add own last address in spinner
				adapter.insert(new RouteSpinnerRow(SPINNER_START_ID, 
						R.drawable.ic_action_get_my_location, settings.getString(TO_ADDRESS_DESC, null)), 1);
			} 
			toSpinner.setAdapter(adapter);
			// Position 1 is the inserted stored-address row when one was added, and otherwise the
			// my-location row, because the stored name equals the my-location text.
			toSpinner.setSelection(1);
			displayEndFlag(new LatLon(tolat, tolon));
		}

		// Every branch runs inside view.post, so it executes after the selection has been laid
		// out.
		toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, final View view, int position, final long id) {
				if (view == null) {
					return;
				}
				view.post(new Runnable() {
					@Override
					public void run() {
						// Saves the current position as the destination under the my-location name
						// and moves the end flag there; nothing changes when no location is known
						// yet.
						if (id == SPINNER_MY_LOCATION_ID) {
							if (RoutesFragment.mCurrentLocation != null) {
								LatLon latLon = new LatLon(RoutesFragment.mCurrentLocation.getLatitude(), 
										RoutesFragment.mCurrentLocation.getLongitude());
								MapRouteInfoMenuFragment.saveToAddress(latLon, context, 
										activity.getResources().getString(R.string.shared_string_my_location));
								MapRouteInfoMenuFragment.displayEndFlag(new LatLon(RoutesFragment.mCurrentLocation.getLatitude(), 
										RoutesFragment.mCurrentLocation.getLongitude()));                    
							}
						} else if (id == SPINNER_MAP_ID) {
							// Switches the map into selection mode: shows the tip (unless turned
							// off), closes the panel, hides the route controls, clears any route,
							// and installs a long-click listener that places the end marker.
							displayTipForLongPress();
							dismiss();
							RoutesFragment.routeInfoControls.setVisibility(View.GONE);  
							RoutesFragment.clearCurrentRoute();
							RoutesFragment.gMap.setOnMapLongClickListener(getLongClickListenerForMapSeletion(
									RoutesFragment.gMap, 1)); //1 for end marker
						} else if (id == SPINNER_ADDRESS_ID) {
							// Opens address search with origin 1 (destination) and
							// REQUEST_ADDRESS_TO. The request goes through the activity, so the
							// result is handled there.
							Intent intent = new Intent(context, SearchAddressActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.putExtra(SELECT_ADDRESS_ORIGIN, 1);
							getActivity().startActivityForResult(intent, REQUEST_ADDRESS_TO);
						} else if (id == SPINNER_START_ID) {
							// An inserted row can have empty text when the stored description was
							// empty, for example after a long press whose address lookup returned
							// "". In that case the name is looked up again from the stored
							// coordinates, saved, and shown in the row; coordinates of exactly 0
							// are skipped.
							TextView tv = (TextView) view;
							String currentSpinnerName = tv.getText().toString();
							if (currentSpinnerName.equals("")) {
								float lat = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LAT, 0);
								float lon = settings.getFloat(MapRouteInfoMenuFragment.TO_ADDRESS_LON, 0);
								if (lat != 0 && lon != 0) {
									LatLon latLonPoint = new LatLon(lat, lon);
									String descr = GeoUtils.getCompleteAddressString(latLonPoint, context);
									if (!descr.equals("")) {
										MapRouteInfoMenuFragment.saveToAddress(latLonPoint, context, descr);
										tv.setText(descr);
									}
								}
							}
						}
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		return toSpinner;
	}

	/**
	 * Builds a non-cancelable dialog explaining long-press selection, but shows it only while the
	 * long_press_map_route preference is true, which is the default.
	 */
	private void displayTipForLongPress() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.tip_long_press_dialog, null);
		final CheckBox cb = (CheckBox) view.findViewById(R.id.skip);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setMessage(context.getString(R.string.long_press_info_text));			
		// Pressing OK with the skip box checked stores false, so the tip is not shown again.
		// Unchecked stores true.
		builder.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				settings.edit().putBoolean("long_press_map_route", !cb.isChecked()).commit();
			}
		});
		if (settings.getBoolean("long_press_map_route", true)) {
			builder.show();
		}
	}

	/**
	 * Mirror of setupToSpinner for the departure: same row order and ids, same insertion at
	 * position 1 of a stored non-my-location description, and the start flag instead of the end
	 * flag.
	 */
	private Spinner setupFromSpinner(View view) {

		List<RouteSpinnerRow> fromActions = new ArrayList<RouteSpinnerRow>();
		float flat = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LAT, 0);
		float flon = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LON, 0);
		RouteSpinnerRow row = new RouteSpinnerRow(SPINNER_HINT_ID, 
				R.drawable.ic_action_get_my_location, 
				activity.getResources().getString(R.string.route_descr_select_departure));		
		fromActions.add(row);
		fromActions.add(new RouteSpinnerRow(SPINNER_MY_LOCATION_ID, 
				R.drawable.ic_action_get_my_location, 
				activity.getResources().getString(R.string.shared_string_my_location)));
		fromActions.add(new RouteSpinnerRow(SPINNER_MAP_ID, 
				R.drawable.ic_action_marker_dark, 
				activity.getResources().getString(R.string.shared_string_select_on_map)));
		fromActions.add(new RouteSpinnerRow(SPINNER_ADDRESS_ID, 
				R.drawable.ic_action_home_dark, 
				activity.getResources().getString(R.string.shared_string_address) 
				+ getResources().getString(R.string.shared_string_ellipsis)));

		// Read once and kept final. A null value means no departure has been chosen since the last
		// reset.
		final String startName = settings.getString(FROM_ADDRESS_DESC, null);

		fromSpinner = (Spinner) view.findViewById(R.id.FromSpinner);
		RouteSpinnerArrayAdapter adapter = new RouteSpinnerArrayAdapter(view.getContext());
		for (RouteSpinnerRow action : fromActions) {
			adapter.add(action);            
		}

		if (startName == null) {
			fromSpinner.setPromptId(R.string.route_descr_select_departure);
			fromSpinner.setAdapter(adapter);
		} else {
			if (!activity.getResources().getString(R.string.shared_string_my_location).equals(
					settings.getString(FROM_ADDRESS_DESC, null))) {
				// add own last address in spinner
				adapter.insert(new RouteSpinnerRow(SPINNER_START_ID, 
						R.drawable.ic_action_get_my_location, settings.getString(FROM_ADDRESS_DESC, null)), 1);

			} 
			fromSpinner.setAdapter(adapter);
			// As with the destination, position 1 is either the stored-address row or the
			// my-location row.
			fromSpinner.setSelection(1);
			displayStartFlag(new LatLon(flat, flon));
		}

		fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, final View view, int position, final long id) {
				// The selected view can be null, for example when nothing is laid out yet. The
				// destination spinner checks it as well.
				if (view != null) {
					view.post(new Runnable() {
						@Override
						public void run() {
							// Saves the current position as the departure under the my-location
							// name and moves the start flag; nothing happens without a known
							// location.
							if (id == SPINNER_MY_LOCATION_ID) {
								if (RoutesFragment.mCurrentLocation != null) {
									LatLon latLon = new LatLon(RoutesFragment.mCurrentLocation.getLatitude(), 
											RoutesFragment.mCurrentLocation.getLongitude());
									MapRouteInfoMenuFragment.saveFromAddress(latLon, context, 
											activity.getResources().getString(R.string.shared_string_my_location));
									MapRouteInfoMenuFragment.displayStartFlag(new LatLon(
											RoutesFragment.mCurrentLocation.getLatitude(), 
											RoutesFragment.mCurrentLocation.getLongitude()));
								}

							} else if (id == SPINNER_MAP_ID) { //map
								// Same selection-mode switch as the destination spinner, with
								// index 0 so the long press places the start marker.
								displayTipForLongPress();
								dismiss();
								RoutesFragment.routeInfoControls.setVisibility(View.GONE);  
								RoutesFragment.clearCurrentRoute();
								RoutesFragment.gMap.setOnMapLongClickListener(getLongClickListenerForMapSeletion(
										RoutesFragment.gMap, 0)); //0 for start marker
							} else if (id == SPINNER_ADDRESS_ID) { //address
								// Origin 0 and REQUEST_ADDRESS_FROM mark the search result as the
								// departure for the activity that receives it.
								Intent intent = new Intent(context, SearchAddressActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.putExtra(SELECT_ADDRESS_ORIGIN, 0);
								getActivity().startActivityForResult(intent, REQUEST_ADDRESS_FROM);
							} else if (id == SPINNER_START_ID) { //start name
								TextView tv = (TextView) view;
								String currentSpinnerName = tv.getText().toString();
								if (currentSpinnerName.equals("")) {
									// compute the name from the stored position
									float lat = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LAT, 0);
									float lon = settings.getFloat(MapRouteInfoMenuFragment.FROM_ADDRESS_LON, 0);
									if (lat != 0 && lon != 0) {
										LatLon latLonPoint = new LatLon(lat, lon);
										String descr = GeoUtils.getCompleteAddressString(latLonPoint, context);
										if (!descr.equals("")) {
											MapRouteInfoMenuFragment.saveFromAddress(latLonPoint, context, descr);
											tv.setText(descr);
										}
									}
								}
							}
						}
					});
				}
			}			

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		return fromSpinner;
	}

	//Listeners for map long click
	GoogleMap.OnMapLongClickListener getLongClickListenerForMapSeletion(final GoogleMap gMap, 
			final int index) {
		// Each long press vibrates, stores the pressed point with its looked-up address as the
		// chosen endpoint, replaces the old marker with a new one, and reopens the panel through
		// showInstance. The listener stays installed after that, so further long presses keep
		// moving the same endpoint until the go button removes it.
		return new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng latLng) {
				VibUtils.vibrateOK(context);
				MarkerOptions marker = new MarkerOptions();
				marker.position(latLng);                
				// Anchor (0, 1) pins the marker image's bottom-left corner to the pressed point.
				marker.anchor(0, 1);
				// index 0 updates the departure and start markers; any other value updates the
				// destination and end markers.
				if (index == 0) { //for start marker
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.startpoint));
					saveFromAddress(new LatLon(latLng.latitude, latLng.longitude), context, 
							GeoUtils.getCompleteAddressString(new LatLon(latLng.latitude, 
									latLng.longitude), context));
					Log.d(TAG, "startMarkers=" + RoutesFragment.startMarkers.size());
					// Every start marker on the map is removed and the list cleared before the new
					// one is added, so the list ends up holding exactly one marker.
					for (Marker m : RoutesFragment.startMarkers) {
						m.remove();
					}
					RoutesFragment.startMarkers.clear();
					RoutesFragment.startMarkers.add(gMap.addMarker(marker));                    
				} else { //for finish marker                
					marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.endpoint));
					saveToAddress(new LatLon(latLng.latitude, latLng.longitude), context, 
							GeoUtils.getCompleteAddressString(new LatLon(
									latLng.latitude, latLng.longitude), context));
					Log.d(TAG, "endMarkers=" + RoutesFragment.endMarkers.size());
					for (Marker m : RoutesFragment.endMarkers) {
						m.remove();
					}
					RoutesFragment.endMarkers.clear();
					RoutesFragment.endMarkers.add(gMap.addMarker(marker));
				}

				// Uses the static mainActivity from the last onCreateView to show a fresh panel,
				// which then rebuilds its spinners from the values just saved.
				MapRouteInfoMenuFragment.showInstance(mainActivity);
			}
		};
	}

	/**
	 * Removes every marker in RoutesFragment.startMarkers and leaves the list holding only the new
	 * flag at latLon, anchored at its bottom-left corner. It needs RoutesFragment.gMap to be set.
	 */
	public static void displayStartFlag(LatLon latLon) {
		Log.d(TAG, "displayStartFlag=");
		MarkerOptions marker = new MarkerOptions();
		marker.anchor(0, 1);
		marker.position(new LatLng(latLon.getLatitude(), latLon.getLongitude()));        
		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.startpoint));

		for (Marker m : RoutesFragment.startMarkers) {
			m.remove();
		}
		RoutesFragment.startMarkers.clear();
		RoutesFragment.startMarkers.add(RoutesFragment.gMap.addMarker(marker));        
	}

	/**
	 * End-point twin of displayStartFlag, working on RoutesFragment.endMarkers with the end-point
	 * icon.
	 */
	public static void displayEndFlag( LatLon latLon) {
		Log.d(TAG, "displayEndFlag=");
		MarkerOptions marker = new MarkerOptions();
		marker.anchor(0, 1);
		marker.position(new LatLng(latLon.getLatitude(), latLon.getLongitude()));        
		marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.endpoint));

		for (Marker m : RoutesFragment.endMarkers) {
			m.remove();
		}
		RoutesFragment.endMarkers.clear();
		RoutesFragment.endMarkers.add(RoutesFragment.gMap.addMarker(marker)); 
	}

	/**
	 * Handles the storage request made in onResume. Only a grant fills the city spinner, and an
	 * empty result array, which happens when the request is interrupted, is treated like a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setupCitySpinner(mainView);
			}
		}
	}
}
