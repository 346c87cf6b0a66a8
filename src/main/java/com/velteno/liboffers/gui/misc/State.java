package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * A state of a StateMachine. update returns the id of the next state, or null to stay.
 */
public interface State {
    void parseProperties(HashMap<String, Object> properties);
    void enter();
    void exit();
    String update(double timestep, double nominalTimestepFactor);
}
