// Stands in for Restlet's org.restlet.resource.ResourceException (not served by any registry):
// thrown by the stand-in ClientResource for a failed call, carrying the status.
package org.restlet.resource;

import org.restlet.data.Status;

public class ResourceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status) {
		super(status.toString());
		this.status = status;
	}

	public ResourceException(Status status, Throwable cause) {
		super(status + ": " + cause, cause);
		this.status = status;
	}

	/** The HTTP status of the response, or a connector error status (1000 and up). */
	public Status getStatus() {
		return status;
	}
}
