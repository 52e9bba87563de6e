/*
 * Carries one sound-level reading as a GoFlowValue: average, reference average and bias levels,
 * per-window levels, timing, location, the recogActivity fields, proximity data and sensors. The
 * single-value constructor builds a Street reading at latitude and longitude 0.0, stamped with the
 * current time. The two detailed constructors take a caller's start time and derive the id from
 * it. Every float level that enters through a constructor or a level setter has NaN and infinities
 * replaced by 0, so isValid, which accepts any average of 0 or more, only ever sees finite
 * averages.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.DoNotExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

import fr.inria.mimove.quantifiedself.commons.sensing.models.LocationObject;
import fr.inria.mimove.quantifiedself.commons.sensing.models.SensorInfo;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

import java.util.Date;

public class Measurement extends GoFlowValue {

	/**
	 * Intended values for measurementType; no constructor or setter checks a type string against
	 * them.
	 */
	@DoNotExpose
	public static final String TYPE_MANUAL = "manual";
	@DoNotExpose
	public static final String TYPE_AUTO = "automatic";
	@DoNotExpose
	public static final String TYPE_EXPERIMENT = "experimentation";
	@DoNotExpose
	public static final String TYPE_INVALID = "invalid";

	@DoExpose
	final public static Integer CLASS_VERSION = 7;
	@DoNotExpose
	private String Tag = "Measurement";
	/**
	 * Stays -1 until a detailed constructor or set_id replaces it; the single-value constructor
	 * leaves it at -1.
	 */
	private long _id = -1;
	private float _volumeAverage = 0.0f;
	private float _referenceAverage = 0.0f;
	private float _bias = 0.0f;
	private LocationObject _location;
	private double _windowSize = 0;
	private String _startTime;
	private String _unit;
	private String _noiseSource;
	private String measurementType;
	private long _samplingDuration;
	private long _realRecordingTime;
	private float[] _windowsNoise;
	private String micInfo;
	private String appVersion;
	String experimentId;
	private String recogActivity;
	private boolean proximity;
	private int proxSwitchNb = 0;
	private boolean uploadStatus;
	/**
	 * Starts as an empty array, so getProxSwitchTime returns a zero-length array rather than null
	 * until setProxSwitchTime changes it.
	 */
	int[] proxSwitchTime = new int[0];
	private int recogConfidence;
	private SensorInfo[] sensors;

	public Measurement() {
		super();
	}

	/**
	 * A non-finite value becomes 0 (Float.NaN gives 0.0f). Bias is set to 0, unit to dB(A), source
	 * to Street and proximity to false, the start time is the current date in DateUtils' DB
	 * format, and _id stays -1.
	 */
	public Measurement(float value) {
		super();
		if (Float.isNaN(value) || value == Float.POSITIVE_INFINITY || value == Float.NEGATIVE_INFINITY)
			value = 0;

		
		LocationObject l = new LocationObject();
		 l.setLatitude(0.0);
		 l.setLongitude(0.0);
		
		set_startTime(DateUtils.getDateInDBFormat(new Date()));
		set_volumeAverage(value);
		set_bias(0);
		setUnit("dB(A)");
		set_noiseSource("Street");
		set_location(l);
		setProximity(false);
	}

	/**
	 * Non-finite noiseAverage and bias become 0; appVersion, the sampling times, the window data,
	 * micInfo, the noise source and sensors keep their defaults of null or 0.
	 */
	public Measurement(
			String measurementType, 
			float noiseAverage, 
			float bias,
			String unit, 
			LocationObject location, 
			String startTime,
			String experimentId, 
			String recogActivity,
			int recogConfidence,
			boolean proximity, 
			boolean uploadStatus) {
		super();
		
		if (Float.isNaN(noiseAverage) || noiseAverage == Float.POSITIVE_INFINITY || noiseAverage == Float.NEGATIVE_INFINITY)
			noiseAverage = 0;

		if (Float.isNaN(bias) || bias == Float.POSITIVE_INFINITY || bias == Float.NEGATIVE_INFINITY)
			bias = 0;

		if(_windowsNoise!=null)
		for(int i=0;i<_windowsNoise.length;i++)
		{
			if (Float.isNaN(_windowsNoise[i]) || _windowsNoise[i] == Float.POSITIVE_INFINITY || _windowsNoise[i] == Float.NEGATIVE_INFINITY)
				_windowsNoise[i] = 0;
		}
		
		this.measurementType = measurementType;
		this._bias=bias;
		this._unit = unit;
		this._location = location;
		this._startTime = startTime;
		this.experimentId = experimentId;
		this.recogActivity = recogActivity;
		this.uploadStatus = uploadStatus;
		this.proximity = proximity;
		this.recogConfidence = recogConfidence;
		
		this._volumeAverage = noiseAverage;
		this._bias = bias;
		// The id is getTimeInMillis of the Calendar that DateUtils.convertStringToCalendar returns
		// for startTime, so the id depends entirely on how that method reads startTime.
		this._id = DateUtils.convertStringToCalendar(startTime)
				.getTimeInMillis();
	}
	
	
	/**
	 * Takes the full recording detail; experimentId, recogActivity, recogConfidence, proximity and
	 * uploadStatus keep their defaults of null, 0 or false.
	 */
	public Measurement(
			String appVersion, 
			String measurementType,
			float noiseAverage, 
			float bias, 
			String unit, 
			LocationObject location, 
			String startTime,
			long samplingDuration, 
			long realRecordingTime,
			double windowSize, 
			float[] noiseInWindow) {
		super();
		
		if (Float.isNaN(noiseAverage) || noiseAverage == Float.POSITIVE_INFINITY || noiseAverage == Float.NEGATIVE_INFINITY)
			noiseAverage = 0;

		if (Float.isNaN(bias) || bias == Float.POSITIVE_INFINITY || bias == Float.NEGATIVE_INFINITY)
			bias = 0;

		// Non-finite window levels are zeroed in the caller's own array, which is then kept by
		// reference, so {52.1f, NaN, Infinity} becomes {52.1f, 0f, 0f} for both; a null array is
		// stored as null.
		if(noiseInWindow!=null)
		for(int i=0;i<noiseInWindow.length;i++)
		{
			if (Float.isNaN(noiseInWindow[i]) || noiseInWindow[i] == Float.POSITIVE_INFINITY || noiseInWindow[i] == Float.NEGATIVE_INFINITY)
				noiseInWindow[i] = 0;
		}
		
		this.appVersion = appVersion;
		this.measurementType = measurementType;
		this._unit = unit;
		this._location = location;
		this._startTime = startTime;	
		this._samplingDuration= samplingDuration;
		this._realRecordingTime = realRecordingTime;
		this._windowSize= windowSize;
		
		this._volumeAverage = noiseAverage;
		this._bias = bias;
		this._windowsNoise = noiseInWindow;
		this._id = DateUtils.convertStringToCalendar(startTime).getTimeInMillis();
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}


	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	/**
	 * Reads _volumeAverage, the field that set_volumeAverage writes despite the different name.
	 */
	public float get_noiseAverage() {
		return _volumeAverage;
	}

	/**
	 * Non-finite input stores 0 (Float.POSITIVE_INFINITY gives 0.0f); negative finite values are
	 * kept and later make isValid return false.
	 */
	public void set_volumeAverage(float _noiseAverage) {
		if (Float.isNaN(_noiseAverage) || _noiseAverage == Float.POSITIVE_INFINITY || _noiseAverage == Float.NEGATIVE_INFINITY)
			_noiseAverage = 0;

		this._volumeAverage = _noiseAverage;
	}

	public LocationObject get_location() {
		return _location;
	}

	public float get_referenceAverage() {
		return _referenceAverage;
	}

	/**
	 * Follows the same non-finite-to-0 rule; no constructor sets this field, so it stays 0.0f
	 * until this setter is called.
	 */
	public void set_referenceAverage(float _referenceAverage) {
		if (Float.isNaN(_referenceAverage)
				|| _referenceAverage == Float.POSITIVE_INFINITY
				|| _referenceAverage == Float.NEGATIVE_INFINITY)
			_referenceAverage = 0;
		this._referenceAverage = _referenceAverage;
	}

	public void set_location(LocationObject _location) {
		this._location = _location;
	}

	public String get_noiseSource() {
		return _noiseSource;
	}

	public void set_noiseSource(String noiseSource) {
		this._noiseSource = noiseSource;
	}

	public String get_startTime() {
		return _startTime;
	}

	public void set_startTime(String startDate) {
		this._startTime = startDate;
	}

	public long get_samplingDuration() {
		return _samplingDuration;
	}

	public void set_samplingDuration(long _samplingDuration) {
		this._samplingDuration = _samplingDuration;
	}

	public long get_realRecordingTime() {
		return _realRecordingTime;
	}

	public void set_realRecordingTime(long _realRecordingTime) {
		this._realRecordingTime = _realRecordingTime;
	}

	public String getMeasurementType() {
		return measurementType;
	}

	public void setMeasurementType(String measurementType) {
		this.measurementType = measurementType;
	}

	public String getMicInfo() {
		return micInfo;
	}

	public void setMicInfo(String micInfo) {
		this.micInfo = micInfo;
	}

	public double get_windowSize() {
		return _windowSize;
	}

	public void set_windowSize(double _windowSize) {
		this._windowSize = _windowSize;
	}

	/**
	 * Returns the stored array itself, so edits by a caller change this measurement without
	 * passing through the non-finite check.
	 */
	public float[] get_windowsNoise() {
		return _windowsNoise;
	}

	/**
	 * Zeroes non-finite entries in place in the given array, then keeps a reference to it; null is
	 * accepted.
	 */
	public void set_windowsNoise(float[] _windowsNoise) {		
		
		if(_windowsNoise!=null)
		for(int i=0;i<_windowsNoise.length;i++)
		{
			if (Float.isNaN(_windowsNoise[i]) || _windowsNoise[i] == Float.POSITIVE_INFINITY || _windowsNoise[i] == Float.NEGATIVE_INFINITY)
				_windowsNoise[i] = 0;
		}
		this._windowsNoise = _windowsNoise;
	}

	public String getRecogActivity() {
		return recogActivity;
	}

	public void setRecogActivity(String recogActivity) {
		this.recogActivity = recogActivity;
	}

	public int getRecogConfidence() {
		return recogConfidence;
	}

	public void setRecogConfidence(int recogConfidence) {
		this.recogConfidence = recogConfidence;
	}

	public String getUnit() {
		return _unit;
	}

	public float get_bias() {
		return _bias;
	}

	/**
	 * Finite values, negative ones included, pass unchanged; only NaN and the two infinities
	 * become 0.
	 */
	public void set_bias(float _bias) {
		if (Float.isNaN(_bias) || _bias == Float.POSITIVE_INFINITY
				|| _bias == Float.NEGATIVE_INFINITY)
			_bias = 0;
		this._bias = _bias;
	}

	public void setUnit(String unit) {
		this._unit = unit;
	}

	public boolean isProximity() {
		return proximity;
	}

	public void setProximity(boolean proximity) {
		this.proximity = proximity;
	}

	public int getProxSwitchNb() {
		return proxSwitchNb;
	}

	public void setProxSwitchNb(int proxSwitchNb) {
		this.proxSwitchNb = proxSwitchNb;
	}

	public int[] getProxSwitchTime() {
		return proxSwitchTime;
	}

	/**
	 * Set independently of proxSwitchNb; nothing here keeps the array length and the count in
	 * step.
	 */
	public void setProxSwitchTime(int[] proxSwitchTime) {
		this.proxSwitchTime = proxSwitchTime;
	}

	public String getExperimentId() {
		return experimentId;
	}

	public void setExperimentId(String experimentId) {
		this.experimentId = experimentId;
	}

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	/**
	 * Any average of 0 or more passes: 0.0f, including a NaN that a setter turned into 0, is
	 * valid, while -0.5f is not.
	 */
	public boolean isValid() {
		if (get_noiseAverage() >= 0) // min valid value for measurements
			return true;
		return false;
	}

	/**
	 * Puts one value per line, with the real recording time labelled Elapsed Time; latitude and
	 * longitude are appended only when a location is set.
	 */
	@Override
	public String toString() {
		String str = this.getClass() + "\nID: "
				+ get_id()
				+ "\nVersion name: " 
				+ getAppVersion()
				+ "\nstartTime: "
				+ get_startTime()
				+ "\nNoise Average: " 
				+ get_noiseAverage()
				+ "\nMeasurementType : "
				+ getMeasurementType()
				+ "\nElapsed Time: "
				+ get_realRecordingTime()
				+ "\n";
		
		if (get_location() != null)
			str += "latitude: " 
					+ get_location().getLatitude()
					+ "\nlongitude: " 
					+ get_location().getLongitude()
					+ "\n";
		return str;
	}

	public SensorInfo[] getSensors() {
		return sensors;
	}

	public void setSensors(SensorInfo[] sensors) {
		this.sensors = sensors;
	}


}
