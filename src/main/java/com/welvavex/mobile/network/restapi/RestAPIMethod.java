package com.welvavex.mobile.network.restapi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.IntDef;
import android.util.JsonReader;
import android.util.Log;
import android.util.Xml;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.exceptions.Exceptions;
import com.welvavex.mobile.exceptions.ExpiredAuthTokenException;
import com.welvavex.mobile.exceptions.InvalidAuthTokenException;
import com.welvavex.mobile.exceptions.NoInternetConnectionException;
import com.welvavex.mobile.exceptions.NoWifiException;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Base64;
import com.welvavex.mobile.util.Base64DecoderException;
import com.welvavex.mobile.util.URLEncoder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for REST API method calls.
 */
public abstract class RestAPIMethod {
	
	private static final int HTTP_OK = 200;
	private static final int HTTP_OK_NO_CONTENT = 204;
	
	// Connect and read timeout
	public static final int CONNECTION_TIMEOUT = 60000; // milliseconds 
	
	// Response and post formats
	protected static final int FORMAT_NONE = 0;
	protected static final int FORMAT_BINARY = 1; // Binary data - NOT JSON
	protected static final int FORMAT_XML = 2; 
	protected static final int FORMAT_JSON = 3;
	
	protected static final String HTTP_GET = "GET";
	protected static final String HTTP_DELETE = "DELETE";
	protected static final String HTTP_POST = "POST";
	
	// The desired response format. FORMAT_BINARY, FORMAT_XML, or FORMAT_JSON
	@FormatOption protected abstract int getAcceptFormat();
	
	// Name of method. This is sent as the "method" query parameter.
	protected abstract String getMethodName();
	
	// The user-agent string
	public static String userAgent;
	
	// The parameters to be added to the query string
	protected abstract Hashtable<String, String> getParameters(); // The returned hashtable can contain one or more String -> String mappings (like myHashtable.put("key1", "value1");)
	
	// Return true to URL encode the parameter values. The default is true.
	protected boolean urlEncodeParams() { return true; };
	
	// Return true if the authToken is required to call this API
	protected abstract boolean isAuthTokenRequired();

	// Return true if the query string must be encrypted
	protected abstract boolean isEncryptionRequired();
	
	// For POST request with data attached
	protected abstract byte[] getPostData();

	// Should return a FORMAT_XXX value. The default is FORMAT_BINARY.
	protected int getPostFormat() { return FORMAT_BINARY; };
	
    protected String getRequestMethod() { return HTTP_GET; };

    // Allows the overriding content-type to be specified for POST requests,
    // overriding what getPostFormat() would have provided for the Content-Type header.
    // If this returns null (the default) then whatever getPostFormat() returns is used instead.
    protected String getOverridingPostContentType() { return null; }
    
	// Return true if the request may only be made over wifi.
	protected boolean requireWifi() { return false; };
	
	// Called if the request returns successfully.
	protected abstract void processData(byte[] response) throws Exception;
	
	// If this returns true then processData(InputStream) is called instead of processData(byte[])
	protected void processData(InputStream response) throws Exception {}
	protected boolean acceptsInputStream() { return false; }
	
	// Defers closing the response stream upon completion. No effect if processData(byte[] response) is called as the response stream is always closed in this case.
	// If this returns true the stream passed to processData(InputStream) must be closed by the subclass.
	protected boolean deferClosingResponseStreamOnComplete() { return false; }
	
	// Allows posting from a stream instead of a buffer 
	public InputStream getInputStream() { return null; };
	
	// Override to make the relative path something other than WebServices/Api/Rest. 
	protected String getRelativePath() { return "/WebServices/Api/Rest/"; }
	
	// This is the "method=<name>"
	protected String getInitialQueryString() { return "method="+getMethodName(); }
	
	// Returns format as a URL parameter
	protected String getFormatString() { 
		@FormatOption int desiredFormat = getAcceptFormat();
		if (desiredFormat == FORMAT_BINARY)
			return "&format=binary";
		else if (desiredFormat == FORMAT_XML)
			return "&format=xml";
		return ""; // No format parameter
	}
	
	// Flow data from InputStream to OutputStream
	static public int flow(InputStream in, OutputStream out, byte[] buf) throws IOException { 
		int total = 0;
	    while(true) {
	        int r = in.read(buf);
	        if(r < 0) {
	            break;
	        }
	        out.write(buf, 0, r);
	        total = total + r;
	    }
	    out.flush();
	    return total;
	}
	
