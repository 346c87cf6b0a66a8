// Stands in for Restlet's org.restlet.Request (not served by any registry): only what liboffers
// calls (getResourceRef) and what the stand-in ClientResource needs.
package org.restlet;

import org.restlet.data.Reference;

/** A GET request for one resource. */
public class Request {

	private final Reference resourceRef;

	public Request(Reference resourceRef) {
		this.resourceRef = resourceRef;
	}

	/** The address requested, built up by ClientResource.addSegment and addQueryParameter. */
	public Reference getResourceRef() {
		return resourceRef;
	}
}
