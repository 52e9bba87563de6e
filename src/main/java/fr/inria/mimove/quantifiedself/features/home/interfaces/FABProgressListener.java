/*
 * Single no-argument callback for when a FAB progress animation ends.
 */
package fr.inria.mimove.quantifiedself.features.home.interfaces;

public interface FABProgressListener {
    void onFABProgressAnimationEnd();
}
