/*
 * Plain holder for one journey row: title, description, id, last-measurement and start dates as
 * strings, a measurement count and a checked flag, each with a getter and setter and no
 * validation.
 */
package fr.inria.mimove.quantifiedself.features.journey.models;

import java.io.Serializable;

/**
 * One row of the journeys list. Serializable, since it is passed back as the Intent extra
 * "experiment_object" when a journey is added.
 */
public class ExperimentObject implements Serializable {
	/**
	 * The fixed serialVersionUID keeps an instance passed through the Intent readable on the
	 * receiving side.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The fields are package-private, so classes in this package can read and set them without the
	 * accessors.
	 */
	String title;
	String description;
	String experimentId;
	String lastMeasurementDate;
	String start_date;
	int measurementsNb;
	boolean checked;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getExperimentId() {
		return experimentId;
	}
	public void setExperimentId(String experimentId) {
		this.experimentId = experimentId;
	}
	public String getLastMeasurementDate() {
		return lastMeasurementDate;
	}
	public void setLastMeasurementDate(String lastMeasurementDate) {
		this.lastMeasurementDate = lastMeasurementDate;
	}
	public String getStart_date() {
		return start_date;
	}
	public void setStart_date(String start_date) {
		this.start_date = start_date;
	}
	public int getMeasurementsNb() {
		return measurementsNb;
	}
	public void setMeasurementsNb(int measurementsNb) {
		this.measurementsNb = measurementsNb;
	}
	public boolean isChecked() {
		return checked;
	}
	/**
	 * The setter is named setIsChecked, while the getter is isChecked.
	 */
	public void setIsChecked(boolean checked) {
		this.checked = checked;
	}

}
