/*
 * Contract for per-frame updates with elapsed and nominal times on a target, configured from a
 * property map.
 */
package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

public interface Behaviour {
    public void update(double elapsed, double nominal, Object target);
    public void parseProperties(HashMap<String, Object> properties);
}
