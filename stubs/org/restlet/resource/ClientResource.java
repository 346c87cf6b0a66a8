// Stands in for Restlet's org.restlet.resource.ClientResource (not served by any registry): only
// the members liboffers calls. Requests go through the client connector the Engine has registered
// for the URI's protocol; bodies are converted by the best-scoring registered converter.
package org.restlet.resource;

import java.io.IOException;
import java.util.Map;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;

public class ClientResource {

	private final Request request;
	private Response response;

	public ClientResource(String uri) {
		request = new Request(new Reference(uri));
	}

	public Reference addSegment(String value) {
		return request.getResourceRef().addSegment(value);
	}

	public Reference addQueryParameter(String name, String value) {
		return request.getResourceRef().addQueryParameter(name, value);
	}

	public Request getRequest() {
		return request;
	}

	/** The attributes of the last response (headers under "org.restlet.http.headers"), or null before any. */
	public Map<String, Object> getResponseAttributes() {
		return response == null ? null : response.getAttributes();
	}

	/** This stand-in makes a single attempt per call, so no retries. */
	public int getRetryAttempts() {
		return 0;
	}

	/** This stand-in makes a single attempt per call, so there is no delay between attempts. */
	public long getRetryDelay() {
		return 0;
	}

	/**
	 * GETs the resource and converts the body to resultClass. Returns null for an empty body or
	 * when no registered converter handles it. Throws ResourceException with the response status
	 * for a status other than 2xx, with a connector error status when no connector supports the
	 * protocol (1002) or the exchange fails (1001), and with 500 when the body cannot be converted.
	 */
	public <T> T get(Class<T> resultClass) throws ResourceException {
		ConnectorHelper<Client> client = findClient(request.getResourceRef().getScheme());
		if (client == null) {
			throw new ResourceException(Status.CONNECTOR_ERROR_INTERNAL, new IllegalStateException(
					"No available client connector supports the required protocol: " + request.getResourceRef().getScheme()));
		}
		try {
			response = client.handle(request);
		} catch (IOException e) {
			response = null;
			throw new ResourceException(Status.CONNECTOR_ERROR_COMMUNICATION, e);
		}
		if (!response.getStatus().isSuccess()) {
			throw new ResourceException(response.getStatus());
		}
		if (response.getEntity().length == 0) {
			return null;
		}

		ConverterHelper converter = null;
		float bestScore = 0;
		for (ConverterHelper helper : Engine.getInstance().getRegisteredConverters()) {
			float score = helper.score(response.getMediaType(), resultClass);
			if (score > bestScore) {
				bestScore = score;
				converter = helper;
			}
		}
		if (converter == null) {
			return null;
		}
		try {
			return converter.toObject(response.getEntity(), resultClass);
		} catch (Exception e) {
			throw new ResourceException(Status.SERVER_ERROR_INTERNAL, e);
		}
	}

	private static ConnectorHelper<Client> findClient(String scheme) {
		for (ConnectorHelper<Client> helper : Engine.getInstance().getRegisteredClients()) {
			for (Protocol protocol : helper.getProtocols()) {
				if (protocol.getSchemeName().equalsIgnoreCase(scheme)) {
					return helper;
				}
			}
		}
		return null;
	}
}
