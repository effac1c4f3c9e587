/*
 * Wraps one GPS fix with a type code, relative distance and time, zoom level, nav action and
 * label, and an optional PrecisionLocation. It also converts these to and from a compact binary
 * record. setGpsFixData builds the PrecisionLocation from the fix whenever the fix reports a mode.
 * serialize writes the fields in a fixed order, each behind a presence marker, and may append a
 * PrecisionLocation record. deserialize reads the same order and lets that record's coordinates
 * override the decoded ones, so a field added or reordered in one method must be changed the same
 * way in the other.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;

import java.io.DataOutputStream;
import java.io.IOException;

public class GpsPosition implements Serializable {
	/**
	 * serialize writes these codes as a single byte.
	 */
	public static final int TYPE_ACTIVE = 1;
	public static final int TYPE_RESTING = 2;
	public static final int TYPE_PAUSED = 3;
	public static final int TYPE_UNACCOUNTED = 4;
	public static final int TYPE_REDUNDANT = 5;

	/**
	 * The constructor that takes no type leaves the position active.
	 */
	private int type = TYPE_ACTIVE;
	private GpsFixData gpsFixData;
	private int zoomLevel;
	/**
	 * Relative distance and time stay in memory only, because serialize doesn't write them.
	 */
	private double relativeDistance;
	private int relativeTime;
	/**
	 * Starting at NONE means isNavPoint decides by the label alone until an action is set.
	 */
	private String navAction = GpsPosition.NAV_ACTION_NONE;
	private String navLabel;
	private PrecisionLocation precLoc;

	public final static String NAV_ACTION_START = "Start";
	public final static String NAV_ACTION_STOP = "Stop";
	public final static String NAV_ACTION_NONE = "None";
	public final static String NAV_ACTION_POINT_OF_INTEREST = "PointOfInterest";
	public final static String NAV_ACTION_STRAIGHT = "Straight";
	public final static String NAV_ACTION_TURN_RIGHT = "TurnRight";
	public final static String NAV_ACTION_TURN_LEFT = "TurnLeft";
	public final static String NAV_ACTION_SHARP_RIGHT = "SharpRight";
	public final static String NAV_ACTION_SHARP_LEFT = "SharpLeft";
	public final static String NAV_ACTION_UTURN = "UTurn";
	public final static String NAV_ACTION_BEAR_RIGHT = "BearRight";
	public final static String NAV_ACTION_BEAR_LEFT = "BearLeft";
	/**
	 * Read from resources when the class loads; a label starting with this text marks a point that
	 * isNavPoint leaves out.
	 */
	public final static String AUTO_POINT = ResourceManager.getString("autoNavPoint");

	public GpsPosition(GpsFixData element) {
		setGpsFixData(element);
	}

	public GpsPosition(GpsFixData fixData, int type) {
		setGpsFixData(fixData);
		setType(type);
	}

	public boolean hasPositionData() {
		// This compares references against the BAD_FIX sentinel, not with equals.
		return (gpsFixData != GpsFixData.BAD_FIX);
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setGpsFixData(GpsFixData element) {
		this.gpsFixData = element;

		// A fix without a mode builds nothing here, and precLoc keeps whatever value it already
		// held.
		if ((element != null) && element.isModeAvailable()) {
			precLoc = new PrecisionLocation(false);

			precLoc.setLatitude(element.getLatitude(), true);
			precLoc.setLongitude(element.getLongitude(), true);

			if (element.hasLatLonAccuracy()) {
				precLoc.setAccuracy(element.getLatLonAccuracy() / 1000.0, true);
			}

			precLoc.setMode((int) element.getMode(), true);
		}
	}

	public GpsFixData getGpsFixData() {
		return gpsFixData;
	}

	public double getDistance() {
		return relativeDistance;
	}

	public void setDistance(double distance) {
		this.relativeDistance = distance;
	}

	public int getTime() {
		return this.relativeTime;
	}

	public void setTime(int time) {
		this.relativeTime = time;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public String getNavAction() {
		return navAction;
	}

	public void setNavAction(String action) {
		this.navAction = action;
	}

	public String getNavLabel() {
		return navLabel;
	}

	public void setNavLabel(String label) {
		this.navLabel = label;
	}

	public boolean isNavPoint() {
		// With action None, a label "Summit" counts as a nav point, but a label starting with
		// AUTO_POINT does not.
		return !NAV_ACTION_NONE.equals(navAction) || ((navLabel != null) && !navLabel.startsWith(AUTO_POINT));
	}

	public void setPrecisionLocation(PrecisionLocation loc) {
		precLoc = loc;
	}

	public PrecisionLocation getPrecisionLocation() {
		return precLoc;
	}

	@Override
	public byte[] serialize(boolean storeExtraInfoForLocal) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);

		try {
			oos.startObject((byte) 3);
			// addField() with no argument always marks the field as present. addField(flag) marks
			// presence, and the matching write follows only when the flag is true, which keeps the
			// reader's nextFieldPresent calls in step.
			oos.addField();
			dos.writeByte(type);
			oos.addField();
			dos.writeInt(
					Serialization.serializeTime(
							gpsFixData.getSystemTimestamp()));
			oos.addField(hasPositionData());
			if (hasPositionData()) {
				dos.writeInt(Serialization.serializeCoordinate(gpsFixData.getLatitude()));
			}
			oos.addField(hasPositionData());
			if (hasPositionData()) {
				dos.writeInt(Serialization.serializeCoordinate(gpsFixData.getLongitude()));
			}
			// Without altitude, the field is marked absent and deserialize leaves altitude at 0.
			oos.addField(hasPositionData() && gpsFixData.isAltitudeAvailable());
			if (hasPositionData() && gpsFixData.isAltitudeAvailable()) {
				dos.writeInt(
						Serialization.serializeDistance(
								gpsFixData.getAltitude()));
			}
			// Speed is written whenever position data exists, even if the fix itself reports no
			// speed.
			oos.addField(hasPositionData());
			if (hasPositionData()) {
				dos.writeInt(
						Serialization.serializeSpeed(
								gpsFixData.getSpeed()));
			}
			// nav action and label are only stored for nav points
			oos.addField(isNavPoint());
			if (isNavPoint()) {
				dos.writeUTF(navAction);
			}
			oos.addField(isNavPoint() && (navLabel != null));
			if (isNavPoint() && (navLabel != null)) {
				dos.writeUTF(navLabel);
			}
			// Zoom is written only for local storage; deserialize reads it only when fromLocal is
			// true, so the two flags must match.
			if (storeExtraInfoForLocal) {
				oos.addField();
				dos.writeInt(zoomLevel);
			}

			oos.endObject();

			// This is appended after the object ends and only when the mode is known; deserialize
			// finds it by the type byte that follows.
			if ((precLoc != null) && (precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue())) {
				dos.write(precLoc.serialize(storeExtraInfoForLocal));
			}
		} finally {
			// A failure while closing is logged rather than thrown, so the bytes are still
			// returned.
			try {
				dos.close();
				oos.close();
			} catch (IOException ioe) {
				Debug.debugWrite("GP::S Error closing output stream: " + ioe);
			}
		}

		return (oos.toByteArray());
	}

	public static GpsPosition deserialize(ObjectInputStream ois, boolean fromLocal) throws IOException {
		int type = TYPE_ACTIVE;
		long time = 0;
		double latitude = 0;
		double longitude = 0;
		int altitude = 0;
		// Each of these defaults stays in place when its field is marked absent, so speed comes
		// back as -1.0.
		double speed = -1.0;
		int zoomLevel = 0;
		PrecisionLocation precLoc = null;

		ois.startReadingObject();
		if (ois.nextFieldPresent()) {
			type = ois.readByte();
		}

		if (ois.nextFieldPresent()) {
			time = Serialization.deserializeTime(ois.readInt());
		}
		if (ois.nextFieldPresent()) {
			latitude = Serialization.deserializeCoordinate(ois.readInt());
		}
		if (ois.nextFieldPresent()) {
			longitude = Serialization.deserializeCoordinate(ois.readInt());
		}
		if (ois.nextFieldPresent()) {
			altitude = (int) Serialization.deserializeDistance(ois.readInt());
		}
		if (ois.nextFieldPresent()) {
			speed = Serialization.deserializeSpeed(ois.readInt());
		}

		String navItem = NAV_ACTION_NONE;
		String navLabel = null;
		if (ois.nextFieldPresent()) {
			navItem = ois.readUTF();
		}
		if (ois.nextFieldPresent()) {
			navLabel = ois.readUTF();
		}
		// fromLocal is tested first so that no presence marker is consumed for a record that isn't
		// local.
		if (fromLocal && ois.nextFieldPresent()) {
			zoomLevel = ois.readInt();
		}
		ois.doneReadingObject();

		// check to see if next object is a PrecisionLocation
		boolean done = false;

		// A type byte of 23 is consumed and read as a PrecisionLocation, and if there are several
		// the last one wins. Unknown types are skipped. The first known type ends the loop without
		// being consumed, leaving it for the caller.
		while (!done) {
			int nextObject = ois.peek();

			if (nextObject == 23) {
				// skip past the type char.
				ois.read();

				precLoc = PrecisionLocation.deserialize(ois);
			} else if (!Serialization.isKnownType(nextObject)) {
				ois.skipObject();
			} else {
				done = true;
			}
		}

		GpsFixData fix = GpsFixData.create(latitude, longitude, altitude, speed, time);

		GpsPosition result = new GpsPosition(fix, type);
		result.setNavAction(navItem);
		result.setNavLabel(navLabel);
		result.setZoomLevel(zoomLevel);

		// The precise coordinates replace the decoded ones, and precLoc is assigned directly
		// instead of going through setGpsFixData.
		if (precLoc != null) {
			result.getGpsFixData().setLatitude(precLoc.getLatitude());
			result.getGpsFixData().setLongitude(precLoc.getLongitude());

			result.precLoc = precLoc;
		}

		return (result);
	}
}
