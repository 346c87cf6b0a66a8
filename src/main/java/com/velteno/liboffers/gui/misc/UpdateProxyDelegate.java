package com.velteno.liboffers.gui.misc;

/**
 * Called by UpdateProxy on each tick.
 */
public interface UpdateProxyDelegate {
    void doUpdate();
}
