// Stands in for Restlet's org.restlet.util.Series (not served by any registry): an ordered list of
// named values such as the response headers.
package org.restlet.util;

import java.util.ArrayList;

public class Series<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;
}
