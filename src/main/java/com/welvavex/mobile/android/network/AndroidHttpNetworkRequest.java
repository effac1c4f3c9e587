/*
 * Sends one HTTP request through the Apache HttpClient and exposes its response to the shared
 * HttpNetworkRequest flow. The code needs openConnection, then writeData, then readData, then
 * cleanUp. openConnection builds the URL from server, relativePath and connectionString, applies
 * the timeouts and user agent, and creates either a POST or a GET carrying the headers stored in
 * properties. writeData attaches the body to a POST, executes the request and keeps the result in
 * response. readData then pulls the body and lowercased headers from that response, and cleanUp
 * releases the stream, the entity and the client's connections.
 */
package com.welvavex.mobile.android.network;

import android.net.Proxy;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.HttpNetworkRequest;
import com.welvavex.mobile.network.NetworkFailureException;
import com.welvavex.mobile.network.NetworkIOListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AndroidHttpNetworkRequest extends HttpNetworkRequest {

	/**
	 * Content stream of the response entity, opened in readData and closed in cleanUp.
	 */
	protected InputStream is;
	protected OutputStream os;
	/**
	 * Shared by every instance and built once, only by the byte[] constructor, from the platform
	 * UA, the display name and the full version.
	 */
	public static String userAgent;

	protected HttpResponse response;
	/**
	 * Request headers collected by setRequestProperty and copied onto the request in
	 * openConnection.
	 */
	protected Hashtable<String, String> properties;
	/**
	 * Only the byte[] constructor creates this table; with the stream constructor it stays null
	 * until readHeaderFields runs.
	 */
	protected Hashtable<String, String> headerFields;
	private DefaultHttpClient httpclient;
	private HttpGet httpGet;
	private HttpPost httpPost;

	static {
		userAgent = null;
		DEFAULT_RELATIVE_PATH = "/Phone/MobileConnector.ashx";

	}
	public static String DEFAULT_RELATIVE_PATH = "/Phone/MobileConnector.ashx";
	public String relativePath = "/Phone/MobileConnector.ashx";
	/**
	 * Chooses between building an HttpPost and an HttpGet in openConnection, and decides whether
	 * writeData attaches a body; the default is POST.
	 */
	private String requestMethod = HttpPost.METHOD_NAME;

	private String connectionString = "";
	/**
	 * Used as both the connect timeout and the socket read timeout, in milliseconds, so 80000
	 * means 80 seconds.
	 */
	private int connection_Timeout = 80000;

	public AndroidHttpNetworkRequest(String server, InputStream inputStream,
			NetworkIOListener listener) {
		super(server, inputStream, listener);
		relativePath = DEFAULT_RELATIVE_PATH;
		properties = new Hashtable<String, String>();
	}

	public AndroidHttpNetworkRequest(String server, byte[] input,
			NetworkIOListener listener) {
		super(server, input, listener);
		relativePath = DEFAULT_RELATIVE_PATH;
		properties = new Hashtable<String, String>();
		headerFields = new Hashtable<String, String>();
		if (userAgent == null) {
			userAgent = ((AndroidPlatformProvider) Application
					.getPlatformProvider()).getUA()
					+ " "
					+ Application.getInstance().getDisplayName()
					+ " "
					+ Application.getInstance().getFullVersion();
		}

	}

	/**
	 * Prepares the HTTP client and the GET or POST request with the
	 * configured headers.
	 */
	@Override
	protected void openConnection() throws NetworkFailureException {
		try {

			// For example, server "host", the default relative path and an empty connectionString
			// give "host/Phone/MobileConnector.ashx", which has no scheme and so gets protocolName
			// prepended below.
			String urlPath = server + relativePath + connectionString;

			// fix the missing http:// prefix
			if (!urlPath.startsWith("http://")
					&& !urlPath.startsWith("https://")) {
				urlPath = ConfigurationManager.protocolName + urlPath;
			}
			Debug.debugWrite(urlPath);
			HttpParams my_httpParams = new BasicHttpParams();
			HttpConnectionParams
					.setConnectionTimeout(my_httpParams, connection_Timeout);
			HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);

			// set the useragent string so the server knows what type of device
			// we are one
			my_httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
					userAgent);

			// no proxy is used
			String proxyhost = Proxy.getDefaultHost(); 
			// The system proxy settings are only logged; the route proxy is set to null below, so
			// the request ignores them.
			int proxyPort = Proxy.getDefaultPort();
			Debug.debugWrite("not using proxyvalue-host="
					+ proxyhost + " port= " + proxyPort);
			ConnRouteParams.setDefaultProxy(my_httpParams, null);

			// A new client is made on each call, and cleanUp shuts down its connection manager.
			httpclient = new DefaultHttpClient();

			// check if we are doing post or a get
			if (requestMethod == HttpPost.METHOD_NAME) {
				// A malformed URL makes new URI throw, and the catch below turns that into a
				// NetworkFailureException.
				httpPost = new HttpPost(new URI(urlPath));
				httpPost.setParams(my_httpParams);
				// get the properties that have been set and add them
				Enumeration<String> keyEnum = properties.keys();
				// Hashtable keys come back in no fixed order; each key is set once, so the order
				// does not change the headers sent.
				while (keyEnum.hasMoreElements()) {
					String key = keyEnum.nextElement();
					String value = properties.get(key);
					Debug.debugWrite("key= " + key + " - value= " + value);
					httpPost.setHeader(key, value);
				}
			} else {
				httpGet = new HttpGet(new URI(urlPath));
				httpGet.setParams(my_httpParams);

				// get the properties that have been set and add them
				Enumeration<String> keyEnum = properties.keys();
				while (keyEnum.hasMoreElements()) {
					String key = keyEnum.nextElement();
					String value = properties.get(key);
					Debug.debugWrite("key= " + key + " - value= " + value);
					httpGet.setHeader(key, value);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure while preparing the request, including a bad URI, reaches the caller
			// as this one exception type, with the cause's message appended.
			throw new NetworkFailureException(
					"Could not open HTTP Connection.\n" + e.getMessage());
		}
	}

	/**
	 * Timeouts are left to the connect and socket limits that openConnection sets in HttpParams.
	 */
	@Override
	protected void processTimeout(int requestStatus, int bytes, int timeout) {
		// Nothing to do here
	}

	/**
	 * Read data from a connection.
	 */
	@Override
	protected byte[] readData() throws NetworkFailureException {
		try {
			byte[] data = null;
			// response is still null when writeData has not run or its execute call failed; in
			// that case the caller gets an empty array instead of an exception.
			if (response != null && response.getStatusLine() != null) {
				Debug.debugWrite("HNR:: http: open is");
				is = response.getEntity().getContent();
				// Headers are captured only at this point, so getHeaders reflects the response
				// only after readData has run.
				readHeaderFields();
				Debug.debugWrite("HNR:: http:readChunked");

				// Read in chunks...
				if (is != null) {
					data = readDataChunked(is);
				} else {
					data = new byte[0];
				}
			} else {
				data = new byte[0];
			}
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkFailureException(
					"Error reading data from server. Please try again.\n"
							+ e.getMessage());
		}
	}

	/**
	 * Read all the properties from the connection.
	 * 
	 */
	protected void readHeaderFields() {
		// The table is replaced on each call, and names and values are both lowercased, so
		// "Content-Type: Text/HTML" is stored as "content-type" mapped to "text/html"; for a
		// repeated header name, the last value wins.
		headerFields = new Hashtable<String, String>();
		if (response != null) {
			Header[] allHeaders = response.getAllHeaders();

			if (allHeaders != null) {
				for (int i = 0; i < allHeaders.length; i++) {
					headerFields.put(allHeaders[i].getName().toLowerCase(),
							allHeaders[i].getValue().toLowerCase());
				}
			}
		}
	}

	/**
	 * Write the request data (if any) to a connection.
	 */
	@Override
	protected void writeData() throws NetworkFailureException {

		// check if we have data to send
		if (input != null && input.length != 0 && requestMethod == HttpPost.METHOD_NAME) {

			// Reached only for a POST with a non-empty byte array; the stream branch below is used
			// only when this one is not taken.
			try {
				Debug.debugWrite(new StringBuilder()
						.append("entering httpWriteData with input.lenght=")
						.append(input == null ? 0 : input.length).toString());

				// add the data entity
				ByteArrayEntity byteArrayEntity = new ByteArrayEntity(input);
				byteArrayEntity.setContentType("binary/octet-stream");
				// Asks HttpClient to send the body with chunked transfer encoding rather than a
				// fixed Content-Length.
				byteArrayEntity.setChunked(true);
				httpPost.setEntity(byteArrayEntity);
			} catch (Exception e) {
				e.printStackTrace();
				status = 5;
				throw new NetworkFailureException(
						"Error opening output stream. Please try again.\n"
								+ e.getMessage());
			}
		} else if (inputStream != null && requestMethod == HttpPost.METHOD_NAME) {
			try {
				Debug.debugWrite("entering httpWriteData with inputStream size="
						+ inputStream.available());
				// add the data entity
				InputStreamEntity isEntity = new InputStreamEntity(inputStream,
						inputStream.available());
				isEntity.setContentType("binary/octet-stream");
				isEntity.setChunked(true);
				httpPost.setEntity(isEntity);
			} catch (Exception e) {
				e.printStackTrace();
				status = 5;
				throw new NetworkFailureException(
						"Error opening output stream. Please try again.\n"
								+ e.getMessage());
			}
		}

		// Failures during execution are not thrown here. They set status 5 and store the
		// exception, and response keeps its previous value, which is null on the first run, so
		// readData then returns an empty array.
		try {
			Debug.debugWrite("caling httpClient.execute.");
			if (requestMethod == HttpPost.METHOD_NAME) {
				Debug.debugWrite("executing request with post "
						+ httpPost.getRequestLine());
				response = httpclient.execute(httpPost);
			} else {
				Debug.debugWrite("executing request with get"
						+ httpGet.getRequestLine());
				response = httpclient.execute(httpGet);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			status = 5;
			exception = e;
		} catch (IOException e) {
			e.printStackTrace();
			status = 5;
			exception = e;
		}
		Debug.debugWrite("leaving write");
	}

	/**
	 * @see com.welvavex.mobile.network.NetworkIO#cleanup()
	 */
	@Override
	protected void cleanUp() {
		// A single catch wraps all four steps, so a Throwable from one step ends the sequence and
		// is only logged.
		try {
			if (is != null)
				is.close();

			if (os != null)
				os.close();

			if (response != null) {
				// Consuming the entity releases the underlying connection before the manager is
				// shut down.
				response.getEntity().consumeContent();
			}
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();

		} catch (Throwable ignore) {
			ignore.printStackTrace();
			Debug.debugWrite("Exception in clean up:" + ignore.toString());
		}
	}

	/**
	 * This overrides the DEFAULT_RELATIVE_PATH the constructors copied in; it takes effect at the
	 * next openConnection.
	 */
	@Override
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	/**
	 * @see com.welvavex.mobile.network.NetworkRequest#setRequestProperty(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void setRequestProperty(String property, String value) {

		// Hashtable throws NullPointerException for a null property or value.
		properties.put(property, value);
	}

	/**
	 * @see com.welvavex.mobile.network.NetworkRequest#getHeaders()
	 */
	@Override
	public Hashtable<String, String> getHeaders() throws IOException {
		// Returns the live table with lowercased names and values, filled by readData.
		return headerFields;
	}

	/**
	 * @see com.welvavex.mobile.network.NetworkRequest#getHeaderField(java.lang.String)
	 */
	@Override
	public String getHeaderField(String key) throws IOException {
		if (response == null || response.getFirstHeader(key) == null) {
			return null;
		} else {
			// Reads directly from the response, so the value keeps its original case, unlike the
			// entries in getHeaders.
			return response.getFirstHeader(key).getValue();
		}
	}

	/**
	 * @see com.welvavex.mobile.network.NetworkRequest#getResponseCode()
	 */
	@Override
	public int getResponseCode() throws IOException {
		// -1 means no response was obtained.
		if (response == null || response.getStatusLine() == null) {
			return -1;
		}
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * @see com.welvavex.mobile.network.NetworkRequest#getResponseMessage()
	 */
	@Override
	public String getResponseMessage() throws IOException {
		// Returns the body decoded as text, not the status line's reason phrase.
		return getResponse(response.getEntity());
	}

	@Override
	public void setRequestMethod(String requestMethod) throws IOException {
		this.requestMethod = requestMethod;
	}

	@Override
	public void setConnectionString(String connectionString) {
		// Appended verbatim after relativePath when openConnection builds the URL.
		this.connectionString = connectionString;
	}

	@Override
	public String getConnectionString() {
		return this.connectionString;
	}
	/**
	 * Sizes the buffers from the entity's Content-Length and decodes the content as UTF-8; on an
	 * IOException it returns whatever was assigned before, starting from the empty string.
	 */
	private String getResponse(HttpEntity entity) {
		String response = "";
		try {
			int length = (int) entity.getContentLength();
			StringBuffer sb = new StringBuffer(length);
			InputStreamReader isr = new InputStreamReader(entity.getContent(),
					"UTF-8");
			char[] buff = new char[length];
			int cnt;
			// Reads at most length - 1 chars per call and stops once read returns 0 or -1.
			while ((cnt = isr.read(buff, 0, length - 1)) > 0) {
				sb.append(buff, 0, cnt);
			}
			response = sb.toString();
			isr.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return response;
	}
}
