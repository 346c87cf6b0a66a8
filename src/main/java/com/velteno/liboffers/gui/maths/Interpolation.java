package com.velteno.liboffers.gui.maths;

public final class Interpolation {

    private Interpolation() {}

    /**
     * Linear interpolation: from at t = 0, to at t = 1.
     */
    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }
}
