package com.velteno.liboffers.gui.ui.scenegraph;

/**
 * Told when a node created through the scenegraph has joined it.
 */
public interface ScenegraphDelegate {
    void OnNodeAdded(SceneNode node);
}
