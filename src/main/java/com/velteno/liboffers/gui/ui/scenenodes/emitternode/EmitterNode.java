package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

/**
 * A scene node that emits particles. Implementations are created through the Scenegraph with
 * their initialisation data; see EmitterNodeOpenGLImpl for the keys.
 */
public interface EmitterNode {

    /**
     * Where the particles start: ET_POINT emits every particle from the emitter's position.
     */
    enum EmitterType {
        ET_POINT
    }
}
