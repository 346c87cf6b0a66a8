// Stands in for Restlet's org.restlet.data.Protocol (not served by any registry): the protocols
// the stand-in client connectors list.
package org.restlet.data;

public final class Protocol {

	public static final Protocol HTTP = new Protocol("http");
	public static final Protocol HTTPS = new Protocol("https");
	public static final Protocol FILE = new Protocol("file");

	private final String schemeName;

	private Protocol(String schemeName) {
		this.schemeName = schemeName;
	}

	/** The URI scheme, e.g. "https". */
	public String getSchemeName() {
		return schemeName;
	}

	@Override
	public String toString() {
		return schemeName.toUpperCase();
	}
}
