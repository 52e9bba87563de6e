package fr.inria.mimove.quantifiedself.features.journey.models;

/**
 * One row of the hashtags table: a tag name attached to an experiment.
 */
public class Hashtag {
	/**
	 * Row id in the hashtags table.
	 */
	long id;
	String experimentId;
	/**
	 * Stored without the leading #, which the journey form removes.
	 */
	String hashtag_name;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getExperimentId() {
		return experimentId;
	}
	public void setExperimentId(String experimentId) {
		this.experimentId = experimentId;
	}
	public String getHashtag_name() {
		return hashtag_name;
	}
	public void setHashtag_name(String hashtag_name) {
		this.hashtag_name = hashtag_name;
	}

}
