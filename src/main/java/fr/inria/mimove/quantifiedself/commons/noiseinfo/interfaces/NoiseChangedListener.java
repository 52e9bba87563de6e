/*
 * Listener that extends the empty SensedValueChangedListener with two callbacks: one taking a
 * NoiseChangedEvent, one taking no arguments.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;

public interface NoiseChangedListener extends SensedValueChangedListener {

	void noiseChanged(NoiseChangedEvent measurement);

	void recordingError();

}
