// Stands in for Restlet's org.restlet.engine.converter.DefaultConverter (not served by any
// registry): gives the body as text when a String is asked for.
package org.restlet.engine.converter;

import java.nio.charset.StandardCharsets;

public class DefaultConverter extends ConverterHelper {

	@Override
	public float score(String mediaType, Class<?> target) {
		return target == String.class ? 1.0f : 0f;
	}

	@Override
	public <T> T toObject(byte[] body, Class<T> target) {
		return target.cast(new String(body, StandardCharsets.UTF_8));
	}
}
