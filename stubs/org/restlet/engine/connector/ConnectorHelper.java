// Stands in for Restlet's org.restlet.engine.connector.ConnectorHelper (not served by any
// registry): a connector that lists its protocols and carries out requests.
package org.restlet.engine.connector;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Protocol;

public abstract class ConnectorHelper<T> {

	private final List<Protocol> protocols;

	protected ConnectorHelper(Protocol... protocols) {
		this.protocols = Arrays.asList(protocols);
	}

	public List<Protocol> getProtocols() {
		return protocols;
	}

	/** Sends the request and returns the response; throws IOException when the exchange fails. */
	public abstract Response handle(Request request) throws IOException;

	@Override
	public String toString() {
		return getClass().getSimpleName() + protocols;
	}
}
