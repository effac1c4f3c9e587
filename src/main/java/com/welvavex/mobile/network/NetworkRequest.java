package com.welvavex.mobile.network;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.ApplicationEventListener;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/** base class for network operations */
public abstract class NetworkRequest extends Thread implements NetworkIOListener, ApplicationEventListener {
	
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_OPENING = 1;
	public static final int STATUS_SENDING = 2;
	public static final int STATUS_WAITING_FOR_SERVER = 3;
	public static final int STATUS_RECEIVING = 4;
	public static final int STATUS_ERROR = 5;
	public static final int STATUS_SUCCESS = 6;
	public static final int STATUS_CANCELLED = 7;
	
	public static Hashtable<String, String> PROGRESS_REQUST_PARMS;
	private boolean done;
	private volatile boolean completionReported;
	static {
		PROGRESS_REQUST_PARMS = new Hashtable<String, String>();
		PROGRESS_REQUST_PARMS.put("progress", "true");
	}
	
	protected byte[] input;
	protected Object statusLock = new Object();
	protected int status;
	protected int openTimeout = 18000;
	protected int sendIdleTimeout = 120000;
	protected int serverProcessingIdleTimeout = 120000;
	protected int receiveIdleTimeout = 120000;
	protected int maxTimeout = 180000;	
	protected boolean redirection;
	protected String redirectionLocation;
	protected boolean isActive = false;
	protected NetworkRequest networkRequest;
	protected byte[] output;
	protected Exception exception = null;
	protected String readData = null;
	protected String server = null;
	protected int totalBytes;
	protected int outBytes = 0;
	protected int inBytes = 0;
	protected int chunkSize = 255;
	protected NetworkIOListener listener;
	protected InputStream inputStream;
	protected Timer watchdogTimer;
	
	public static final int MAX_CHUNK_SIZE = 4096; // upper bound for chunkSize
	
	/**
	 * Sets the input data for this network request.
	 * 
	 * @param input the input data
	 */
	public void setInput(byte[] input) {
		this.input = input;
	}

	/**
	 * Starts the watchdog timer for whatever current status we are in.  Ensures that one timer runs at a time.  This is called at the start and
	 * just before sending, waiting for server, and receiving data.  If the network connection times out
	 * without logging activity or starting a new status, this will fail the request.  Logging activity will cause a new 
	 * timer to be scheduled when the timed-out watchdog fires.
	 */
	private void StartWatchDog(final int requestStatus, int timeoutLength) {
		// Only one watchdog may be live: the previous timer is cancelled before a new one is
		// created, so a stale timer for an earlier status cannot fire into a later stage.
		if (watchdogTimer != null) {
			watchdogTimer.cancel();
		}		
		watchdogTimer = new Timer();
		// Any timeout longer than maxTimeout is cut to it, so a setter given 600000 still yields a
		// 180000 ms watchdog.
		if (timeoutLength > maxTimeout) {
			 timeoutLength = maxTimeout;
		}
		
		// The byte count is captured now; on expiry processTimeout compares it with totalBytes to
		// tell an idle connection from one still moving data.
		watchdogTimer.schedule(new TimeoutWatchdog(this, requestStatus, totalBytes, timeoutLength), timeoutLength);
	}
	
	/** 
	 * Closes any open connections and sets the state of the thread to cancelled.
	 */
	public void cancel() {
		synchronized (statusLock) {
			// A request already cancelled or in error keeps its first terminal status and is not
			// cleaned up twice.
			if (!isCanceledOrErrorFound()) {
				status = STATUS_CANCELLED;
				cleanUp();
			}
		}
	}
	
