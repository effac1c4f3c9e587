// Stand-in for CrashlyticsCore (com.crashlytics.android.core): the part of the crash-reporting kit
// that holds the user fields, keys, log lines and caught exceptions that go with a report. Here
// they are kept in memory (and readable by tests); nothing is sent.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {
	private String userIdentifier;
	private String userName;
	private String userEmail;
	private final Map<String, String> strings = new HashMap<String, String>();
	private final List<String> logs = new ArrayList<String>();
	private final List<Throwable> exceptions = new ArrayList<Throwable>();

	public synchronized void setUserIdentifier(String identifier) {
		userIdentifier = identifier;
	}

	public synchronized void setUserName(String name) {
		userName = name;
	}

	public synchronized void setUserEmail(String email) {
		userEmail = email;
	}

	public synchronized void setString(String key, String value) {
		strings.put(key, value);
	}

	/**
	 * Log lines pile up here without limit, while the real kit keeps only a bounded log to send
	 * with a report.
	 */
	public synchronized void log(String msg) {
		logs.add(msg);
	}

	public synchronized void logException(Throwable throwable) {
		if (throwable != null) {
			exceptions.add(throwable);
		}
	}

	public synchronized List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	public synchronized List<Throwable> getLoggedExceptions() {
		return new ArrayList<Throwable>(exceptions);
	}
}
