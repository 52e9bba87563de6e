/*
 * Holds the settings and running state of one experiment as a serializable GoFlowValue: identity
 * and descriptive text, an access type, hashtags, sampling duration and interval with a
 * continuous-sampling flag, and sharing and upload flags. The fields marked @DoNotExpose (Tag, id,
 * start time, last measurement date and measurement count) sit beside the exposed ones. The object
 * is filled either by the no-argument constructor plus setters or by the all-fields constructor,
 * and no method checks or links the values.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.DoNotExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

import java.io.Serializable;

public class Experiment extends GoFlowValue implements Serializable{
	@DoExpose
	final public static Integer CLASS_VERSION = 1;
	/**
	 * Defaults to "Experiment"; only setTag changes it, since neither constructor assigns it.
	 */
	@DoNotExpose
	private String Tag = "Experiment";
	@DoNotExpose
	private long id;
	private String name;
	private String experimentId;
	private String experimentNickname;
	private int accessType;
	/**
	 * Stored and returned by reference, so if a caller changes the array, this object sees the
	 * change.
	 */
	private String[] hashtags;
	private String description;
	private long samplingDuration;
	private long samplingInterval;
	private boolean continuousSampling;
	@DoNotExpose
	private String startTime;
	@DoNotExpose
	private String lastMeasurementDate;
	/**
	 * Starts at 0 and changes only through the full constructor or setMeasurementsNb; nothing here
	 * increments it.
	 */
	@DoNotExpose
	private int measurementsNb = 0;
	private boolean shareTags;
	private boolean sendToServer;
	
	public String getLastMeasurementDate() {
		return lastMeasurementDate;
	}

	public void setLastMeasurementDate(String lastMeasurementDate) {
		this.lastMeasurementDate = lastMeasurementDate;
	}

	public boolean isContinuousSampling() {
		return continuousSampling;
	}

	public void setContinuousSampling(boolean continuousSampling) {
		this.continuousSampling = continuousSampling;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getTag() {
		return Tag;
	}

	/**
	 * Writes the capitalised field Tag; the parameter differs from it only in case, so no this.
	 * prefix is needed.
	 */
	public void setTag(String tag) {
		Tag = tag;
	}

	public int getMeasurementsNb() {
		return measurementsNb;
	}

	public void setMeasurementsNb(int measurementsNb) {
		this.measurementsNb = measurementsNb;
	}

	public long getSamplingDuration() {
		return samplingDuration;
	}

	public void setSamplingDuration(long samplingDuration) {
		this.samplingDuration = samplingDuration;
	}

	public long getSamplingInterval() {
		return samplingInterval;
	}

	public void setSamplingInterval(long samplingInterval) {
		this.samplingInterval = samplingInterval;
	}

	/**
	 * Leaves id, counts and flags at 0 or false and the text and array fields null, except Tag,
	 * which starts as "Experiment".
	 */
	public Experiment() {
		super();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExperimentNickname() {
		return experimentNickname;
	}

	public void setExperimentNickname(String experimentNickname) {
		this.experimentNickname = experimentNickname;
	}

	public String getExperimentId() {
		return experimentId;
	}

	public void setExperimentId(String experimentId) {
		this.experimentId = experimentId;
	}

	public String[] getHashtags() {
		return hashtags;
	}

	public void setHashtags(String[] hashtags) {
		this.hashtags = hashtags;
	}

	public int getAccessType() {
		return accessType;
	}

	public void setAccessType(int accessType) {
		this.accessType = accessType;
	}

	/**
	 * Parameter order differs from field order: description comes before experimentId, and
	 * measurementsNb comes before startTime. The lastMeausrementDate parameter fills
	 * lastMeasurementDate, and Tag keeps its default.
	 */
	public Experiment(long id, String name, String description, String experimentId, String experimentNickname,
			int accessType, String[] hashtags, long samplingDuration, long samplingInterval, boolean continuousSampling, int measurementsNb, String startTime, String lastMeausrementDate, boolean shareTags, boolean sendToServer) {
		super();
		this.id = id;
		this.name = name;
		this.experimentId = experimentId;
		this.experimentNickname = experimentNickname;
		this.accessType = accessType;
		this.hashtags = hashtags;
		this.description = description;
		this.samplingDuration = samplingDuration;
		this.samplingInterval = samplingInterval;
		this.continuousSampling = continuousSampling;
		this.startTime = startTime;
		this.lastMeasurementDate = lastMeausrementDate;
		this.measurementsNb = measurementsNb;
		this.shareTags = shareTags;
		this.sendToServer = sendToServer;
	}

	public boolean isShareTags() {
		return shareTags;
	}

	public void setShareTags(boolean shareTags) {
		this.shareTags = shareTags;
	}

	
	public boolean isSendToServer() {
		return sendToServer;
	}

	public void setSendToServer(boolean sendToServer) {
		this.sendToServer = sendToServer;
	}

}
