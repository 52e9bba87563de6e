/*
 * Binds GoFlowData to the Station and ActivityData types and publishes a static class identifier
 * string marked @DoExpose.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.models;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowData;

public class CSActivityData  extends GoFlowData<Station, ActivityData> {

	@DoExpose
	public static String CS_CLASS_ID = new String(
			"frinriamimovequantifiedselfcrowdsourcingCSActivityData");

}
