/*
 * Callback interface that receives a MeasurementManager change kind together with the Measurement
 * it concerns.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

public interface MeasurementsChangedListener {
    void onChange(MeasurementManager.ChangeType changeType, Measurement measurement);
}
