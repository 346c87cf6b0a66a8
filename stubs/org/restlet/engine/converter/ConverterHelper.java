// Stands in for Restlet's org.restlet.engine.converter.ConverterHelper (not served by any
// registry): converts a response body into an object of the requested class.
package org.restlet.engine.converter;

import java.io.IOException;

public abstract class ConverterHelper {

	/**
	 * How well this converter turns a body of the given media type (e.g. "application/json", may
	 * be null) into target: 0 when it cannot, up to 1. ClientResource uses the highest score.
	 */
	public abstract float score(String mediaType, Class<?> target);

	public abstract <T> T toObject(byte[] body, Class<T> target) throws IOException;

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
