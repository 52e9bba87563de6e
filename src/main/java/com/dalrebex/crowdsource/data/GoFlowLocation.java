package com.dalrebex.crowdsource.data;

import com.dalrebex.crowdsource.core.GoFlowException;

/**
 * ID of the location, can be used to assign a user defined ID to this location.
 */
public class GoFlowLocation {

	public String id = null;

	public String getId() {
		return id;
	}

	/**
	 * Sets an ID for the location.
	 * <p>
	 * For invalid ids, a GoFlowException is thrown, either because it is empty or contains characters not in the official scope (i.e, alphanumerical characters, "-", "_", "+",
	 * ":")
	 *
	 * @param id
	 *            the id to assign to this location
	 */

	public void setId(String id) throws GoFlowException {
		if  ( (id==null) || ("".equals(id)) ) {
			throw new GoFlowException(-1, "Invalid ID, must not be null/empty");
		}
		// Empty has already been rejected above, so the * here still requires at least one allowed
		// character.
		if (!id.matches("^[a-zA-Z0-9-_+:]*$")) {
			throw new GoFlowException(-1, "Invalid ID, must contain only the characters a-zA-Z0-9_-+:");
		}
		this.id = id;
	}

}
