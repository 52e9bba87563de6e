/*
 * Feeds a swipeable list of calibration measurements, each a map holding noise, reference and
 * difference strings. generateView builds a row and attaches a delete handler, and fillValues
 * fills the texts and stores the row's position in the delete button's tag. A delete removes the
 * entry at that position from SeriesFragment's shared measurement list and from the XML storage.
 * It then gives the series list a fresh adapter and recomputes the displayed bias.
 */
package fr.inria.mimove.quantifiedself.features.calibration.controlers;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.XmlUtils;
import fr.inria.mimove.quantifiedself.features.calibration.ui.Calibration;
import fr.inria.mimove.quantifiedself.features.calibration.ui.SeriesFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class CalibrationMeasurementAdapter extends BaseSwipeAdapter {
    private Activity context;
    /**
     * The list passed to the constructor replaces this empty default; rows read their values from
     * it by position.
     */
    private ArrayList<HashMap<String, String>> calibrationMeasurements = new ArrayList<>();
    private ViewPager pager;
    private XmlUtils xmlUtils = null;

    public CalibrationMeasurementAdapter(Activity context, ArrayList<HashMap<String, String>>
            calibrationMeasurements) {
        this.context = context;
        this.calibrationMeasurements = calibrationMeasurements;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row uses the same swipe layout id, whatever its position.
        return R.id.swipe;
    }

    @Override
    public View generateView(final int i, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.calibration_measurement_item, null);
        // Created on the first generated row and reused by every later delete through this
        // adapter.
        if (xmlUtils == null) {
            this.xmlUtils = new XmlUtils(context);
        }
        SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(i));
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                // When a row is swiped open, the trash icon plays a 500 ms Tada animation after a
                // 100 ms delay.
                YoYo.with(Techniques.Tada).duration(500).delay(100).playOn(layout.findViewById(R.id.trash));
            }
        });
        // The listener reads the row's current position from the tag set in fillValues.
        View.OnClickListener remListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                pager = (ViewPager) context.findViewById(R.id.pager_calib);
                Calibration.CalibPagerAdapter adapter = (Calibration.CalibPagerAdapter) pager.getAdapter();
                // The fragment registered at page 2 is cast to SeriesFragment; its list view and
                // bias label are updated below.
                SeriesFragment calibrationSeries = (SeriesFragment) adapter.getRegisteredFragment(2);
                SeriesFragment.measurements.remove(position);
                // A new adapter over this adapter's list rebinds every row, so the position tags
                // are rebuilt after the removal.
                CalibrationMeasurementAdapter adapter1 = new CalibrationMeasurementAdapter(context, calibrationMeasurements);
                calibrationSeries.lv.setAdapter(adapter1);
                calibrationSeries.estimatedBias.setText(String.valueOf(calibrationSeries.getBias(
                        SeriesFragment.measurements)) + " " + context.getResources().getString(R.string.decibels));
                // The same position is removed from the XML storage, so that storage and the
                // in-memory list must stay in the same order.
                xmlUtils.removeCalibrationMeasurement(position);
            }
        };
        v.findViewById(R.id.delete).setOnClickListener(remListener);
        return v;
    }

    @Override
    public void fillValues(int position, View convertView) {
        ((TextView) convertView.findViewById(R.id.scNoise)).setText(calibrationMeasurements.get(position).get("noise"));
        ((TextView) convertView.findViewById(R.id.reference)).setText(calibrationMeasurements.get(position).get("reference"));
        ((TextView) convertView.findViewById(R.id.difference)).setText(calibrationMeasurements.get(position).get("difference"));
        convertView.findViewById(R.id.delete).setTag(position);

    }

    @Override
    public int getCount() {
        return calibrationMeasurements.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns no item; rows read their data by position in fillValues instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }


}
