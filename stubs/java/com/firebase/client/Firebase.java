// Stand-in for the Firebase client's Firebase reference (com.firebase.client): a location in a
// Firebase database. The hosted database cannot be reached from this machine, so each host is an
// in-memory tree in this process. Writes (setValue) update the tree and
// tell the value listeners whose location's value changed; a listener is also told the current
// value when it is added. Listeners and auth handlers are called on the main thread: directly when
// the call is made there, else posted to it.
//
// Custom-token sign-in: the token has the three dot-separated parts of a JSON web token; its
// middle part is base64url JSON with the user's "uid" (at top level or under "d") and optionally
// "exp" (epoch seconds, default one day from now). No signing secret exists on this machine, so the
// signature part is not checked. Sign-in is shared by all references to the same host.
package com.firebase.client;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Firebase {
	private static final long DEFAULT_TOKEN_LIFETIME_SECONDS = 24 * 60 * 60;
	private static final Map<String, Repo> repos = new HashMap<String, Repo>();

	private final Repo repo;
	private final List<String> path;

	/** A reference to the location of the URL (https://host/path) in the host's tree. */
	public Firebase(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (host == null || host.length() == 0) {
			throw new IllegalArgumentException("Not a Firebase URL: " + url);
		}
		synchronized (repos) {
			Repo hostRepo = repos.get(host);
			if (hostRepo == null) {
				hostRepo = new Repo();
				repos.put(host, hostRepo);
			}
			repo = hostRepo;
		}
		path = segments(uri.getPath());
	}

	private Firebase(Repo repo, List<String> path) {
		this.repo = repo;
		this.path = path;
	}

	/** The reference to a child location (a key or a slash-separated path). */
	public Firebase child(String pathString) {
		// Keys are not checked in this stub, while the Firebase client rejects paths and keys that
		// contain ".", "#", "$", "[" or "]".
		List<String> childPath = new ArrayList<String>(path);
		childPath.addAll(segments(pathString));
		return new Firebase(repo, childPath);
	}

	/** The last part of the location's path; null for the root. */
	public String getKey() {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	/**
	 * Replaces the value at this location. Values are String, Boolean, numbers (whole numbers are
	 * kept as Long, others as Double), Maps of child keys and Lists (children "0", "1", ...);
	 * null or an empty Map removes the location.
	 */
	public void setValue(Object value) {
		Map<List<String>, Object> writes = new LinkedHashMap<List<String>, Object>();
		writes.put(path, toNode(value));
		// No security rules apply here, so a write succeeds whether or not anyone is signed in,
		// while the hosted database checks each write against its rules.
		repo.write(writes);
	}

	/** Adds a listener of the value at this location; it is told the current value at once. */
	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		Registration registration = new Registration(path, listener);
		DataSnapshot snapshot;
		synchronized (repo) {
			repo.registrations.add(registration);
			snapshot = new DataSnapshot(getKey(), copy(repo.nodeAt(path)));
		}
		repo.deliver(registration, snapshot);
		return listener;
	}

	/** Removes the listener from this location. */
	public void removeEventListener(ValueEventListener listener) {
		synchronized (repo) {
			for (int i = repo.registrations.size() - 1; i >= 0; i--) {
				Registration registration = repo.registrations.get(i);
				if (registration.listener == listener && registration.path.equals(path)) {
					repo.registrations.remove(i);
				}
			}
		}
	}

	/** Who is signed in to this host, or null. */
	public AuthData getAuth() {
		synchronized (repo) {
			// An expired sign-in stays here until another one replaces it, while the Firebase
			// client signs the user out when the token expires.
			return repo.auth;
		}
	}

	/** Signs in with a custom token (see the top of this file) and tells the handler the outcome. */
	public void authWithCustomToken(String token, final AuthResultHandler handler) {
		AuthData authData = null;
		FirebaseError error = null;
		try {
			authData = parseCustomToken(token);
		} catch (IllegalArgumentException | JSONException e) {
			error = new FirebaseError("Invalid token", e.getMessage());
		}
		if (authData != null && authData.getExpires() <= System.currentTimeMillis() / 1000) {
			error = new FirebaseError("Expired token", "The token expired at " + authData.getExpires());
			authData = null;
		}
		if (authData != null) {
			synchronized (repo) {
				repo.auth = authData;
			}
		}
		final AuthData result = authData;
		final FirebaseError failure = error;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (result != null) {
					handler.onAuthenticated(result);
				} else {
					handler.onAuthenticationError(failure);
				}
			}
		});
	}

	/** Told the outcome of a sign-in. */
	public interface AuthResultHandler {
		void onAuthenticated(AuthData authData);

		void onAuthenticationError(FirebaseError error);
	}

	private static AuthData parseCustomToken(String token) throws JSONException {
		if (token == null || token.length() == 0) {
			throw new IllegalArgumentException("No token was given");
		}
		String[] parts = token.split("\\.", -1);
		if (parts.length != 3) {
			throw new IllegalArgumentException("A custom token has three dot-separated parts");
		}
		byte[] payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
		JSONObject data = payload.optJSONObject("d");
		String uid = data != null ? data.optString("uid", null) : payload.optString("uid", null);
		if (uid == null || uid.length() == 0) {
			throw new IllegalArgumentException("The token names no uid");
		}
		long expires = payload.optLong("exp", System.currentTimeMillis() / 1000 + DEFAULT_TOKEN_LIFETIME_SECONDS);
		return new AuthData(uid, expires);
	}

	/** The non-empty parts of a slash-separated path. */
	static List<String> segments(String pathString) {
		List<String> segments = new ArrayList<String>();
		if (pathString != null) {
			for (String segment : pathString.split("/")) {
				if (segment.length() > 0) {
					segments.add(segment);
				}
			}
		}
		return segments;
	}

	/** The tree form of a value: TreeMap for children, a leaf, or null for nothing. */
	private static Object toNode(Object value) {
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
			return value;
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).longValue();
		}
		if (value instanceof Float) {
			return ((Float) value).doubleValue();
		}
		TreeMap<String, Object> node = new TreeMap<String, Object>();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				Object child = toNode(entry.getValue());
				if (child != null) {
					node.put(String.valueOf(entry.getKey()), child);
				}
			}
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				Object child = toNode(list.get(i));
				if (child != null) {
					node.put(Integer.toString(i), child);
				}
			}
		} else {
			// Other objects are rejected here, while the Firebase client also stores plain Java
			// objects by their bean properties.
			throw new IllegalArgumentException("Firebase cannot store a " + value.getClass().getName());
		}
		return node.isEmpty() ? null : node;
	}

	private static Object copy(Object node) {
		if (!(node instanceof TreeMap)) {
			return node;
		}
		TreeMap<String, Object> copy = new TreeMap<String, Object>();
		for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
			copy.put((String) entry.getKey(), copy(entry.getValue()));
		}
		return copy;
	}

	private static boolean isPrefix(List<String> prefix, List<String> path) {
		return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
	}

	private static void runOnMainThread(Runnable runnable) {
		// On the main thread this runs the callback at once, inside the caller's own call, while
		// the Firebase client always posts callbacks to run later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	private static class Registration {
		final List<String> path;
		final ValueEventListener listener;

		Registration(List<String> path, ValueEventListener listener) {
			this.path = new ArrayList<String>(path);
			this.listener = listener;
		}
	}

	/** The in-memory tree of one host, its value listeners and who is signed in. */
	private static class Repo {
		Object root;
		final List<Registration> registrations = new ArrayList<Registration>();
		AuthData auth;

		Object nodeAt(List<String> path) {
			Object current = root;
			for (String segment : path) {
				current = current instanceof TreeMap ? ((TreeMap<?, ?>) current).get(segment) : null;
			}
			return current;
		}

		/** Applies the writes, then tells each listener whose value changed its new value. */
		void write(Map<List<String>, Object> writes) {
			Map<Registration, DataSnapshot> changed = new LinkedHashMap<Registration, DataSnapshot>();
			synchronized (this) {
				Map<Registration, Object> before = new LinkedHashMap<Registration, Object>();
				for (Registration registration : registrations) {
					for (List<String> writePath : writes.keySet()) {
						if (isPrefix(writePath, registration.path) || isPrefix(registration.path, writePath)) {
							before.put(registration, copy(nodeAt(registration.path)));
							break;
						}
					}
				}
				for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
					root = setAt(root, write.getKey(), 0, write.getValue());
				}
				for (Map.Entry<Registration, Object> entry : before.entrySet()) {
					Registration registration = entry.getKey();
					Object after = nodeAt(registration.path);
					boolean same = after == null ? entry.getValue() == null : after.equals(entry.getValue());
					if (!same) {
						String key = registration.path.isEmpty() ? null : registration.path.get(registration.path.size() - 1);
						changed.put(registration, new DataSnapshot(key, copy(after)));
					}
				}
			}
			for (Map.Entry<Registration, DataSnapshot> entry : changed.entrySet()) {
				deliver(entry.getKey(), entry.getValue());
			}
		}

		@SuppressWarnings("unchecked")
		private static Object setAt(Object current, List<String> path, int index, Object node) {
			if (index == path.size()) {
				return node;
			}
			if (node == null && !(current instanceof TreeMap)) {
				return current; // nothing is stored there to remove
			}
			TreeMap<String, Object> map = current instanceof TreeMap ? (TreeMap<String, Object>) current : new TreeMap<String, Object>();
			String key = path.get(index);
			Object child = setAt(map.get(key), path, index + 1, node);
			if (child == null) {
				map.remove(key);
			} else {
				map.put(key, child);
			}
			return map.isEmpty() ? null : map;
		}

		/** Calls the listener on the main thread, unless it was removed by then. */
		void deliver(final Registration registration, final DataSnapshot snapshot) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					boolean registered;
					synchronized (Repo.this) {
						registered = registrations.contains(registration);
					}
					if (registered) {
						registration.listener.onDataChange(snapshot);
					}
				}
			});
		}
	}
}