	public void appEvent(int event) {
		// Event 3 cancels a request still running and unregisters it; a finished thread is left
		// alone.
		if (event == 3 && isAlive()) {
			cancel();
			Application.removeEventListener(this);
		}		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param server the host to send this request to
	 * @param input the input data for this request, if this is not an outbound request, pass in null
	 * @param listener the handler to use to process the result of this request
	 */
	protected NetworkRequest(String server, byte[] input, NetworkIOListener listener) {
		this.server = server;
		this.input = input;
		this.listener = listener;
		this.status = STATUS_IDLE;
		
		totalBytes = 0;
		inBytes = 0;
		outBytes = 0;
		// This constructor does not pass a thread name to Thread, unlike the InputStream one, and
		// only this one sets networkRequest.
		networkRequest= this;		
	}
	public NetworkRequest(String server, InputStream input, NetworkIOListener listener) {
		super("NetworkRequestThread");
		
		this.server = server;
		this.inputStream = input;
		this.listener = listener;
		this.status = STATUS_IDLE;
		
		totalBytes = 0;
		inBytes = 0;
		outBytes = 0;
		// The InputStream constructor marks the request as redirected even though no redirect
		// location is set.
		redirection = true;
	}
	
	
	/**
	 * Protected constructor for a redirected request.
	 * 
	 * @param redirectLocation the location to redirect to
	 * @param isRedirect unused, the request is always marked as redirected
	 * @param data the input data for this request
	 * @param lcn the handler to use to process the result of this request
	 */
	protected NetworkRequest(String redirectLocation, boolean isRedirect, byte[] data, NetworkIOListener lcn){
		// The boolean argument is ignored; redirection is always set to true.
		this(null, data, lcn);
		this.redirectionLocation = redirectLocation;
		this.redirection = true;
	}

	/**
	 * This is the main thread body for a NetworkRequest.  Depending on
	 * the request type, this should open a connection, send data, read data, etc.
	 * Connections are opened, data is written, data is read, etc.
	 */
	public void run() {
		
		if (Application.getInstance() != null) {
			Application.getInstance().onNetworkRequest();
		}
		
		// With no listener the request listens to itself, which sets the done flag used by
		// start(boolean).
		if (listener == null) { // defaults to self
			listener = this;
		}
		
		try {
			// A request cancelled before its thread starts returns at once, still running the finally
			// block's OnComplete and cleanup.
			if (isCanceledOrErrorFound())
			{
				return;
			}
			
			// open the connection and set status to waiting to send
			synchronized (statusLock) {
				if (isCanceledOrErrorFound()) {
					return;
				}
				status = STATUS_OPENING;				
			}
			
			//start the watchdog timer for the open attempt
			StartWatchDog(STATUS_OPENING, openTimeout);
			
			// openConnection is attempted up to three times; the third NetworkFailureException
			// propagates and marks the request as failed.
			int connect_failures = 0;
			while(true) {
				try {
					openConnection();
					break;
				} catch (NetworkFailureException nfe) {
					connect_failures++;
					if (connect_failures >= 3)
						throw nfe;
				}
			}
	
			synchronized (statusLock) {
				if (isCanceledOrErrorFound()) {
					return;
				}
				status = STATUS_SENDING;
			}
			
			//start the watchdog timer for the write attempt
			StartWatchDog(STATUS_SENDING, sendIdleTimeout);
	
			// have not been cancelled yet, write the data on this background thread
			if (!isCanceledOrErrorFound()) {
				writeData();
	
				// set status to wait for server
				synchronized (statusLock) {
					if (isCanceledOrErrorFound()) {
						return;
					}
					status = STATUS_WAITING_FOR_SERVER;			
				}
	
				//start the watchdog timer for the server processing
				StartWatchDog(STATUS_WAITING_FOR_SERVER, serverProcessingIdleTimeout);
						
				// read the response on this background thread
				if (!isCanceledOrErrorFound()) {
					synchronized (statusLock) {
						if (isCanceledOrErrorFound()) {
							return;
						}
						status = STATUS_WAITING_FOR_SERVER;
					}
					output = readData();
					
					if (!isCanceledOrErrorFound())
					{
						synchronized (statusLock) {
							if (isCanceledOrErrorFound()) {
								return;
							}					
							status = STATUS_SUCCESS;
						}
					
						cleanUp();
					}
				}
			}
		} catch (OutOfMemoryError ome) {
			if (!isCanceledOrErrorFound())
			{
				synchronized (statusLock) {
					if (isCanceledOrErrorFound()) {
						return;
					}
					status = STATUS_ERROR;
				}
				exception = new Exception(ome.getMessage());
			}
		} catch (Throwable t) {
			if (!isCanceledOrErrorFound())
			{
				synchronized (statusLock) {
					if (isCanceledOrErrorFound()) {
						return;
					}
					status = STATUS_ERROR;
				}
				exception = new Exception(t.getMessage());
			}					
		} finally {
			// The watchdog is stopped before the listener runs so a late timeout cannot change the
			// status after completion is reported.
			if (watchdogTimer != null) {
				watchdogTimer.cancel();
			}
			
			try {
				if (listener != null && !completionReported) {
					listener.OnComplete(this);
				}
			} catch (Throwable t) {
				Debug.logException(t);
			}		
			
			// clean up in case we have not been cancelled 
			synchronized (statusLock) {				
				// A cancelled request was already cleaned up by cancel, so cleanUp is skipped;
				// every other outcome cleans up here, possibly a second time after success.
				if (status != STATUS_CANCELLED) {
					cleanUp();
				}
			}		

			Application.removeEventListener(this);
			
			if (Application.getInstance() != null) {
				Application.getInstance().onNetworkComplete();
			}
		}
	}

	/**
	 * Launch this request on a background thread.
	 */
	@Deprecated
	public void start(boolean blocking) {		
		if (blocking){ 
			// Blocking mode replaces any listener with this object and polls done every 250 ms
			// until OnComplete sets it.
			done = false;
			listener = this;
			start();
			while (!done) {
	            try { Thread.sleep(250); } catch (InterruptedException ignore) {}
			}
		} else {
			start();
		}
	}
	
	public void OnComplete(NetworkRequest nr){
		done = true;
	}

	public void OnProgressUpdate(NetworkRequest nr, int progress){		
	}
	
	/**
	 * This needs to stop what is going on and close connections.  It is called
	 * when a request should be abandoned (ex. user hit "Back" key)
	 */
	protected abstract void cleanUp();

	protected abstract void openConnection() throws NetworkFailureException;
	
	/**
	 * Writes data to the open connection.
	 * 
	 * @throws NetworkFailureException
	 */
	protected abstract void writeData() throws NetworkFailureException;

	/**
	 * Reads the response from the server and returns the raw data buffer.
	 * 
	 * @return the response data buffer
	 * 
	 * @throws NetworkFailureException
	 */
	protected abstract byte[] readData() throws NetworkFailureException;

	protected boolean isCanceledOrErrorFound() {
		synchronized (statusLock) {
			return status == NetworkRequest.STATUS_ERROR || status == NetworkRequest.STATUS_CANCELLED;
		}
	}

	/**
	 * Returns the response buffer as an ascii string.
	 * 
	 * @return
	 */
	public String getAsciiOutput() {
		return getOutput() != null ? new String(getOutput()) : null;
	}

	/**
	 * If an exception occurs on this worker thread, it is captured here so
	 * that the <code>run</code> method does not abort the thread.
	 * 
	 * @return
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Holds the raw data read from the server.
	 * 
	 * @return
	 */
	public String getReadData() {
		return readData;
	}

	/**
	 * Returns one of the STATUS_ constants.
	 * 
	 * @return
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * Return the body of the response after it has completed.
	 * 
	 * @return
	 */
	public byte[] getOutput() {
		return output;
	}

	/**
	 * Removes the existing response data from this request.
	 */
	public void clearOutput() {
		output = null;
	}
	
	/**
	 * Return the response as a vector of lines.
	 */
	public Vector<String> getOutputLines() {
		Vector<String> lines = new Vector<String>();
		String ascOutput = getAsciiOutput();

		if (ascOutput != null) {
			// Splits on '\n' only; a trailing segment without a newline becomes the last line, and
			// a trailing newline adds no empty line.
			StringBuffer o = new StringBuffer(getAsciiOutput());
			while (true) {
				int nlPos = o.toString().indexOf("\n");
				if (nlPos == -1) {
					break;
				}

				char[] buf = new char[nlPos];
				o.getChars(0, nlPos, buf, 0);
				lines.addElement(new String(buf));
				o.delete(0, nlPos + 1);
			}
			if (o.length() > 0) {
				lines.addElement(o.toString());
			}
			return lines;
		}

		return lines;
	}

	/**
	 * Returns the limit on the number of bytes sent/received in one operation
	 * 
	 * @return
	 */
	public int getChunkSize() {
		return chunkSize;
	}

	/**
	 * Sets the limit on the number of bytes allowed to be sent or received in one operation.
	 * Default is 255.
	 * 
	 * @param chunkSize
	 */
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
		// Values above 4096 are clamped; zero or negative values are stored as given.
		if (chunkSize > MAX_CHUNK_SIZE) {
			this.chunkSize = MAX_CHUNK_SIZE;
		}
	}
	