	// Specify the InternetConnectionChecker to be used to check for internet and wifi connectivity.
	// Can be set to null to avoid any checks.
	public static void setInternetConnectionChecker(InternetConnectionChecker ict) {
		internetConnectionChecker = ict;
	}
	
	public interface InternetConnectionChecker {
		// Returns true if the device has an active network connection (wan or wifi).
		public boolean checkInternetConnection();
		
		// Returns true if the device has wifi connection.
		public boolean checkWifi();
		
		public void sendLog(String msg);

		void sendThrowable(Throwable t);
	}

	// Call this to make the call synchronously in the thread on which it is called
	// or create a new task of type android.os.AsyncTask to make the call asynchronously in a background thread.
	public void execute() {
        // With no argument, a call from the main thread runs in an AsyncTask and any other thread
        // runs the request inline.
        execute(Looper.getMainLooper().getThread() == Thread.currentThread());
	}
	
	// When executing on the main thread it is recommended to have parameter runAsync always = true. 
	public void execute(boolean runAsync) {
		if (runAsync) {
			// Once set, isFailed() and getException() only warn, since the result is written on
			// the background thread.
			executedAsynchronously = true;
			restMethodTask = new RestMethodTask();
			restMethodTask.execute();
		}
		else { // Run in current thread 
			this.makeNetworkRequest();
		}
	}
	
	// Only executes the HTTP request in the current thread and avoids the overhead of creating an AsyncTask for background execution. 
	public void executeInCurrentThread() {
		execute(false);
	}
	
	public boolean isAsynchronouslyExecuted() {
		return executedAsynchronously;
	}

	// Used to cancel a request. Note that if the server is in the process of processing the request then it will
	// probably still go to completion. A canceled request does not report a failure to the listener.
	public void cancel() {
		if (restMethodTask != null) {
            // AsyncTask.cancel is passed isCancelable(), so a request already sent or failed is
            // not interrupted.
            if (isCancelable())
                canceled.set(true);
            restMethodTask.cancel(isCancelable());
		}
		else if (isCancelable()) {
			Log.w("RestAPIMethod", "Cannot cancel " + getMethodName() + "; failed = " + failed + "; requestExecuted = " + requestExecuted);
			// Without a task the flag is set from a new thread, so isCanceled() may briefly still
			// read false after cancel() returns.
			new Thread() {
                @Override
				public void run() {
					canceled.set(true);
				}
			}.start();
		}
	}

	// Subclasses may override this as needed.
	public boolean isCancelable() {
		// A request canNOT be canceled if it has failed or if request has been executed.
		return !failed && !requestExecuted;
	}
	
	public boolean isCanceled() {
        if (restMethodTask != null)
            return restMethodTask.isCancelled();
		return canceled.get();
	}
	
	public boolean isFailed() {
		if (executedAsynchronously)
			Debug.notifyDeveloperIssue("RestAPIMethod", "isFailed() is not reliable if this Rest API method is executed asynchronously!", true);
		return failed;
	}
	
	public Exception getException() {
		if (executedAsynchronously)
			Debug.notifyDeveloperIssue("RestAPIMethod", "getException() is not reliable if this Rest API method is executed asynchronously!", true);
		return exception;
	}
	
	private static final int CHUNK_SIZE = 4096;

