package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowValue;

/**
 * Value for activity pushes. It carries no field yet.
 */
public class ActivityData extends GoFlowValue {

	/**
	 * Exposed version number of this value class, kept next to the fields it describes.
	 */
	@DoExpose
	final public static Integer CLASS_VERSION = 1;

	/**
	 * Sets up only the inherited GoFlowValue state.
	 */
	public ActivityData() {
		super();
	}
}
