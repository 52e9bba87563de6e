/*
 * Callback interface whose single method is handed a MeasurementsService instance.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces;

import fr.inria.mimove.quantifiedself.services.MeasurementsService;

public interface MeasurementsServiceReady {

    void onReady(MeasurementsService measurementsService);
}
