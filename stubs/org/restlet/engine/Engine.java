// Stands in for Restlet's org.restlet.engine.Engine (not served by any registry): the registry of
// client connectors and converters that the stand-in ClientResource uses.
package org.restlet.engine;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.connector.UrlConnectionClientHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.converter.DefaultConverter;
import org.restlet.ext.gson.GsonConverter;

/**
 * Like Restlet's engine it starts with several connectors and converters registered: an
 * HTTP/HTTPS connector and a FILE connector, the default (text) converter and the Gson converter.
 */
public class Engine {

	private static final Engine INSTANCE = new Engine();

	private final List<ConnectorHelper<Client>> registeredClients = new CopyOnWriteArrayList<>(Arrays.asList(
			new UrlConnectionClientHelper(Protocol.HTTP, Protocol.HTTPS),
			new UrlConnectionClientHelper(Protocol.FILE)));
	private final List<ConverterHelper> registeredConverters = new CopyOnWriteArrayList<>(Arrays.asList(
			new DefaultConverter(),
			new GsonConverter()));

	public static Engine getInstance() {
		return INSTANCE;
	}

	public List<ConnectorHelper<Client>> getRegisteredClients() {
		return registeredClients;
	}

	/** Replaces the registered client connectors with the given ones. */
	public void setRegisteredClients(List<ConnectorHelper<Client>> clients) {
		synchronized (registeredClients) {
			if (clients != registeredClients) {
				registeredClients.clear();
				registeredClients.addAll(clients);
			}
		}
	}

	public List<ConverterHelper> getRegisteredConverters() {
		return registeredConverters;
	}

	/** Replaces the registered converters with the given ones. */
	public void setRegisteredConverters(List<ConverterHelper> converters) {
		synchronized (registeredConverters) {
			if (converters != registeredConverters) {
				registeredConverters.clear();
				registeredConverters.addAll(converters);
			}
		}
	}
}
