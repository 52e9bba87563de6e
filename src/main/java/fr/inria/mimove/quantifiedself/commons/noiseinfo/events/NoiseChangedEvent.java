/*
 * Event that carries a noise-change type and uses a MeasurementsHelper as its source, so a
 * listener can read both the kind of change and the helper that raised it.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.events;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementsHelper;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.EventObject;

public class NoiseChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private MeasurementsService.NoiseChangeType type;
    public NoiseChangedEvent(MeasurementsHelper source, MeasurementsService.NoiseChangeType type) {
        super(source);
        this.type = type;
    }

    public MeasurementsService.NoiseChangeType getType() {
        return type;
    }

    public MeasurementsHelper getMeasurementsHelper(){
        // The cast holds because the constructor only accepts a MeasurementsHelper as its source.
        return (MeasurementsHelper) this.source;
    }
}
