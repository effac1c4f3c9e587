// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): builders of the
// parameter maps that Tracker.send records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** Collects the parameters of one hit. */
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> params = new HashMap<String, String>();

		HitBuilder(String hitType) {
			// The keys here are plain names such as hitType and label. The real builders use
			// Measurement Protocol keys such as "&t" and "&el", so a map built here does not match
			// a real one key for key.
			params.put("hitType", hitType);
		}

		@SuppressWarnings("unchecked")
		public T set(String name, String value) {
			params.put(name, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}

	/** An event hit. */
	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}
	}

	/** A screen-view hit, of the screen named by Tracker.setScreenName. */
	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		public ScreenViewBuilder() {
			super("screenview");
		}
	}

	/** A purchase (transaction) hit. */
	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			super("transaction");
		}

		public TransactionBuilder setTransactionId(String transactionId) {
			return set("transactionId", transactionId);
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			return set("affiliation", affiliation);
		}

		public TransactionBuilder setRevenue(double revenue) {
			return set("revenue", Double.toString(revenue));
		}

		public TransactionBuilder setTax(double tax) {
			return set("tax", Double.toString(tax));
		}
	}
}
