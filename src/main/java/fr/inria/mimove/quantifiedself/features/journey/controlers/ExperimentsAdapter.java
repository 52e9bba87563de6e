/*
 * Binds a list of ExperimentObject rows to the experiment_list_item layout, with a checkbox on
 * each row. Each row shows the title, description, id, measurement count and the first and last
 * measurement dates. A checkbox change writes the item's checked flag and updates checkedCount.
 * setActionMode then starts or finishes a contextual action mode on Experimentation.activity,
 * titled with that count. remove() edits the list passed to the constructor and refreshes the
 * views.
 */
package fr.inria.mimove.quantifiedself.features.journey.controlers;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.models.ExperimentObject;
import fr.inria.mimove.quantifiedself.features.journey.ui.Experimentation;

import java.util.List;

public class ExperimentsAdapter extends BaseAdapter {
	LayoutInflater inflater;
	public List<ExperimentObject> experimentObjects;
	public Context context;
	/**
	 * True from the moment setActionMode starts a mode until it finishes it, so a second mode is
	 * not started for each further checked row.
	 */
	public boolean isActionModeShowing;
	/**
	 * Number of rows checked through the checkboxes, kept in step by setCount; it is never
	 * decremented below zero.
	 */
	public int checkedCount = 0;
	/**
	 * Last action mode started by setActionMode, also published to Experimentation.mode so the
	 * activity side can reach it.
	 */
	public ActionMode mMode;

	public ExperimentsAdapter(Context context, List<ExperimentObject> experimentObjects) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.experimentObjects = experimentObjects;
		this.isActionModeShowing = false;
	}

	@Override
	public int getCount() { return experimentObjects.size();}


	@Override
	public ExperimentObject getItem(int position) {
		return experimentObjects.get(position);
	}


	@Override
	public long getItemId(int position) {return position;}


	public void remove(ExperimentObject object) {
		experimentObjects.remove(object);
		notifyDataSetChanged();
	}


	/**
	 * Reuses a recycled row and its cached ViewHolder when given one, otherwise inflates the
	 * layout and stores the holder in its tag; every field is then rebound from the item at
	 * position, so nothing from the previous item stays on screen.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.experiment_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.experimentTag);
			holder.desc = (TextView) convertView.findViewById(R.id.experimentDesc);
			holder.id = (TextView) convertView.findViewById(R.id.experimentId);
			holder.measurementsNb = (TextView) convertView.findViewById(R.id.mesurementsNb);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.selectBox);
			holder.startTime = (TextView) convertView.findViewById(R.id.startTime);
			holder.lastMeasurementTime = (TextView) convertView.findViewById(R.id.lastMeasurementTime);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(getItem(position).getTitle());
		// Only a null description gets the placeholder; an empty string is shown as it is.
		String desc_val = "---";
		if(getItem(position).getDescription() != null) {
			holder.desc.setText(getItem(position).getDescription());
		}else {
			holder.desc.setText(desc_val);
		}
		holder.id.setText(String.valueOf(getItem(position).getExperimentId()));
		// Detach the listener of a recycled row so binding does not alter another item
		holder.selectBox.setOnCheckedChangeListener(null);
		holder.selectBox.setChecked(getItem(position).isChecked());
		String last_val = "---";
		if(getItem(position).getLastMeasurementDate() != null) {
			// Stored database dates are converted to a locale display string; a missing date
			// leaves the placeholder, so the row reads the label followed by " ---".
			last_val = DateUtils.getLocaleDisplayDateFromDBDate(getItem(position).getLastMeasurementDate(), context);
		}
		holder.lastMeasurementTime.setText(context.getResources().getString(R.string.last_measurement) + " " + last_val);
		String start_val = "---";
		if(getItem(position).getStart_date() != null) {
			start_val = DateUtils.getLocaleDisplayDateFromDBDate(getItem(position).getStart_date(), context);
		}
		holder.startTime.setText(context.getResources().getString(R.string.first_measurement) + " " + start_val);

		holder.measurementsNb.setText(String.valueOf(getItem(position).getMeasurementsNb()) + " " + context.getResources().getString(R.string.measurements_title));
		// Position is captured as final, so this listener updates only the item bound here; the
		// next bind of this row replaces it.
		holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getItem(position).setIsChecked(isChecked);
				setCount(isChecked);
				setActionMode();


			}
		});
		return convertView;
	}
	/**
	 * Child views of one inflated row, kept in the row's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		TextView title;
		TextView id;
		TextView desc;
		TextView startTime;
		TextView lastMeasurementTime;
		TextView measurementsNb;
		CheckBox selectBox;

	}

	/**
	 * Increments on check, decrements on uncheck, but holds at zero, so an uncheck while the count
	 * is 0 leaves it at 0.
	 */
	private void setCount(Boolean isChecked){
		if(isChecked){
			checkedCount++;
		}else{
			if(checkedCount!=0){
				checkedCount--;
			}
		}
	}

	/**
	 * Starts the action mode when the first row gets checked and finishes it when the count falls
	 * back to 0. In between it only retitles the mode, so three checked rows give the title "3".
	 * notifyDataSetChanged then rebinds all visible rows.
	 */
	private void setActionMode(){
		if(checkedCount > 0){
			if(!isActionModeShowing){
				mMode =	Experimentation.activity.startActionMode(new Experimentation.AnActionModeOfEpicProportions(context));
				Experimentation.mode = mMode;
				isActionModeShowing = true;
			}
		}else{

			if(mMode != null){
				mMode.finish();
				isActionModeShowing = false;
			}
		}

		if(mMode != null){
			mMode.setTitle(String.valueOf(checkedCount));
		}
		notifyDataSetChanged();

	}

}
