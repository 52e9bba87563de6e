/*
 * Turns a list of ExpMeasurementObject into list rows, with one experiment_measure_item view per
 * measurement. getView reuses recycled views through a ViewHolder stored as the view's tag. It
 * then fills in the noise level, a color picked by noise category, id, date, localization, upload
 * status, an AQI value and, for the first attached sensor, its details. The sendToServer flag
 * given to the constructor decides whether upload status is shown at all. updateEntries and remove
 * change the backing list and call notifyDataSetChanged so the list redraws.
 */
package fr.inria.mimove.quantifiedself.features.journey.controlers;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.Noise;
import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;
import fr.inria.mimove.quantifiedself.commons.utils.ColorUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.models.ExpMeasurementObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExperimentMeasurementAdapter extends BaseAdapter {
    public Context context;
    public int checkedCount = 0;
    public List<ExpMeasurementObject> experimentObjects;
    public static ActionMode mMode;
    public boolean isActionModeShowing;
    LayoutInflater inflater;
    public boolean sendToServer;

    /**
     * Plain holder for a sensor's logo, id, name and key/value readings; getView reads only its
     * SENSOR_TYPE_AIRVISUAL constant.
     */
    public static class SensorInfoUI{
        /**
         * Compared with SensorInfo.getSensorId to choose the AirVisual display.
         */
        public static final int SENSOR_TYPE_AIRVISUAL = 1;

        int logoId = 0;
        int sensorId = 0;
        String sensorName = "";
        Map<String,String> sensorInfo = new HashMap<>();

        public int getLogoId() {
            return logoId;
        }

        public void setLogoId(int logoId) {
            this.logoId = logoId;
        }

        public int getSensorId() {
            return sensorId;
        }

        public void setSensorId(int sensorId) {
            this.sensorId = sensorId;
        }

        public String getSensorName() {
            return sensorName;
        }

        public void setSensorName(String sensorName) {
            this.sensorName = sensorName;
        }

        public Map<String,String> getSensorInfo() {
            return sensorInfo;
        }

        public void setSensorInfo(Map<String,String> sensorInfo) {
            this.sensorInfo = sensorInfo;
        }


    }


    /**
     * The list is stored, not copied, so remove also changes the caller's list.
     */
    public ExperimentMeasurementAdapter(Context context, List<ExpMeasurementObject> list, boolean sendToServerExperiment) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.experimentObjects = list;
        sendToServer = sendToServerExperiment;
    }

    @Override
    public int getCount() {
        return experimentObjects.size();
    }

    @Override
    public ExpMeasurementObject getItem(int position) {
        return experimentObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an item's id changes when an earlier item is removed.
        return position;
    }

    public void remove(ExpMeasurementObject object){
        experimentObjects.remove(object);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int index,View view,ViewGroup parent) {

        // Views are inflated and looked up only when no recycled view is passed in, which saves
        // repeated findViewById calls.
        if (view == null) {

            view = inflater.inflate(R.layout.experiment_measure_item, null);
            ViewHolder holder = new ViewHolder();
            holder.volumeAverage = (TextView) view.findViewById(R.id.noise);
            holder.levelIndicator = (ImageView) view.findViewById(R.id.Image);
            holder.unit = (TextView) view.findViewById(R.id.unit);
            holder.id = (TextView) view.findViewById(R.id.measurementId);
            holder.startTime = (TextView) view.findViewById(R.id.startTime);
            holder.localized = (TextView) view.findViewById(R.id.localized);
            holder.uploadStatus = (TextView) view.findViewById(R.id.upload_status);


            holder.aqiValue= (TextView) view.findViewById(R.id.aqi);

            // sensor info
            holder.sensorView = (LinearLayout) view.findViewById(R.id.sensorView);
            holder.sensorLogo  = (ImageView) view.findViewById(R.id.sensorLogo);
            holder.sensorName = (TextView) view.findViewById(R.id.sensorName);
            holder.sensorVal1= (TextView) view.findViewById(R.id.sensorVal1);
            holder.sensorVal2 = (TextView) view.findViewById(R.id.sensorVal2);

            view.setTag(holder);
        }

        ExpMeasurementObject item = getItem(index);
        ViewHolder holder = (ViewHolder) view.getTag();
        // Rounded to the nearest whole number; for example, 64.5 is shown as 65.
        holder.volumeAverage.setText(String.valueOf(Math.round(item.getVolumeAverage())));
        holder.levelIndicator.setBackgroundColor(getColorByNoiseAverage(item.getVolumeAverage()));
        holder.id.setText(String.valueOf(item.getId()));
        holder.startTime.setText(DateUtils.getLocaleDisplayDateFromDBDate(item.getStartTime(),context));

        String localizedText = String.valueOf(item.isLocalized());
        holder.localized.setText(localizedText);
        holder.uploadStatus.setText(String.valueOf(item.getUpload_status()));

        // With sending on, the upload status is bold until it equals the localized "sent" string.
        // Otherwise it is made INVISIBLE, which hides it but keeps its space.
        if(sendToServer){
            if(!context.getString(R.string.sent).equals(item.getUpload_status())){
                holder.uploadStatus.setTypeface(null, Typeface.BOLD);
            }
            else {
                holder.uploadStatus.setTypeface(null, Typeface.NORMAL);
            }

        }
        else {
            holder.uploadStatus.setVisibility(View.INVISIBLE);
        }

        // aqi if any
        if (getItem(index).getAqiValue() == 0){
            holder.aqiValue.setText("--");
        }
        else {
            holder.aqiValue.setText(String.valueOf(Math.round(getItem(index).getAqiValue())));
        }

        // sensor info if any
        holder.sensorView.setVisibility(View.GONE);
        // Any exception while reading sensors is swallowed, and the block stays hidden unless it
        // was already made visible.
        try {
            SensorInfo[] sensorInfo = item.getSensors();
            // Only the first sensor is displayed. A sensor that is not AirVisual still makes the
            // block visible, and the view keeps the logo and texts it already had.
            if (sensorInfo!=null && sensorInfo.length>=1){
                SensorInfo sensor = sensorInfo[0];

                if (sensor.getSensorId() == SensorInfoUI.SENSOR_TYPE_AIRVISUAL){
                    holder.sensorLogo.setImageResource(R.drawable.airvisual);
                    holder.sensorName.setText("AirVisual");
                    // A missing key yields null, which the string concatenation below prints as
                    // "null".
                    String co2 = sensor.getSensorInfo().get("co2");
                    String pm25 = sensor.getSensorInfo().get("pm25");
                    // Html.fromHtml lets the pollutant label and unit strings carry markup.
                    holder.sensorVal1.setText(Html.fromHtml(context.getResources().getString(R.string.pollutant_pm25) + ": " + pm25+ " "+ context.getResources().getString(R.string.pollutant_pm25_unit)));
                    holder.sensorVal2.setText(Html.fromHtml(context.getResources().getString(R.string.pollutant_co2) + ": " + co2+ " " + context.getResources().getString(R.string.pollutant_co2_unit)));
                }
                holder.sensorView.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){

        }

        return view;
    }

    /**
     * Replaces the list reference rather than copying it, then redraws.
     */
    public void updateEntries(List<ExpMeasurementObject> list){
        this.experimentObjects = list;
        this.notifyDataSetChanged();
    }


    /**
     * get color by noise average
     */
    private int getColorByNoiseAverage(float avg) {
        int color;

        // Classifies the value as an instant average and maps the four named categories, in order,
        // to threshold colors 1 to 4; any other category gets the fifth color.
        Constants.NOISE_TYPE noiseType = Noise.getNoiseType(avg, Constants.AVERAGE_TYPE.INSTANT);
        if (noiseType == Constants.NOISE_TYPE.QUIET) {
            color = ColorUtils.getThreshold1Color();
        } else if (noiseType == Constants.NOISE_TYPE.NORMAL) {
            color = ColorUtils.getThreshold2Color();
        } else if (noiseType == Constants.NOISE_TYPE.LOUD) {
            color = ColorUtils.getThreshold3Color();
        } else if (noiseType == Constants.NOISE_TYPE.VERY_LOUD) {
            color = ColorUtils.getThreshold4Color();
        } else {
            color = ColorUtils.getThreshold5Color();
        }

        return color;
    }

    /**
     * Views of one row, cached by getView as the row's tag.
     */
    static class ViewHolder {
        ImageView levelIndicator;
        TextView volumeAverage;
        TextView unit;
        TextView id;
        TextView startTime;
        TextView localized;
        TextView uploadStatus;

        TextView aqiValue;

        // sensor
        LinearLayout sensorView;
        ImageView sensorLogo;
        TextView sensorName;
        TextView sensorVal1;
        TextView sensorVal2;
    }
}
