// Stands in for Restlet's org.restlet.data.Status (not served by any registry): a response status,
// an HTTP code or one of Restlet's connector error codes (1000 and up).
package org.restlet.data;

public final class Status {

	/** The request could not be sent or its response could not be read. */
	public static final Status CONNECTOR_ERROR_COMMUNICATION = new Status(1001, "Communication Error");
	/** No registered client connector supports the request's protocol. */
	public static final Status CONNECTOR_ERROR_INTERNAL = new Status(1002, "Internal Connector Error");
	/** Restlet's status for a failure with no other status, such as a body that cannot be converted. */
	public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

	private final int code;
	private final String reasonPhrase;

	public Status(int code, String reasonPhrase) {
		this.code = code;
		this.reasonPhrase = reasonPhrase;
	}

	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		return code >= 200 && code < 300;
	}

	@Override
	public String toString() {
		return reasonPhrase + " (" + code + ")";
	}
}
