// Stands in for Restlet's client connectors (not served by any registry): carries out a GET with
// java.net.URLConnection (HttpURLConnection for HTTP and HTTPS).
package org.restlet.engine.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.restlet.Client;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Header;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.util.Series;

public class UrlConnectionClientHelper extends ConnectorHelper<Client> {

	public UrlConnectionClientHelper(Protocol... protocols) {
		super(protocols);
	}

	@Override
	public Response handle(Request request) throws IOException {
		URLConnection connection = new URL(request.getResourceRef().toString()).openConnection();
		Status status = new Status(200, "OK");
		InputStream body;
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			status = new Status(http.getResponseCode(), http.getResponseMessage());
			body = status.getCode() >= 400 ? http.getErrorStream() : http.getInputStream();
		} else {
			body = connection.getInputStream();
		}

		Series<Header> headers = new Series<>();
		for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
			if (field.getKey() == null) {
				continue; // the status line
			}
			for (String value : field.getValue()) {
				headers.add(new Header(usualCase(field.getKey()), value));
			}
		}

		ByteArrayOutputStream entity = new ByteArrayOutputStream();
		if (body != null) {
			try (InputStream in = body) {
				in.transferTo(entity);
			}
		}
		return new Response(status, headers, entity.toByteArray());
	}

	/**
	 * Header names in their usual case ("cache-control" and "Cache-control" become
	 * "Cache-Control"). HTTP names are case-insensitive and the JDK's HttpServer, which the stub
	 * server runs on, sends them as "Cache-control", whereas the offers server sends "Cache-Control".
	 */
	private static String usualCase(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		boolean start = true;
		for (char c : name.toCharArray()) {
			sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
			start = c == '-';
		}
		return sb.toString();
	}
}