	/**
	 * Moves network request into receiving status
	 */
	protected void moveToRecievingStatus() {
		synchronized (statusLock) {
			// Only the first call per request starts the receiving watchdog; repeated calls while
			// receiving are no-ops.
			if (status != STATUS_RECEIVING) {
				StartWatchDog(STATUS_RECEIVING, receiveIdleTimeout);
				status = STATUS_RECEIVING;
			}
		}		
	}
	
	protected void writeDataChunked(OutputStream writer) throws NetworkFailureException {
		int len, lastUploadPercent = 0, uploadPercent;
		
		int bytesWritten = 0;

		// input must be non-null; an empty array writes nothing. Each pass writes at most
		// chunkSize bytes and flushes, so 600 bytes at 255 go out as 255, 255 and 90.
		while (bytesWritten < input.length) {
			len = chunkSize;
			if (bytesWritten + chunkSize > input.length) {
				len = input.length - bytesWritten;
			}
			
			try {
				writer.write(input, bytesWritten, len);
			} catch (IOException e) {
				throw new NetworkFailureException(ResourceManager.getString("networkUnexpectedError") + " (MC1102)\n" + e.getMessage());
			}
			
			try {
				writer.flush();
			} catch (IOException e) {
				throw new NetworkFailureException(ResourceManager.getString("networkUnexpectedError") + " (MC1103)\n" + e.getMessage());
			}
			
			bytesWritten += len;
			outBytes += len;
			// totalBytes grows with every chunk, which is what keeps the sending watchdog from
			// failing an active upload.
			totalBytes += len;
			
			uploadPercent = bytesWritten * 100 / input.length;
			if(uploadPercent > lastUploadPercent) {
				lastUploadPercent = uploadPercent;
			}
		}
		
		// The input buffer is dropped after a full write, so the same request cannot resend it.
		input = null;		
	}
	
