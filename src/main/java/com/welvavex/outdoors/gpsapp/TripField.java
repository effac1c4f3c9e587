package com.welvavex.outdoors.gpsapp;

/**
 * A trip statistic shown on the trip computer: its id (TripFieldManager constants), names,
 * current value text and unit label. Written by the recorder/GPS threads, read by the UI.
 */
public class TripField {

	/** Placeholder value of a field that has nothing to show. */
	public static final String BLANK = "----";

	private final int id;
	private final String name;
	private final String shortName;
	private volatile String value = BLANK;
	private volatile String unitLabel = "";
	private volatile boolean available = true;

	public TripField(int id, String name, String shortName) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String getValue() {
		return value;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	/**
	 * Sets a value that carries no separate unit (or has it in the text), so the unit label is
	 * cleared.
	 */
	public void setValue(String value) {
		setValue(value, "");
	}

	public void setValue(String value, String unitLabel) {
		this.value = value;
		this.unitLabel = unitLabel;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** The name, as shown in the field chooser list. */
	public String toString() {
		return name;
	}
}
