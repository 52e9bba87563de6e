package fr.inria.mimove.quantifiedself.commons.sensing.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Readings of one external sensor attached to a measurement (id 1 is the AirVisual air sensor),
 * stored and sent as JSON. The values are kept as strings under keys such as "co2" or "pm25".
 */
public class SensorInfo {
	private int sensorId;
	private String sensorName;
	/**
	 * Starts as an empty map, so readings can be put without a null check; setSensorInfo swaps in
	 * the caller's own map rather than a copy.
	 */
	private Map<String, String> sensorInfo = new HashMap<>();

	public SensorInfo() {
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

	public Map<String, String> getSensorInfo() {
		return sensorInfo;
	}

	public void setSensorInfo(Map<String, String> sensorInfo) {
		this.sensorInfo = sensorInfo;
	}
}