	/**
	 * Reads the response in chunks
	 *
	 * @throws NetworkFailureException
	 */
	protected byte[] readDataChunked(InputStream reader) throws NetworkFailureException {
		byte[] httpInput = null;
		int b;
		
		ByteArrayOutputStream in = new ByteArrayOutputStream();

		int ch;
		try {
			// blocks until the first byte arrives; we are receiving from then on
			ch = reader.read();
			if (ch != -1) {
				moveToRecievingStatus();				
				
				totalBytes++;
				inBytes++;
				in.write(ch);
			}

			byte[] buffer;
			
			// When the configuration flag is set, the body is read one byte at a time instead of
			// through a chunkSize buffer.
			if (!ConfigurationManager.Bugs.hasBrokenReadDataChunk.get()) {
				buffer = new byte[chunkSize];				
				for (int bytesRead; (bytesRead = reader.read(buffer)) != -1;) {
					inBytes += bytesRead;
					totalBytes += bytesRead;
					in.write(buffer, 0, bytesRead);
				}
		    } else {
				while ((b = reader.read()) != -1) {
					inBytes++;
					totalBytes++;
					in.write(b);
		      	}
			}
		} catch (IOException e) {
			throw new NetworkFailureException(ResourceManager.getString("networkErrorReceivingData") + "  " + ResourceManager.getString("tryAgain") + " (MC1105)\n" + e.toString());
		}

		httpInput = in.toByteArray();

		return httpInput;
	}

	/**
	 * Reads the response, with status messages to be sent to the user
	 * 
	 * @return the response data buffer
	 * 
	 * @throws NetworkFailureException
	 */
	protected byte[] readDataProgress(InputStream reader) throws NetworkFailureException {
		StringBuffer header = new StringBuffer();
		// The timestamp starts one second back so the first progress change may be recorded right
		// away.
		long lastStatusUpdateStamp = System.currentTimeMillis() - 1000L;
		int startBytes = totalBytes;
		int ch;
		try {
			while ((ch = reader.read()) != -1) {
				// totalBytes still equals its starting value only on the first byte, so receiving
				// status is entered once.
				if (startBytes == totalBytes) {
					//mark the start of the data.					
					moveToRecievingStatus();
				}
				totalBytes++;
				inBytes++;
				if ((char)ch == '\n') {
					break;
				}
				header.append((char)ch);
			}
		} catch (IOException e) {
			throw new NetworkFailureException(ResourceManager.getString("networkUnexpectedError") + " (MC1200)\n" + e.toString());
		}

		readData = header.toString();
		Hashtable<String, String> headerFields = new Hashtable<String, String>();
		// The first line must contain '?' followed by '&'-separated key=value pairs; a line
		// without '?' or a pair without '=' fails with an index error, caught in run as a general
		// error.
		Vector<String> split = TextUtil.split(header.toString(), "?");
		split = TextUtil.split(split.elementAt(1), "&");
		Vector<String> v;
		for (int i = 0; i < split.size(); i++) {
			v = TextUtil.split(split.elementAt(i), "=");
			headerFields.put(v.elementAt(0), v.elementAt(1));
		}

		if (!headerFields.containsKey("content-length")) {
			throw new NetworkFailureException(ResourceManager.getString("missingContLngth"));
		}

		// A content-length of zero makes the progress division below throw; a non-numeric value
		// throws NumberFormatException.
		int contentLength = Integer.parseInt(headerFields.get("content-length"));
		ByteArrayOutputStream in = new ByteArrayOutputStream();

		int bytesRead;
		byte[] buffer = new byte[chunkSize];

		int respSize = 0;
		int lastKnownProgress = 0;
		try {
			while ((bytesRead = reader.read(buffer)) != -1) {
				in.write(buffer, 0, bytesRead);
				totalBytes += bytesRead;
				inBytes += bytesRead;				
				respSize += bytesRead;
				
				// Progress is a whole percent: 300 of 1200 bytes gives 25. It is recorded at most
				// once per second.
				final int currentProgress = respSize * 100 / contentLength;				
				if (currentProgress > lastKnownProgress) {
					if (System.currentTimeMillis() - lastStatusUpdateStamp > 1000L) {
						lastKnownProgress = currentProgress;
						lastStatusUpdateStamp = System.currentTimeMillis();
					}
				}
			}
		} catch (IOException e) {
			throw new NetworkFailureException(ResourceManager.getString("networkUnexpectedError") + " (ER1201)\n" + e.toString());
		}
		// readData holds the header line only while the body is read and is cleared afterwards.
		readData = null;

		return in.toByteArray();
	}
	
