// Stand-in for the Firebase client's DataSnapshot (com.firebase.client): a copy of the value at one
// location of the in-memory Firebase tree, taken when a listener is told of it. Inner nodes are
// maps of child keys; leaves are String, Boolean, Long or Double.
package com.firebase.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
	private final String key;
	private final Object node;

	/** node is a copy owned by this snapshot: a TreeMap for an inner node, a leaf, or null. */
	DataSnapshot(String key, Object node) {
		this.key = key;
		this.node = node;
	}

	/** The last part of the location's path; null for the root. */
	public String getKey() {
		return key;
	}

	/** The value: a leaf, a Map of the children's values, or null where nothing is stored. */
	public Object getValue() {
		// A node keyed 0, 1, ... stays a Map here, while the Firebase client may return it as a
		// List.
		return toValue(node);
	}

	/** The snapshot of a child location (a key or a slash-separated path); its value may be null. */
	public DataSnapshot child(String path) {
		Object current = node;
		String childKey = key;
		for (String segment : Firebase.segments(path)) {
			current = current instanceof TreeMap ? ((TreeMap<?, ?>) current).get(segment) : null;
			childKey = segment;
		}
		return new DataSnapshot(childKey, current);
	}

	/** The snapshots of the direct children, in key order. */
	public Iterable<DataSnapshot> getChildren() {
		// String order puts "10" before "2", while the Firebase client sorts integer keys
		// numerically, ahead of the others.
		List<DataSnapshot> children = new ArrayList<DataSnapshot>();
		if (node instanceof TreeMap) {
			for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
				children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
			}
		}
		return children;
	}

	private static Object toValue(Object node) {
		if (!(node instanceof TreeMap)) {
			return node;
		}
		Map<String, Object> value = new HashMap<String, Object>();
		for (Map.Entry<?, ?> entry : ((TreeMap<?, ?>) node).entrySet()) {
			value.put((String) entry.getKey(), toValue(entry.getValue()));
		}
		return value;
	}
}
