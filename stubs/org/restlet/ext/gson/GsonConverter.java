// Stands in for Restlet's org.restlet.ext.gson.GsonConverter (not served by any registry):
// converts JSON bodies with Gson; a String is given the body text.
package org.restlet.ext.gson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.restlet.engine.converter.ConverterHelper;

public class GsonConverter extends ConverterHelper {

	private final Gson gson = new Gson();

	@Override
	public float score(String mediaType, Class<?> target) {
		if (target == String.class) {
			return 0.5f;
		}
		return "application/json".equals(mediaType) ? 0.8f : 0f;
	}

	@Override
	public <T> T toObject(byte[] body, Class<T> target) throws IOException {
		String text = new String(body, StandardCharsets.UTF_8);
		if (target == String.class) {
			return target.cast(text);
		}
		try {
			return gson.fromJson(text, target);
		} catch (JsonParseException e) {
			throw new IOException("Cannot read " + target.getSimpleName() + " from JSON", e);
		}
	}
}
