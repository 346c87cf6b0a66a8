// Stands in for Restlet's org.restlet.Response (not served by any registry): what a client
// connector hands back to the stand-in ClientResource.
package org.restlet;

import java.util.HashMap;
import java.util.Map;

import org.restlet.data.Header;
import org.restlet.data.Status;
import org.restlet.util.Series;

/**
 * Status, headers and body of one response. As in Restlet, the headers are in the attributes
 * under "org.restlet.http.headers".
 */
public class Response {

	public static final String ATTRIBUTE_HEADERS = "org.restlet.http.headers";

	private final Status status;
	private final Map<String, Object> attributes = new HashMap<>();
	private final byte[] entity;

	public Response(Status status, Series<Header> headers, byte[] entity) {
		this.status = status;
		this.entity = entity;
		attributes.put(ATTRIBUTE_HEADERS, headers);
	}

	public Status getStatus() {
		return status;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	/** The body; empty when there was none. */
	public byte[] getEntity() {
		return entity;
	}

	/** The Content-Type header without its parameters (e.g. "application/json"), or null. */
	@SuppressWarnings("unchecked")
	public String getMediaType() {
		for (Header header : (Series<Header>) attributes.get(ATTRIBUTE_HEADERS)) {
			if (header.getName().equalsIgnoreCase("Content-Type")) {
				return header.getValue().split(";")[0].trim().toLowerCase();
			}
		}
		return null;
	}
}
