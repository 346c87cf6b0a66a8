package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Client;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.ext.gson.GsonConverter;

/**
 * Holds common setup tasks needed for configuring the Restlet framework.
 */
public final class RestletConfig {
    private static final String LOG_TAG = "RestletConfig";

    private RestletConfig(){}

    /**
     * Ensures the Restlet framework is setup.
     * This should be called by each {@link org.restlet.resource.ClientResource} or
     * {@link org.restlet.resource.Resource} subclass.
     * */
    public static void initialiseRestlet() {
        //get restlet engine
        Engine restlet = Engine.getInstance();

        // only set up the engine if it hasn't been configured yet
        if (initRequired(restlet)) {
            OffersLog.d(LOG_TAG, "Setting up Restlet for the first time");
            // Clients and converters must both be narrowed, because initRequired checks both
            // lists.
            initHttpClient(restlet);
            OffersLog.d(LOG_TAG, "Client Connectors: " + restlet.getRegisteredClients());

            initConverters(restlet);
            OffersLog.d(LOG_TAG, "Converters: " + restlet.getRegisteredConverters());
        } else {
            OffersLog.d(LOG_TAG, "Restlet is already setup.");
        }
    }

    /**
     * Keeps only the first registered connector that supports HTTPS. If there is none, no client
     * connectors are left at all.
     */
    private static void initHttpClient(Engine restlet) {
        // register connectors with their protocols
        List<ConnectorHelper<Client>> initialConnectorHelpers =
                restlet.getRegisteredClients();
        // we only need to set up Restlet for HTTPS
        List<ConnectorHelper<Client>> connectorHelpers = new ArrayList<>(1);
        for (ConnectorHelper<Client> client : initialConnectorHelpers) {
            // Connectors that do not list HTTPS are dropped, so afterwards only HTTPS requests
            // have a connector.
            if (client.getProtocols().contains(Protocol.HTTPS)) {
                connectorHelpers.add(client);
                break;
            }
        }
        restlet.setRegisteredClients(connectorHelpers);
    }

    private static void initConverters(Engine restlet) {
        // All existing converters are replaced, so Gson is the only converter used for request and
        // response bodies.
        restlet.getRegisteredConverters().clear();
        List<ConverterHelper> converterHelpers = new ArrayList<>(1);
        // register Gson converter
        converterHelpers.add(new GsonConverter());
        restlet.setRegisteredConverters(converterHelpers);
    }

    /**
     * Any list with zero or one entries counts as already set up. A first setup that found no
     * HTTPS connector is therefore never repeated.
     */
    private static boolean initRequired(Engine restlet) {
        // once set up there is only one client connector (for HTTPS) and one
        // converter, so more than one of either means setup is required.
        return restlet.getRegisteredClients().size() > 1 ||
                restlet.getRegisteredConverters().size() > 1;
    }


}
