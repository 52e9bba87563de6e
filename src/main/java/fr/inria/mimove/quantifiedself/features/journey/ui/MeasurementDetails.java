/*
 * Shows the stored details of one measurement, picked by the id in the launching intent, and lets
 * the user upload or delete it from the toolbar menu. onCreate reads the intent extras and loads
 * the measurement through MeasurementManager, then calls uiInit, which needs that load done first:
 * with no measurement it sets up only the back navigation and returns. Sending uploads the pending
 * copy, updates the status text and marks it uploaded through ExperimentHelper. Deleting removes
 * both the experiment copy and the pending copy, then finishes with the RELOAD_LIST result.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentMeasurementAdapter;

public class MeasurementDetails extends AppCompatActivity {

	/**
	 * Stays null when the lookup throws, which makes uiInit skip the menu and every detail field.
	 */
	private Measurement expMeasurement;
	private ImageButton _BT_Back;
	private ImageButton _BT_DeleteMeasurement;
	ApplicationUtils applicationUtils = new ApplicationUtils();
	private Intent myIntent;
	/**
	 * Falls back to 0 when the intent has no "measurementId" extra.
	 */
	private long id;
	private String experimentTag;
	private String experimentId;

	private static final String Tag = "MeasurementDetails";

	TextView experimentName;
	TextView noise;
	TextView bias;
	TextView measurementStatus;
	TextView measurementTime;
	TableRow measurementStatusTableRow;
	Context context;
    @Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		context = this;
		setContentView(R.layout.details);
		// Initialised with this activity before any menu handler calls its update or remove
		// methods.
		ExperimentHelper.getInstance().init(context);

		myIntent = getIntent();
		// The same id is used for the display lookup, the pending lookup, the upload status update
		// and both removals.
		id = myIntent.getLongExtra("measurementId", 0);
		experimentId = myIntent.getStringExtra("experimentId");
		experimentTag = myIntent.getStringExtra("experimentTag");
		try {
			expMeasurement = MeasurementManager.getInstance()
					.getExMeasurementById(id);
		} catch (Exception e) {
			expMeasurement = null;
		}
		uiInit();

	}

	private void uiInit() {

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.details));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		Drawable backArrow = toolbar.getNavigationIcon();
		// mutate() gives this icon its own drawable state, so the tint does not spread to other
		// users of the same drawable.
		backArrow.mutate().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_IN);
		toolbar.setNavigationIcon(backArrow);

		// Returning here leaves the layout's default field values and no send or delete actions.
		if (expMeasurement == null) {
			return;
		}

		toolbar.inflateMenu(R.menu.measurements_details_menu);

		// Item 0 is always tinted; item 1 is tinted only when the inflated menu has two items.
		toolbar.getMenu().getItem(0).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_ATOP);
		if(toolbar.getMenu().size() == 2) {
			toolbar.getMenu().getItem(1).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_ATOP);
		}
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_send) {
					new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(R.string.confirm_validate_title)
					.setCancelable(true).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
								}
							}).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int arg1) {
									Log.d(Tag, "validate id=" + id);
									// Uploads the pending copy found by experiment id and
									// measurement id, not the measurement shown on screen.
									SendDataHelper.getInstance().sendMeasurementToServer(MeasurementManager
                                            .getInstance().getPendingMeasurementById(experimentId, id));
									// The status text and the hidden send item change right after
									// the send call, without waiting for a server reply.
									measurementStatus.setText(getResources().getString(R.string.sent));
									toolbar.getMenu().getItem(0).setVisible(false);
									ExperimentHelper.getInstance().updateUploadStatusForExpMeasurement(id);
								}
							}).setMessage(R.string.confirm_validate_measurement).create().show();
				}

				if (item.getItemId() == R.id.action_delete) {

					new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
					.setTitle(R.string.confirm_delete_title).setCancelable(true)
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg1) {
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int arg1) {
									ExperimentHelper
									.getInstance()
									.removeExpMeasurement(id);
									// Both the experiment copy and the pending copy are removed,
									// so the measurement cannot be uploaded later.
									ExperimentHelper.getInstance().removePendingMeasurement(id);
									// Result code RELOAD_LIST is set on the parent activity when this one
									// is embedded, so the caller that started the flow gets the
									// deletion signal.
									if (getParent() == null) {
										setResult(ExperimentView.RELOAD_LIST, getIntent());
									} else {
										getParent().setResult(ExperimentView.RELOAD_LIST,
												getIntent());
									}
									// Finishing returns to the caller, which receives RELOAD_LIST
									// through the result set just above.
									finish();
								}
							})
					.setMessage(R.string.confirm_delete_message).create().show();
				}
				// Returns false for every item, including the two that were handled.
				return false;
			}
		});

		experimentName = (TextView) findViewById(R.id.experiment_name);
		experimentName.setText(experimentTag);

		noise = (TextView) findViewById(R.id.noiseLevel);
		// Shows the average minus the bias, rounded; for example, an average of 65.4 with a bias
		// of 2.0 gives 63.4, shown as "63" and the decibels label.
		noise.setText(Math.round(expMeasurement.get_noiseAverage() - expMeasurement.get_bias()) + " " + getResources().getString(R.string.decibels));


		bias = (TextView) findViewById(R.id.bias);
        bias.setText(expMeasurement.get_bias()+ " " + getResources().getString(R.string.decibels));


		measurementTime = (TextView) findViewById(R.id.measurementTime);
		measurementTime
				.setText(DateUtils.getLocaleDisplayDateFromDBDate(
						expMeasurement.get_startTime(), context));

		measurementStatus = (TextView) findViewById(R.id.status);

		// Shows the sent label when the upload flag is set, otherwise the not-sent label.
		measurementStatus.setText(expMeasurement.isUploadStatus() ? getResources().getString(R.string.sent) : getResources().getString(R.string.not_sent));

		TextView latitude = (TextView) findViewById(R.id.latitude);
		TextView longitude = (TextView) findViewById(R.id.longitude);
		TextView accuracy = (TextView) findViewById(R.id.accuracy);
		TextView source = (TextView) findViewById(R.id.source);
		String lat_text = "-";
		String lon_text = "-";
		String acc_text = "-";
		String source_text = "-";
		// A location with a latitude or longitude of exactly 0 counts as missing, so all four
		// location fields keep "-".
		if (expMeasurement.get_location() != null
				&& expMeasurement.get_location().getLatitude() != 0
				&& expMeasurement.get_location().getLongitude() != 0) {
			lat_text = String.valueOf(expMeasurement.get_location()
					.getLatitude());
			lon_text = String.valueOf(expMeasurement.get_location()
					.getLongitude());
			// The cast drops the fraction, so an accuracy of 12.7 shows as "12 m".
			acc_text = (int) expMeasurement.get_location().getAccuracy() + " m";
			// Network gives the network label, GPS then overrides with the gps label, and any
			// other provider keeps "-".
			source_text = expMeasurement.get_location().getProvider()
					.equals(LocationManager.NETWORK_PROVIDER) ? getResources().getString(R.string.network) : "-";
			source_text = expMeasurement.get_location().getProvider()
					.equals(LocationManager.GPS_PROVIDER) ? getResources().getString(R.string.gps) : source_text;
		}
		latitude.setText(lat_text);
		longitude.setText(lon_text);
		accuracy.setText(acc_text);
		source.setText(source_text);

		TextView activity = (TextView) findViewById(R.id.activity);
		if ((expMeasurement.getRecogActivity() != null)
				&& !expMeasurement.getRecogActivity().isEmpty()) {
			// Adds the confidence after the activity name; for example, a confidence of 80 appears
			// as " ( 80 % )".
			activity.setText(ApplicationUtils.getActivityNameToDisplay(context, expMeasurement
					.getRecogActivity())+ " ( "+ expMeasurement.getRecogConfidence()+" % )" );

		} else {
			activity.setText("-");
		}

		TextView proximity = (TextView) findViewById(R.id.proximity);

		proximity
				.setText(expMeasurement.isProximity() ? getResources().getString(R.string.active) : getResources().getString(R.string.inactive));

		// A measurement that is already uploaded cannot be sent again, so the send item is hidden.
		if (expMeasurement.isUploadStatus()) {
			toolbar.getMenu().getItem(0).setVisible(false);
		}

		measurementStatusTableRow = (TableRow) findViewById(R.id.measurementStatusTableRow);


		//Sensor info of Air Visual
		try {

			SensorInfo [] sensorsInfo = expMeasurement.getSensors();

			// Only the first sensor is checked, and the row is shown only when its id is the
			// AirVisual type.
			if (sensorsInfo != null && sensorsInfo.length > 0){
				SensorInfo sensor = sensorsInfo[0];
				if (sensor.getSensorId() == ExperimentMeasurementAdapter.SensorInfoUI.SENSOR_TYPE_AIRVISUAL) {
					TableRow tableRowSensor = (TableRow)findViewById(R.id.measurementDetailsAVRow);
					TextView measurementDetailsAVName = (TextView) findViewById(R.id.measurementDetailsAVName);
					TextView measurementDetailsAVInfo = (TextView) findViewById(R.id.measurementDetailsAVInfo);

					tableRowSensor.setVisibility(View.VISIBLE);
					measurementDetailsAVName.setText("AirVisual");

					String co2 = sensor.getSensorInfo().get("co2");
					String pm25 = sensor.getSensorInfo().get("pm25");
					String pm10 = sensor.getSensorInfo().get("pm10");
					String tempC = sensor.getSensorInfo().get("tempc");

					// The four values are joined with HTML line breaks, so Html.fromHtml renders
					// them on the four lines set below.
					String text = context.getResources().getString(R.string.pollutant_pm25) + " = " + pm25 + " " + context.getResources().getString(R.string.pollutant_pm25_unit) + "<br />" +
							context.getResources().getString(R.string.pollutant_pm10) + " = " + pm10 + " " + context.getResources().getString(R.string.pollutant_pm25_unit) + "<br />" +
							context.getResources().getString(R.string.pollutant_co2) + " = " + co2 + " " + context.getResources().getString(R.string.pollutant_co2_unit) + "<br />" +
							context.getResources().getString(R.string.pollutant_tempC) + " = " + tempC + " " + context.getResources().getString(R.string.pollutant_tempC_unit);

					measurementDetailsAVInfo.setLines(4);
					measurementDetailsAVInfo.setText(Html.fromHtml(text));

				}
			}
		}catch (Exception e){

		}
	}
}
