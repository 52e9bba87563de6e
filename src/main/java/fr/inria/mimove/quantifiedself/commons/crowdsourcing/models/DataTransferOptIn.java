/*
 * Holds one device identifier and an accept flag as a serializable GoFlowValue, with a class
 * version constant marked @DoExpose. The constructor sets both fields, and setters can change
 * either one later.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

import java.io.Serializable;

public class DataTransferOptIn extends GoFlowValue  implements Serializable{
	@DoExpose
	final public static Integer CLASS_VERSION = 1;

	private String deviceId;
	private boolean accept;

	public DataTransferOptIn(String deviceId, boolean accept) {
		super();
		this.deviceId = deviceId;
		this.accept = accept;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isAccept() {
		return accept;
	}

	public void setAccept(boolean accept) {
		this.accept = accept;
	}

}
