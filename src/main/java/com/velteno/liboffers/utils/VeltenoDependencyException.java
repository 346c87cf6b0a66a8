/*
 * An unchecked IllegalStateException subtype that pairs a message with the underlying cause.
 */
package com.velteno.liboffers.utils;

public class VeltenoDependencyException extends IllegalStateException {

    private static final long serialVersionUID = -7018514505313415688L;

    public VeltenoDependencyException(String s, Throwable cause) {
        super(s, cause);
    }

}
