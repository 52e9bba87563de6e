/*
 * Single no-argument callback for when an arc animation completes.
 */
package fr.inria.mimove.quantifiedself.features.home.interfaces;

public interface ArcListener {

    void onArcAnimationComplete();

}
