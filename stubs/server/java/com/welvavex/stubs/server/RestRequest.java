/*
 * Replacement of the app's web service (a stand-in that runs on loopback): one call of the REST
 * protocol, with its query (decrypted when it came encrypted) and body.
 */
package com.welvavex.stubs.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a call to /WebServices/Api/Rest/, the reply format asked for, the body of a
 * POST and, on the methods that need one, the session of the authToken.
 */
public class RestRequest {

	public static final int FORMAT_BINARY = 1;
	public static final int FORMAT_XML = 2;
	public static final int FORMAT_JSON = 3;

	private final String httpMethod;
	private final Map<String, String> parameters;
	private final int format;
	private final byte[] body;
	private ServerState.Session session;

	public RestRequest(String httpMethod, Map<String, String> parameters, int format, byte[] body) {
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.format = format;
		this.body = body;
	}

	/**
	 * Splits "k=v&k=v" and URL-decodes keys and values.
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (query == null) {
			return result;
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(decode(key), decode(value));
		}
		return result;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// not URL-encoded (ActivateSDCard sends raw values)
			return s;
		}
	}

	public String getMethodName() {
		return parameters.get("method");
	}

	public byte[] getBody() {
		return body;
	}

	/**
	 * @return the parameter, or null when it was not sent
	 */
	public String get(String name) {
		return parameters.get(name);
	}

	/**
	 * @throws ServiceException MissingParameterException when the parameter was not sent or is empty
	 */
	public String require(String name) throws ServiceException {
		String value = parameters.get(name);
		if (value == null || value.length() == 0) {
			throw new ServiceException("MissingParameterException", "Missing parameter: " + name);
		}
		return value;
	}

	/**
	 * @throws ServiceException ParameterException when the parameter is not an integer
	 */
	public int requireInt(String name) throws ServiceException {
		String value = require(name);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ServiceException("ParameterException", "Not a number: " + name + "=" + value);
		}
	}

	/**
	 * The session of the authToken; set before the handler of an auth method runs.
	 */
	public ServerState.Session getSession() {
		return session;
	}

	void setSession(ServerState.Session session) {
		this.session = session;
	}
}
