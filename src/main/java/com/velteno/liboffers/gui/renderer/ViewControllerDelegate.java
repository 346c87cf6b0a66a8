package com.velteno.liboffers.gui.renderer;

/**
 * Told by a view controller when its cleanup has finished.
 */
public interface ViewControllerDelegate {
    void onViewControllerCleanupComplete();
}
