package com.welvavex.outdoors.gpsapp.dao;

/**
 * A trigger fires either by:
 * <ol>
 * <li>recurring period (i.e. every x seconds)
 * <li>travelling distance (i.e. every y meters)
 * </ol>
 *
 */
public class ProgramTrigger {
	// public fields

	/** trigger type when trigger is a distance trigger */
	public static final int DISTANCE_TRIGGER = 0;

	/** trigger type when trigger is a time trigger */
	public static final int TIME_TRIGGER = 1;

	// private fields
	private int id = -1;

	/**
	 * Meaning depends on type: distance uses triggerValue as meters, and time uses it as seconds.
	 */
	private int triggerType;

	private int triggerValue;

	public ProgramTrigger(int type, int value) {
		this.triggerType = type;
		this.triggerValue = value;
	}

	/**
	 * This is -1 until setId assigns one.
	 */
	public int getId() {
		return id;
	}

	public int getTriggerType() {
		return triggerType;
	}

	public int getTriggerValue() {
		return triggerValue;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTriggerType(int type) {
		this.triggerType = type;
	}

	public void setTriggerValue(int value) {
		this.triggerValue = value;
	}
}
