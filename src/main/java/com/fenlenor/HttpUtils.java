package com.fenlenor;

import org.apache.http.Header;

/**
 * Helpers for the upload server's HTTP calls.
 */
public class HttpUtils {
	/**
	 * The system property that names the upload server ("http://host:port"); unset, each URL keeps its own host.
	 */
	public static final String SERVER_PROPERTY = "fenlenor.server";

	/**
	 * @return the url, on the server that {@link #SERVER_PROPERTY} names when it is set.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	/**
	 * @return the headers, one "name: value" a line.
	 */
	public static String stringForHeaders(Header[] headers) {
		StringBuilder result = new StringBuilder();
		for (Header header : headers) {
			result.append(header.getName()).append(": ").append(header.getValue()).append('\n');
		}
		return result.toString();
	}
}
