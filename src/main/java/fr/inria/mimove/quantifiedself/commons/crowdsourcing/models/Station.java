package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowLocation;

/**
 * Location every pushed value is attached to. The id is inherited from GoFlowLocation and names
 * the channel the data is published on.
 */
public class Station extends GoFlowLocation {

	/**
	 * Exposed version number of this location class, kept next to the fields it describes.
	 */
	@DoExpose
	final public static Integer CLASS_VERSION = 1;

	private double latitude;
	private double longitude;
	private String address;

	/**
	 * Needed by the library, which creates locations by reflection.
	 */
	public Station() {
		super();
	}

	/**
	 * Throws GoFlowException when the id is empty or holds characters outside a-zA-Z0-9_-+:.
	 */
	public Station(String id, double latitude, double longitude) throws GoFlowException {
		super();
		// setId runs before the coordinates are stored, so a rejected id stops construction before
		// they are set.
		setId(id);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setAddress(String address) {
		// No check and no getter here; null is kept as given.
		this.address = address;
	}
}
