/*
 * Empty interface with no methods, which NoiseChangedListener extends.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces;

public interface SensedValueChangedListener {

}