    @IntDef(value = {FORMAT_NONE, FORMAT_BINARY, FORMAT_XML, FORMAT_JSON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FormatOption {
    }

    protected static InternetConnectionChecker internetConnectionChecker;
    private volatile boolean failed = false; // True if this call has failed
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private volatile boolean requestExecuted = false; // The request has been sent to the server
    private String urlString;
    private Exception exception = null;
    private HttpURLConnection httpURLConnection;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    private boolean executedAsynchronously = false;
    private  String[] targetServers = {""}; // Target servers to try when a failure is encountered. A '.' is appended to non-empty entries
    private int currentTargetServerIdx = 0;
    private boolean authTokenRetried = false; // True once the request was retried with a refreshed authtoken
    private RestMethodTask restMethodTask;
    private RestAPISuccessFailureListener listener;

    public RestAPIMethod(RestAPISuccessFailureListener listener) {
        this.listener = listener;
        if (userAgent == null) {
            // userAgent is static and built only once, by the first instance; later instances
            // reuse it.
            userAgent = Application.getPlatformProvider().getUA() + " " + Application.getInstance().getDisplayName()
                    + " " + Application.getInstance().getFullVersion();
        }
    }

    public RestAPIMethod() {
        this(null);
    }

    private String encryptQueryString(String queryString) throws GeneralSecurityException {
        Encryptor encryptor = new Encryptor();
        // The encrypted bytes go through Base64 and URL encoding so the result fits in a single
        // query parameter.
        queryString = "encryptedData="+URLEncoder.encode(MD5.toBase64(encryptor.encryptString(queryString)), "UTF8");
        return queryString;
    }

    protected String decryptString(String encryptedString) throws GeneralSecurityException {
        Encryptor encryptor = new Encryptor();
        try {
            return encryptor.decryptString(Base64.decode(encryptedString));
        } catch (Base64DecoderException e) {
            throw new GeneralSecurityException(e.getMessage());
        }
    }

    protected void sendLog(String msg) {
        if (internetConnectionChecker != null) {
            internetConnectionChecker.sendLog(msg);
        }
    }

    protected void sendThrowable(Throwable t) {
        if (internetConnectionChecker != null) {
            internetConnectionChecker.sendThrowable(t);
        }
    }

    public static String getStackTraceString(Throwable t) {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            PrintStream printStream = new PrintStream(outputStream);
            t.printStackTrace(printStream);
            printStream.close();
            return outputStream.toString();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void acquireWakeLock() {
        // A retried request must not leave the previous lock held
        releaseWakeLock();
        PowerManager pm = (PowerManager) Application.getPlatformProvider().getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getMethodName() + ".wakeLock");
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWifiLock() {
        // A retried request must not leave the previous lock held
        releaseWifiLock();
        WifiManager wm = (WifiManager) Application.getPlatformProvider().getContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getMethodName() + ".wifiLock");
        wifiLock.acquire();
    }

    private void releaseWifiLock() {
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * A canceled request logs but never sets failed or calls the listener.
     */
    protected void failure(Exception e) {
        Debug.debugWrite("REST Method Failure:" + getMethodName());
        if (PreferenceManager.getDefaultSharedPreferences(Application.getPlatformProvider().getContext()).getBoolean("restApiLogging", false)) {
            Debug.e("REST Method Failure:" + getMethodName());
        }
        e.printStackTrace();
        // The check reads only the flag, which cancel() also sets when it cancels restMethodTask.
        if (!canceled.get()) {
            failed = true;
            exception = e;
            if (listener != null) {
                listener.onRestAPIMethodCallFailure(this, e);
            }
        }
    }

    protected void makeNetworkRequest() {
        // make sure the wifi is ready if we need it and the internet connection is ok
        if (internetConnectionChecker != null) {
            if (requireWifi()) {
                if (!internetConnectionChecker.checkWifi()) {
                    failure(new NoWifiException(ResourceManager.getString("no_wifi_msg")));
                    return;
                }
            }

            if (!internetConnectionChecker.checkInternetConnection()) {
                failure(new NoInternetConnectionException(ResourceManager.getString("no_internet_connection_msg")));
                return;
            }
        }

        String relativePath = getRelativePath();
        String queryString = getInitialQueryString();
        // append AuthToken if it is required
        if (isAuthTokenRequired()) {
            try {
                queryString += "&authToken=" + URLEncoder.encode(Application.getInstance().getAuthToken(getMethodName()));
            } catch (Exception e) {
                sendThrowable(e);
                failure(e);
                return;
            }
        }

        // append parameters to the query string
        try {
            // append parameters
            Hashtable<String, String> params = getParameters();
            // Parameter order follows Hashtable enumeration, not insertion order.
            if (params != null) { // params could be null when parameters is not used!
                Enumeration<String> enu = params.keys();
                while (enu.hasMoreElements()) {
                    String key = enu.nextElement();
                    String value = params.get(key);
                    if (urlEncodeParams()) {
                        queryString += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
                    } else {
                        // Only values skip encoding here; keys are always encoded, so values must
                        // already be valid in a query string.
                        queryString += "&" + URLEncoder.encode(key) + "=" + value;
                    }
                }
            }
        } catch (NullPointerException npe) {
            sendThrowable(npe);
            failure(npe);
            return;
        }

        // data keeps the plain query string so it can be logged next to the encrypted URL when
        // restApiLogging is on.
        final String data = queryString;

        // Encrypt all URL parameters if needed and encode UTF-8
        if (isEncryptionRequired()) {
            try {
                queryString = encryptQueryString(queryString);
            } catch (GeneralSecurityException e) {
                sendThrowable(e);
                failure(e);
                return;
            }
        }

        // Finally, append the format to the query. The format is added last so it is not encrypted.
        relativePath = relativePath + "?" + queryString + getFormatString();
        try {
            if (Looper.getMainLooper().getThread() == Thread.currentThread())
                Debug.notifyDeveloperIssue("RestAPIMethod", "Network request made on main thread!", true);

            // targetServers starts as a single empty entry, so by default only one attempt is made
            // and no prefix is added. With {"eu", ""} the first attempt goes to protocol + "eu." +
            // serverUrl and a failure moves on to the bare serverUrl.
            String targetServer = targetServers[currentTargetServerIdx];
            String protocolName = ConfigurationManager.protocolName;

            if (!"".equals(targetServer)) {
                targetServer = targetServer + "."; // Add '.' if the string is non-empty
            }

            urlString = protocolName + targetServer + ConfigurationManager.serverUrl.get() + relativePath;

            Debug.debugWrite("REST Method Call:" + getMethodName() + ": " + urlString);
            if (PreferenceManager.getDefaultSharedPreferences(Application.getPlatformProvider().getContext()).getBoolean("restApiLogging", false)) {
                Debug.e("REST Method Call:" + getMethodName() + ": " + urlString);
                if (isEncryptionRequired())
                    Debug.e("Encrypted data: " + data);
            }
            // A cancel that arrives before this point stops the request before any lock is taken
            // or any connection is opened; after this point cancel only suppresses the failure
            // report.
            if (canceled.get())
                return;

            // Both locks are released in the outer finally, including on the early return for a
            // cancel after they are taken and on every retry path.
            acquireWakeLock();
            acquireWifiLock();

            URL url = new URL(urlString);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            httpURLConnection.setReadTimeout(CONNECTION_TIMEOUT);
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
            byte[] input = getPostData();
            InputStream inputStream = getInputStream();

            try {
                // A request with neither post data nor a post stream is sent as GET or DELETE; any
                // body makes it a POST regardless of getRequestMethod().
                if (input == null && inputStream == null) {
                    // this is a GET or DELETE request.
                    if (HTTP_DELETE.equals(getRequestMethod())) {
                        httpURLConnection.setRequestMethod("DELETE");
                    } else {
                        httpURLConnection.setRequestMethod(HTTP_GET);
                    }
                    // set the input to true
                    httpURLConnection.setDoInput(true);
                    if (getAcceptFormat() == FORMAT_JSON) {
                        httpURLConnection.setRequestProperty("Accept", "application/json");
                    }

                    httpURLConnection.connect();
                } else {
                    // this is a POST request. Initialize connection before
                    // writing
                    // to output stream
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setDoInput(true);
                    if (getAcceptFormat() == FORMAT_JSON) {
                        httpURLConnection.setRequestProperty("Accept", "application/json");
                    }

                    if (getOverridingPostContentType() != null) {
                        httpURLConnection.setRequestProperty("Content-Type", getOverridingPostContentType());
                    } else if (getPostFormat() == FORMAT_JSON) {
                        httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    } else if (getPostFormat() == FORMAT_XML) {
                        httpURLConnection.setRequestProperty("Content-Type", "application/xml");
                    }

                    // httpURLConnection will be connected on getOutputStream() 

                    if (input != null) {
                        try {
                            Debug.debugWrite("entering httpWriteData with input.length=" + (input != null ? input.length : 0));
                            httpURLConnection.setRequestProperty("Content-Length", "" + input.length);

                            int bufferLength = 8192;
                            // Fixed-length streaming sends the byte count up front and keeps
                            // HttpURLConnection from buffering the whole body; the count written
                            // must equal input.length.
                            httpURLConnection.setFixedLengthStreamingMode(input.length);
                            OutputStream out = new BufferedOutputStream(httpURLConnection.getOutputStream());
                            ByteArrayInputStream partialDataInput = new ByteArrayInputStream(input);
                            byte[] temp = new byte[bufferLength];
                            try {
                                flow(partialDataInput, out, temp);
                            } finally {
                                try {
                                    if (partialDataInput != null)
                                        partialDataInput.close();
                                } catch (IOException e) {
                                }
                                try {
                                    if (out != null)
                                        out.close();
                                } catch (IOException e) {
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A write failure moves to the next target server and runs the whole
                            // request again synchronously on this thread; only the last server
                            // reports failure to the listener.
                            if (currentTargetServerIdx < targetServers.length - 1) { // More servers left to try
                                // Try again with the next server if available
                                currentTargetServerIdx++;
                                try {
                                    // The retry is a nested call, so its own finally disconnects
                                    // and releases locks before this call's finally runs again;
                                    // the locks are null by then and the second release does
                                    // nothing.
                                    execute(false); // Retry the request for the different server
                                } catch (Exception e2) {
                                    sendThrowable(e2);
                                    failure(e2);
                                }
                            } else {
                                sendThrowable(e);
                                e.printStackTrace();
                                failure(e);
                            }
                            return;
                        }
                    } else {
                        try {
                            int bufferLength = 8192;

                            // available() is only an estimate of bytes readable without blocking,
                            // not the total size, so this log value can be smaller than what is
                            // sent.
                            Debug.debugWrite("entering httpWriteData with inputStream size=" + inputStream.available());
                            // Chunk length 0 asks for the default chunk size; chunked mode is used
                            // because the stream length is not known in advance.
                            httpURLConnection.setChunkedStreamingMode(0);
                            OutputStream out = new BufferedOutputStream(httpURLConnection.getOutputStream());
                            byte[] temp = new byte[bufferLength];
                            try {
                                flow(inputStream, out, temp);
                            } finally {
                                try {
                                    if (out != null)
                                        out.close();
                                } catch (IOException e) {
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (currentTargetServerIdx < targetServers.length - 1) { // More servers left to try
                                // Try again with the next server if available
                                currentTargetServerIdx++;
                                try {
                                    execute(false); // Retry the request for the different server
                                } catch (Exception e2) {
                                    sendThrowable(e2);
                                    failure(e2);
                                }
                            } else {
                                sendThrowable(e);
                                e.printStackTrace();
                                failure(e);
                            }
                            return;
                        }
                    }
                }
            } finally {
                // The post stream from getInputStream() is always closed here, even when writing
                // failed, so subclasses must not reuse it.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            // requestExecuted is set only after the body was written (or the GET/DELETE
            // connected), which makes isCancelable() false from here on.
            requestExecuted = true;
            readServerResponse();
        } catch (SocketTimeoutException ste) {
            if (currentTargetServerIdx < targetServers.length - 1) { // More servers left to try
                // Try again with the next server if available
                currentTargetServerIdx++;
                try {
                    execute(false);
                } catch (Exception e) {
                    sendThrowable(e);
                    failure(e);
                }
            } else {
                sendThrowable(ste);
                ste.printStackTrace();
                failure(new WelvavexNetworkException("Timeout while waiting for data!"));
            }
        } catch (Throwable t) {
            if (currentTargetServerIdx < targetServers.length - 1) { // More servers left to try
                // Try again with the next server if available
                currentTargetServerIdx++;
                try {
                    execute(false);
                } catch (Exception e) {
                    sendThrowable(e);
                    failure(e);
                }
            } else {
                sendThrowable(t);
                t.printStackTrace();
                failure(new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError")));
            }
        } finally {
            // The connection is disconnected here, so a stream kept open by
            // deferClosingResponseStreamOnComplete() may no longer be readable after
            // makeNetworkRequest returns.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
                httpURLConnection = null;
            }
            releaseWifiLock();
            releaseWakeLock();
        }
    }

    private void readServerResponse() {
        if (httpURLConnection == null) {
            sendLog("httpURLConnection == null when trying to read response");
            failure(new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError")));
            return;
        } else {
            try {
                int code = httpURLConnection.getResponseCode();
                Debug.debugWrite("Response code to method " + getMethodName() + ": " + code);
                // A 204 reports success without calling processData, so subclasses must tolerate
                // never receiving a body.
                if (code == HTTP_OK_NO_CONTENT) { // If code is 204 No Content then the request has executed successfully and there is
                    // nothing to do.
                    Debug.debugWrite("REST Method Success:" + getMethodName());
                    if (listener != null) {
                        listener.onRestAPIMethodCallSuccess(this);
                    }
                    return;
                } else {
                    Debug.debugWrite("Response msg: " + httpURLConnection.getResponseMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Must use getErrorStream() when code 5xx is received
            InputStream is = httpURLConnection.getErrorStream();
            if (is != null) {
                Log.i("mydebug", "errorStream != null");
            } else {
                try {
                    is = httpURLConnection.getInputStream();
                } catch (IOException ioe) {
                    sendThrowable(ioe);
                    failure(new WelvavexNetworkException(ioe.getMessage()));
                    return;
                }
            }
            boolean deferClosingResponseStream = false;
            try {
                if (is == null) {
                    sendLog("is == null");
                    failure(new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError")));
                    return;
                }

                // This runs before processData and may consume the stream, but only when it
                // returns non-null, in which case processData is never reached.
                String[] msgsFromServerEx = parseServerResponseForException(is);
                if (msgsFromServerEx != null) {
                    if (msgsFromServerEx[0] != null) { // msgsFromServerEx[0] is exception
                        // type
                        // msgsFromServerEx[1] is exception message
                        // Create exception instance based on msgsFromServerEx[0]
                        Debug.debugWrite("RESTAPIMethod.readServerResponse() " + msgsFromServerEx[0] + " : " + msgsFromServerEx[1]);
                        WelvavexException te = Exceptions.getExceptionType(msgsFromServerEx[0], msgsFromServerEx[1]);
                        Debug.debugWrite("RESTAPIMethod.readServerResponse() te= " + te.getClass().getName());

                        // Invalidate session if we receive an expired session exception
                        if ((te instanceof ExpiredAuthTokenException || te instanceof InvalidAuthTokenException)
                                && isAuthTokenRequired() && !authTokenRetried) {
                            authTokenRetried = true;
                            ConfigurationManager.sessionKey.set("");
                            ConfigurationManager.sessionKeyTimeStamp.set(-1L);
                            // Try again with a refreshed authtoken
                            try {
                                execute(false); // Retry the request
                            } catch (Exception e) {
                                sendThrowable(e);
                                failure(e);
                            }
                        } else {
                            // Any other server exception also tries the next target server before
                            // being reported.
                            if (currentTargetServerIdx < targetServers.length - 1) { // More
                                // servers left to try
                                // Try again with the next server if available
                                currentTargetServerIdx++;
                                try {
                                    execute(false); // Retry the request for the
                                    // different server
                                } catch (Exception e) {
                                    sendThrowable(e);
                                    failure(e);
                                }

                            } else {
                                sendThrowable(te);
                                failure(te);
                            }
                        }
                    } else {
                        sendLog("messages[0] == null");
                        failure(new WelvavexNetworkException(msgsFromServerEx[1]));
                    }
                    return;
                }
                if (acceptsInputStream()) {
                    processData(is);
                    // The stream is left open only when processData(InputStream) was used and the
                    // subclass asks for it; the subclass then owns closing it.
                    deferClosingResponseStream = deferClosingResponseStreamOnComplete();
                } else {
                    byte[] output = readDataChunked(is);
                    processData(output);
                }

                Debug.debugWrite("REST Method Success:" + getMethodName());
                if (listener != null) {
                    listener.onRestAPIMethodCallSuccess(this);
                }
            } catch (IOException ioe) {
                sendThrowable(ioe);
                ioe.printStackTrace();
                failure(new WelvavexNetworkException(ResourceManager.getString("networkUnexpectedError")));
                return;
            } catch (Exception e) {
                sendThrowable(e);
                e.printStackTrace();
                failure(e);
                return;
            } catch (OutOfMemoryError ome) {
                sendThrowable(ome);
                ome.printStackTrace();
                failure(new WelvavexException(ResourceManager.getString("error_outOfMemory")));
                return;
            } finally {
                if (is != null && !deferClosingResponseStream) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks; the returned array is the full response, empty
     * if the stream has no data.
     */
    public static byte[] readDataChunked(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK_SIZE];

        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }

        byte[] output = out.toByteArray();
        return output;
    }

    protected Map<String, List<String>> getResponseHeaderFields() {
        return httpURLConnection != null ? httpURLConnection.getHeaderFields() : null;
    }

    protected List<String> getResponseHeaderVal(String key) {
        Map<String, List<String>> headerMap = getResponseHeaderFields();
        return headerMap != null ? headerMap.get(key) : null;
    }

    /*
     * This method checks the response for any server-side exceptions. If it finds one, it returns a two-element array of Strings, where the first element contains the exception type,
     * and the second element contains the exception message. If it does NOT find one, it returns null.
     */
    private String[] parseServerResponseForException(InputStream input) {
        if (httpURLConnection == null)
            return null;
        try {
            Map<String, List<String>> headerMap = httpURLConnection.getHeaderFields();
            if (headerMap != null) {
                for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
                    List<String> vals = entry.getValue();
                    for (String val : vals) {
                        Log.i("mydebug", "Header: " + entry.getKey() + ", " + val);
                    }
                }

                List<String> welvavexExceptionVals = getResponseHeaderVal("x-trimbleexception");
                if (welvavexExceptionVals != null) {
                    for (String tev : welvavexExceptionVals) {
                        Log.i("mydebug", "x-trimbleexception: " + tev);
                    }
                }
            }

            // The header test decides between a server exception body and a plain HTTP error; when
            // the header is present the body is parsed in the accept format, so an XML parse is
            // used for FORMAT_XML and FORMAT_NONE alike.
            if (headerMap.containsKey("x-trimbleexception")) {
                String[] retval = new String[2];

                String exceptionType = null;
                String exceptionMessage = null;

                // Binary error bodies hold two modified-UTF-8 strings written by DataOutputStream:
                // type then message.
                if (getAcceptFormat() == FORMAT_BINARY) {
                    DataInputStream dis = new DataInputStream(input);
                    try {
                        exceptionType = dis.readUTF();
                        exceptionMessage = dis.readUTF();
                    } finally {
                        try {
                            dis.close();
                        } catch (IOException e) {
                        }
                    }
                } else if (getAcceptFormat() == FORMAT_JSON) {
                    JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
                    try {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("exception")) {
                                exceptionType = reader.nextString();
                            } else if (name.equals("message")) {
                                exceptionMessage = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } finally {
                        reader.close();
                    }
                } else {
                    XmlPullParser parser = Xml.newPullParser();
                    try {
                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                        parser.setInput(input, null);
                        parser.nextTag();

                        // The loop reads only direct children of the root element, stopping at the
                        // root's end tag or at the first err element.
                        for (int next = parser.next(); next != XmlPullParser.END_TAG; next = parser
                                .next()) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String name = parser.getName();
                                if (name.equals("err")) {
                                    exceptionType = parser.getAttributeValue(null, "type");
                                    exceptionMessage = parser.getAttributeValue(null, "msg");
                                    break;
                                }

                                if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    throw new IllegalStateException();
                                }
                                // Skip the element and all of its children
                                int depth = 1;
                                while (depth != 0) {
                                    switch (parser.next()) {
                                        case XmlPullParser.END_TAG:
                                            depth--;
                                            break;
                                        case XmlPullParser.START_TAG:
                                            depth++;
                                            break;
                                    }
                                }
                            }
                        }
                    } catch (XmlPullParserException xpe) {
                        Debug.debugWrite("RestAPIMethod:: Error scanning response for exception");
                        xpe.printStackTrace();
                    }
                }
                // Both values must be present; otherwise the type stays null and the caller
                // reports the fixed message as a network error.
                if (exceptionType != null && exceptionMessage != null) {
                    retval[0] = exceptionType;
                    retval[1] = exceptionMessage;
                } else {
                    retval[1] = "Unable to process error in HTTP response.";
                }

                return retval;
            } else if (httpURLConnection.getResponseCode() != HTTP_OK && httpURLConnection.getResponseCode() != HTTP_OK_NO_CONTENT) {
                String errMsg = ResourceManager.getString("serverConnectionError")
                        + ResourceManager.getString("httpCode")
                        + ": "
                        + httpURLConnection.getResponseCode();
                String[] retval = new String[2];
                retval[1] = errMsg;
                return retval;
            } else {
                return null;
            }
        } catch (IOException ioe) {
            Debug.debugWrite("RestAPIMethod:: Error scanning response for exception");
            ioe.printStackTrace();
            String[] retval = new String[2];
            retval[1] = "Unable to process error in HTTP response.";
            return retval;
        }
    }

    /**
     * Consumes the stream, and the finally closes it; it cannot be read again afterwards.
     */
    protected void dumpInputStreamToConsole(InputStream is) {
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;

            Log.i(getMethodName(), "\n------------ Printing input stream... -----------------\n");
            while ((line = br.readLine()) != null) {
                Log.i(getMethodName(), line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The task only calls makeNetworkRequest on a background thread; results reach the caller
     * through the listener.
     */
    private class RestMethodTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            makeNetworkRequest();
            return null;
        }
    }
}
