/*
 * Request for measurements about a station, built on GoFlowRequest with Measurement as the value
 * type. A station set later through setStation replaces the constructor's station in
 * getLocationId.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import com.dalrebex.crowdsource.data.DoExpose;
import com.dalrebex.crowdsource.data.GoFlowRequest;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Station;

public class CSMeasurementRequest  extends GoFlowRequest<Station, Measurement> {

    @DoExpose
    public static String CS_CLASS_ID = new String(
            "frinriamimovequantifiedselfcrowdsourcingCSMeasurementRequest");

    public CSMeasurementRequest(Station subject)
    {
        super(subject, Measurement.class);
    }

    /**
     * Separate from the subject handed to the superclass; it stays null until setStation is
     * called, so getStation returns null before then.
     */
    private Station subject;

    public Station getStation()
    {
        return this.subject;
    }

    public void setStation(Station st){
        this.subject = st;
    }

    /**
     * Returns the id of the station set by setStation, else that of the station given to the
     * constructor.
     */
    @Override
    public String getLocationId() {
        return this.subject != null ? this.subject.getId() : super.getLocationId();
    }
}
