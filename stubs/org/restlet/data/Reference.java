// Stands in for Restlet's org.restlet.data.Reference (not served by any registry): a URI that
// path segments and query parameters are added to.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Reference {

	/** Everything before the query. */
	private String base;
	private String query;

	public Reference(String uri) {
		int q = uri.indexOf('?');
		base = q < 0 ? uri : uri.substring(0, q);
		query = q < 0 ? null : uri.substring(q + 1);
	}

	/**
	 * Appends an encoded segment, adding a '/' unless the path already ends with one, so
	 * "http://host" and "http://host/" both give "http://host/value". A null value is ignored.
	 */
	public Reference addSegment(String value) {
		if (value != null) {
			base = base + (base.endsWith("/") ? "" : "/") + encode(value);
		}
		return this;
	}

	/** Appends name=value (both encoded) to the query. */
	public Reference addQueryParameter(String name, String value) {
		String parameter = value == null ? encode(name) : encode(name) + "=" + encode(value);
		query = query == null || query.isEmpty() ? parameter : query + "&" + parameter;
		return this;
	}

	/** The scheme, e.g. "http", or null for a relative reference. */
	public String getScheme() {
		int colon = base.indexOf(':');
		return colon < 0 ? null : base.substring(0, colon);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return query == null ? base : base + "?" + query;
	}
}