	/**
	 * This method is called by the TimeoutWatchDog timer when the timeout period elapses.  If no data has been logged,
	 * it will fail the request with an error.  If data is being recieved and logged outside of the timeout period then a new 
	 * TimeoutWatchDog is put into use.
	 */
	protected void processTimeout(int requestStatus, int totalbytes, int timeoutLength) {
		synchronized (statusLock) {			
			// A watchdog for a stage the request has already left does nothing, which is why each
			// stage change must happen before its StartWatchDog call.
			if (status == requestStatus) {
				// No bytes moved since the watchdog was scheduled, so the stage is idle and the
				// request fails; if bytes did move, a fresh watchdog of the same length is
				// scheduled instead.
				if (totalBytes == totalbytes) {					
					if (!isCanceledOrErrorFound()) {
						status = STATUS_ERROR;
						completionReported = true;
	
						String errorMessage;
						switch (requestStatus) {
						case STATUS_RECEIVING:
							errorMessage = ResourceManager.getString("timedOutWhileReceiving") + " (MC1109)";
							break;
						case STATUS_WAITING_FOR_SERVER:
							errorMessage = ResourceManager.getString("timedOutWhileWaiting") + " (MC1108)";
							break;
						case STATUS_SENDING:
							errorMessage = ResourceManager.getString("timedOutWhileSending") + " (MC1107)";
							break;
						case STATUS_OPENING:
							errorMessage = ResourceManager.getString("timedOutWhileOpening") + " (MC1106)";
							break;
						default:
							errorMessage = ResourceManager.getString("timedOutDuringUnknownStage") + " (MC1110)";
							break;
				
						}
						
						this.exception = new NetworkFailureException(errorMessage);
						if (watchdogTimer != null) {
							watchdogTimer.cancel();
						}
						this.cleanUp();
						// OnComplete is called here on the timer thread, and run's finally block
						// then skips its own call, so a listener sees completion once.
						listener.OnComplete(this);
					}
				} else {
					StartWatchDog(requestStatus, timeoutLength);
				}
			}
		}
	}

	public int getReceiveIdleTimeout() {
		return receiveIdleTimeout;
	}

	public void setReceiveIdleTimeout(int receiveIdleTimeout) {
		this.receiveIdleTimeout = receiveIdleTimeout;
	}

	public int getSendIdleTimeout() {
		return sendIdleTimeout;
	}

	public void setSendIdleTimeout(int sendIdleTimeout) {
		this.sendIdleTimeout = sendIdleTimeout;
	}

	public int getServerProcessingIdleTimeout() {
		return serverProcessingIdleTimeout;
	}

	public void setServerProcessingIdleTimeout(int serverProcessingIdleTimeout) {
		this.serverProcessingIdleTimeout = serverProcessingIdleTimeout;
	}
	
	public boolean isCancelled() {
		return status == STATUS_CANCELLED;
	}

	public String getServer() {
		return server;
	}

	public byte[] getInput() {
		return input;
	} 
	
	public NetworkIOListener getListener() {
		return listener;
	}
}
