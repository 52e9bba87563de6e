/*
 * Single no-argument callback for when a complete FAB animation ends.
 */
package fr.inria.mimove.quantifiedself.features.home.interfaces;

public interface CompleteFABListener {
    void onCompleteFABAnimationEnd();
}
