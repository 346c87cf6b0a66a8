// Stands in for Restlet's org.restlet.Client (not served by any registry): only the type that
// Engine's registered client connectors are declared with.
package org.restlet;

/** A client connector; its work is done by the ConnectorHelper registered for it in the Engine. */
public class Client {
}
