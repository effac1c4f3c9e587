/*
 * Adds HTTP features to NetworkRequest: request method and properties, response code, headers and
 * a connection string, all supplied by subclasses. The one concrete check inspects a response for
 * server errors. It reads the custom header first, then either the status code or, when the header
 * exists, the body returned by getOutput.
 */
package com.welvavex.mobile.network;

import com.welvavex.mobile.ui.resources.ResourceManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class HttpNetworkRequest extends NetworkRequest {

	public final static String REQUEST_METHOD_POST = "POST";

	public final static String REQUEST_METHOD_GET = "GET";

	/**
	 * Starts false and nothing here sets it, so subclasses decide when callers should reconnect.
	 */
	protected boolean restartConnection = false;

	protected HttpNetworkRequest(String connectionString, byte[] input,
			NetworkIOListener listener) {
		super(connectionString, input, listener);
	}

	public HttpNetworkRequest(String connectionString, InputStream in,
			NetworkIOListener listener) {
		super(connectionString, in, listener);
	}

	protected HttpNetworkRequest(String url, boolean choices, byte[] input,
			NetworkIOListener listener) {
		super(url, choices, input, listener);
	}

	public abstract void setRequestProperty(String key, String value);

	public abstract void setRequestMethod(String reguestMethod) 
			throws IOException;

	public abstract int getResponseCode() 
			throws IOException;

	public abstract Hashtable<String, String> getHeaders() 
			throws IOException;

	public abstract String getHeaderField(String header) 
			throws IOException;

	public abstract String getConnectionString();

	public abstract void setRelativePath(String path);

	public abstract void setConnectionString(String connectionString);

	/**
	 * Returns {type, message} decoded from the body when the X-WelvavexException header is present,
	 * a localized error in slot 1 for any other non-200 status, or null on success or IOException.
	 */
	public String[] scanServerResponseForException() {
		try {
			// scan for custom header:
			String exception = getHeaderField("X-WelvavexException");
			// Without the header only the status decides, and 0 counts as no error like 200. For
			// example, 404 gives slot 0 null and slot 1 the server-error text, the httpCode label,
			// ": " and 404.
			if (exception == null) {
				int responseCode = getResponseCode();
				if (responseCode != 200 && responseCode != 0) {
					String result[] = new String[2];
					result[1] = ResourceManager.getString("serverConnectionError")
							+ ResourceManager.getString("httpCode") + ": "
							+ getResponseCode();					
					return result;
				}
				return null;
			} else {
				// The header value itself is unused, and any status is ignored. The body must hold
				// two strings in DataOutputStream.writeUTF format, type then message.
				ByteArrayInputStream byteInput = new ByteArrayInputStream(
						getOutput());
				DataInputStream dataIn = new DataInputStream(byteInput);
				try {
					String type = dataIn.readUTF();
					String message = dataIn.readUTF();
					String result[] = new String[2];
					result[0] = type;
					result[1] = message;
					return result;
				} finally {
					// Close errors are swallowed so they cannot replace the result. A short body
					// makes readUTF throw, which the outer catch turns into null.
					try {
						if (dataIn != null) {
							dataIn.close();
						}
						if (byteInput != null) {
							byteInput.close();
						}
					} catch (IOException ioe) {
					}
				}
			}
		} catch (IOException e) {
		}
		// Any IOException from headers, status or body ends here, so this null looks the same as
		// the no-error null.
		return null;
	}

	public abstract String getResponseMessage() throws IOException;

	public boolean restartConnection() {
		return restartConnection;
	}
}
