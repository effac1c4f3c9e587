/*
 * Holds one route point: the position inherited from GeodeticCoordinate, plus a timestamp, name,
 * description, optional PrecisionLocation, and local and server ids. Two flag sets track changes:
 * saveDirtyFlags marks fields changed since the last local save, and syncDirtyFlags marks fields
 * the server has not yet received. The setters keep both sets current, while merge,
 * onUploadComplete and onDownloadComplete read or clear them during a sync. serialize writes a
 * type-21 object with optional fields in a fixed order, optionally followed by a
 * precision-location object, and deserialize reads them back in the same order. A fair read-write
 * lock is exposed for callers to pair lock and unlock calls around access.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RoutePoint extends GeodeticCoordinate implements Serializable {

	/**
	 * Bit indexes shared by syncDirtyFlags and saveDirtyFlags; only saveDirtyFlags uses
	 * FLAG_DIRTY_SYNC_DIRTY_FLAGS, to record that the sync flags themselves need persisting.
	 */
	private static final int FLAG_DIRTY_LATITUDE = 0;
	private static final int FLAG_DIRTY_LONGITUDE = FLAG_DIRTY_LATITUDE + 1;
	private static final int FLAG_DIRTY_ALTITUDE = FLAG_DIRTY_LONGITUDE + 1;
	private static final int FLAG_DIRTY_NAME = FLAG_DIRTY_ALTITUDE + 1;
	private static final int FLAG_DIRTY_DESCRIPTION = FLAG_DIRTY_NAME + 1;
	private static final int FLAG_DIRTY_SERVER_ID = FLAG_DIRTY_DESCRIPTION + 1;
	private static final int FLAG_DIRTY_SYNC_DIRTY_FLAGS = FLAG_DIRTY_SERVER_ID + 1;
	private static final int FLAG_DIRTY_TO_DELETE = FLAG_DIRTY_SYNC_DIRTY_FLAGS + 1;
	private static final int FLAG_DIRTY_TIMESTAMP = FLAG_DIRTY_TO_DELETE + 1;
	private static final int FLAG_DIRTY_PREC_LOC = FLAG_DIRTY_TIMESTAMP + 1;

	/**
	 * Marks an id or serverId that has not been assigned; setToDelete tests serverId against this
	 * value as -1.
	 */
	public static final int UNINITIALIZED = -1;
	
	private long timestamp;	
	private String name;
	private String description;
	private double distanceFromFirst = 0.0;
	private PrecisionLocation precLoc;
	private boolean valid = true;
	private boolean toDelete = false;
	private boolean deletedOnWeb = false;
	private int id = UNINITIALIZED;
	private int serverId = UNINITIALIZED;

	/**
	 * Constructed fair, so waiting threads acquire the lock roughly in arrival order; callers take
	 * and release it through the four lock methods below.
	 */
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
	private Flags syncDirtyFlags = new Flags();
	/**
	 * Seeded with a nonzero value, so a freshly constructed point reports
	 * needsSavingToLocalStorage until it is saved or inflated.
	 */
	private Flags saveDirtyFlags = new Flags(Integer.MAX_VALUE);
		
	
	/**
	 * Resets this point to look unsaved and unsynced, with both flag sets seeded nonzero and both
	 * ids cleared.
	 */
	public void makeThisNewRoutePoint() {
		syncDirtyFlags = new Flags(Integer.MAX_VALUE);
		saveDirtyFlags = new Flags(Integer.MAX_VALUE);
		valid = true;
		// Must run before the next line: deletedOnWeb copies the old toDelete, and then toDelete
		// is cleared in both cases (true becomes false, false stays false).
		deletedOnWeb = toDelete;
		toDelete = toDelete == true ? !toDelete : toDelete;
		id = UNINITIALIZED;
		serverId = UNINITIALIZED;
	}	

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	public int getId(){
		return id;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public boolean needsSavingServerId()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		if (this.serverId != serverId) {
			this.serverId = serverId;
			// Only a real change marks the save flag, so setting the same id twice does not
			// trigger a write.
			saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
		}
	}

	public void writeLock() {
		if (lock == null) {
			Log.d("RoutePoint", "writeLock: lock is null!");
			return;
		}
		// ReentrantReadWriteLock cannot upgrade a read hold to a write hold, and this thread would
		// deadlock waiting on itself, so all its read holds are dropped first; paired readUnlock
		// calls then find a count of 0 and only log.
		while (lock.getReadHoldCount() > 0)
			lock.readLock().unlock();
		lock.writeLock().lock();
	}

	public void writeUnlock() {
		if (lock == null) {
			Log.d("RoutePoint", "writeUnlock: lock is null!");
			return;
		}
		lock.writeLock().unlock();
	}
	
	/**
	 * Returns this thread's read hold count after acquiring, which the caller passes back to
	 * readUnlock; returns -1 without locking when this thread already holds the write lock.
	 */
	public int readLock() {
		if (lock == null) {
			Log.d("RoutePoint", "readLock: lock is null!");
			return -1;
		}
		if (lock.getWriteHoldCount() == 0) {
			lock.readLock().lock();
			return lock.getReadHoldCount();
		}
		return -1;
	}

	public void readUnlock(int pairingReadHoldCount) {
		if (lock == null) {
			Log.d("RoutePoint", "readUnlock: lock is null!");
			return;
		}
		// -1 means readLock took no hold, so there is nothing to release.
		if(pairingReadHoldCount == -1)
			return;
		
		final int currentReadHoldCount = lock.getReadHoldCount();
		if(currentReadHoldCount > 0) {
			// Releases only when the caller's count matches the current one, so nested holds must
			// be released innermost first. For example, if readLock returned 1 and then 2, calling
			// readUnlock(1) while the count is 2 only reports an issue and leaves the lock held.
			if(pairingReadHoldCount == currentReadHoldCount)
				lock.readLock().unlock();
			else if (pairingReadHoldCount < currentReadHoldCount) {
				Debug.notifyDeveloperIssue("RoutePoint", "readUnlock: a nested reentrant read hold is not yet released properly!", true);
			}
			else {
				Debug.notifyDeveloperIssue("RoutePoint", "readUnlock: 0 < currentReadHoldCount < pairingReadHoldCount. This should not happen!", true);
			}
		} else {
			// A count of 0 here usually means writeLock ran in between and dropped this thread's
			// read holds.
			Log.i("RoutePoint", "readUnlock: Tried to release a read lock while it was not acquired! A lock upgrade was likely to occur.");
		}
	}

	public void setToDelete(boolean toDelete) {
		if (this.toDelete != toDelete) {
			this.toDelete = toDelete;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
		}
		// if a routepoint is added offline and deleted, then we have
		// to make sure
		// that when it reappears online, we have to delete it there as well
		// so set the deletedonWeb property to true
		if (toDelete && serverId == -1)
			deletedOnWeb = true;
	}
	
	public boolean needsSavingToDeleteFlag(){
		return saveDirtyFlags.getFlag(FLAG_DIRTY_TO_DELETE);
	}

	public boolean isToDelete() {
		return toDelete;
	}

	public boolean isDeletedOnWeb() {
		return deletedOnWeb;
	}

	public void setDeletedOnWeb(boolean deletedOnWeb) {
		this.deletedOnWeb = deletedOnWeb;
	}

	public void setDistanceFromFirst(double distanceFromFirst) {
		this.distanceFromFirst = distanceFromFirst;
	}

	public double getDistanceToFirst() {
		return this.distanceFromFirst;
	}
	
	public boolean needsSavingTimestamp()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_TIMESTAMP);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		if (this.timestamp != timestamp) {
			this.timestamp = timestamp;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TIMESTAMP, true);
		}
	}

	public boolean needsSavingLatitude()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_LATITUDE);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		if (this.latitude != latitude) {
			this.latitude = latitude;
			saveDirtyFlags.setFlag(FLAG_DIRTY_LATITUDE, true);
		}
	}

	/**
	 * The two-argument setters update the value, with the save flag marked on change, and then set
	 * the sync flag to exactly the given value; passing false keeps server-supplied values from
	 * being uploaded back.
	 */
	public void setLatitude(double latitude, boolean dirty) {
		setLatitude(latitude);
		setSyncDirtyFlag(FLAG_DIRTY_LATITUDE, dirty);
	}

	public boolean needsSavingLongitude()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_LONGITUDE);
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		if (this.longitude != longitude) {
			this.longitude = longitude;
			saveDirtyFlags.setFlag(FLAG_DIRTY_LONGITUDE, true);
		}
	}

	public void setLongitude(double longitude, boolean dirty) {
		setLongitude(longitude);
		setSyncDirtyFlag(FLAG_DIRTY_LONGITUDE, dirty);
	}

	public boolean needsSavingAltitude()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_ALTITUDE);
	}

	public float getAltitude() {
		return altitude;
	}

	public void setAltitude(float altitude) {
		if (this.altitude != altitude) {
			super.setAltitude(altitude);
			saveDirtyFlags.setFlag(FLAG_DIRTY_ALTITUDE, true);
		}
	}

	public void setAltitude(float altitude, boolean dirty) {
		setAltitude(altitude);
		setSyncDirtyFlag(FLAG_DIRTY_ALTITUDE, dirty);
	}

	public boolean needsSavingName()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_NAME);
	}

	public String getName() {
		return name;
	}

	public void setName(String name, boolean dirty) {
		setName(name);
		setSyncDirtyFlag(FLAG_DIRTY_NAME, dirty);
	}

	public void setName(String name) {
		// The null-safe comparison covers three cases: null to "a" sets the name, "a" to null sets
		// it because equals(null) is false, and null to null is skipped by the reference check.
		if (this.name != name && (this.name==null || !this.name.equals(name))) {
			this.name = name;
			saveDirtyFlags.setFlag(FLAG_DIRTY_NAME, true);
		}
	}

	public void setDescription(String description) {
		if (this.description != description && (this.description==null || !this.description.equals(description))) {
			this.description = description;
			saveDirtyFlags.setFlag(FLAG_DIRTY_DESCRIPTION, true);
		}
	}

	public String getDescription() {
		return description;
	}

	public boolean needsSavingDescription()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION);
	}

	public void setDescription(String description, boolean dirty) {
		setDescription(description);
		setSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION, dirty);
	}

	public void setPrecisionLocation(PrecisionLocation precLoc)	{
		if (this.precLoc != precLoc) {
			this.precLoc = precLoc;
			saveDirtyFlags.setFlag(FLAG_DIRTY_PREC_LOC, true);
			setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, (precLoc == null || precLoc.getSyncDirtyFlags() != 0));

		}
	}

	// Need to mark this as dirty in the sync layer any time any information inside
	// the precision location other than position information is changed.
	public void markPrecisionLocationAsDirty() {
		setSyncDirtyFlag(FLAG_DIRTY_PREC_LOC, true);	
	}

	public boolean needsSavingPrecLoc()	{
		// Also true when only the nested location has unsaved changes, even though this point's
		// own flag is clear.
		return saveDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC) || (precLoc != null && precLoc.needsSavingToLocalStorage());
	}
	
	public PrecisionLocation getPrecisionLocation()	{
		return precLoc;
	}

	public String getDisplayTextInHtmlFormat() {
		StringBuffer htmlText = new StringBuffer("");
		// Uses the high-precision coordinate format only when a precision location exists and
		// reports high precision; a null description becomes an empty line.
		htmlText.append("<b>").append("Location").append("</b>").append("<br>")
					.append(formatLocationWithCurrentLocationFormat(precLoc != null && precLoc.isHighPrecision()))
					.append("<br> ").append("<b>").append("Description").append("</b>").append("<br>")
					.append(description == null ? "" : description).append("<br>");
		return htmlText.toString();																
	}

	public boolean needsSavingToLocalStorage() {
		// marking this as dirty forces the routepoint to be saved that is how we detect a new point that needs saving in the collection
		return saveDirtyFlags.getIntegerValue() != 0;
	}

	public void onSavedToLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}
	
	/**
	 * Deserializing runs the setters, which mark save flags, so this clears them for data that
	 * already matches storage.
	 */
	public void onInflatedFromLocalStorage() {
		saveDirtyFlags = new Flags(0);
	}	
	
	public boolean needsSavingSyncDirtyFlags()	{
		return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS);
	}
	
	public boolean getSyncDirtyFlag(final int flag) {
		return syncDirtyFlags.getFlag(flag);
	}
	
	public void setSyncDirtyFlag(final int flag, final boolean dirty) {
		final int oldVal = syncDirtyFlags.getIntegerValue();
		syncDirtyFlags.setFlag(flag, dirty);
		// The sync flags need persisting only when their integer value actually changed; setting
		// an already-set flag marks nothing.
		if (oldVal != syncDirtyFlags.getIntegerValue())	{
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
		}
	}

	public void setSyncDirtyFlags(final int flags) {
		final Flags oldVal = syncDirtyFlags;
		syncDirtyFlags = new Flags(flags);
		// Replaces the flag object rather than mutating it, and marks a save only if the value
		// differs or no previous object existed.
		if (oldVal == null || oldVal.getIntegerValue() != flags){				
			saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_DIRTY_FLAGS, true);
		}
	}

	public int getSyncDirtyFlags() {
		return syncDirtyFlags.getIntegerValue();
	}
	
	/**
	 * After an upload nothing is pending. A point that was sent as deleted is remembered as
	 * deleted on the web, and toDelete is cleared and flagged for saving.
	 */
	public void onUploadComplete(){
		setSyncDirtyFlags(0);
		deletedOnWeb = toDelete;
		if (toDelete) {
			toDelete = false;
			saveDirtyFlags.setFlag(FLAG_DIRTY_TO_DELETE, true);
		}
	}

	public void onDownloadComplete(){
		setSyncDirtyFlags(0);
	}
	
	/**
	 * Fields with unsent local edits keep the local value; every other field takes the server
	 * value with its sync flag left clear. For example, a locally renamed point keeps its name but
	 * still takes the server's latitude.
	 */
	public void merge(RoutePoint fromServer){
		Debug.debugWrite("POI:: merging local version with server version sid " + serverId);
		
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LATITUDE))
			setLatitude(fromServer.getLatitude(), false);
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LONGITUDE))
			setLongitude(fromServer.getLongitude(), false);
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_ALTITUDE)) {
			// Server altitude is applied only when the server point has one, so a known local
			// altitude is never overwritten by a missing one.
			if (fromServer.isAltitudeAvailable())
				setAltitude(fromServer.getAltitude(), false);
		}
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_NAME))
			setName(fromServer.getName(), false);
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_DESCRIPTION))
			setDescription(fromServer.getDescription(), false);
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_PREC_LOC)) {
			// When both sides have a precision location, it is merged in place; otherwise the
			// server's value replaces the local one, which can set it to null.
			if (fromServer.precLoc != null && precLoc != null) {
				precLoc.merge(fromServer.precLoc);
			} else {
				setPrecisionLocation(fromServer.precLoc);
			}
		}
	}
	
	public byte[] serialize(boolean toLocal) throws IOException {
		Debug.debugWrite("RPoint" + this.id + "-" + this.serverId + ".serialize > syncDirtyflags = " + this.getSyncDirtyFlags());
		Debug.debugWrite("RPoint" + this.id + "-" + this.serverId + ".serialize > toDelete = " + this.toDelete);
		
		// Nothing is written, and an empty array is returned, when the server has nothing pending
		// for this point and the write is neither local nor a deletion.
		boolean toSend = getSyncDirtyFlags() != 0 || toLocal || toDelete;
	
		if (toSend) {
			ObjectOutputStream oos = new ObjectOutputStream();
			DataOutputStream dos = new DataOutputStream(oos);
			
			try {
				// Each field below writes either a presence marker followed by its value or an
				// absent marker, in the same order deserialize reads them: serverId, timestamp,
				// latitude, longitude, altitude, name, description, id.
				oos.startObject((byte)21);
				
				if (serverId > 0) {
					// A deletion sent to the server is encoded as a negated id; for example,
					// serverId 42 is sent as -42, while local saves keep 42. Non-positive ids are
					// written as absent.
					final int sentServerId = (toDelete && !toLocal) ? -serverId : serverId;
					Debug.debugWrite("RPoint.serialize > serverId=" + sentServerId);
					oos.addField();
					dos.writeInt(sentServerId);
				} else {
					oos.addField(false);

					// DEBUG, but keep in for later testing
					if (ConfigurationManager.serverUrl.get().indexOf("vdev") >= 0)
						setName(name + " from Android", true);
				}
					
				// Each field block reads its own slot of syncDirtyFlags. The finally block resets
				// the flag index so the next serialize starts at the first slot.
				toSend = toLocal || (getSyncDirtyFlag(FLAG_DIRTY_TIMESTAMP) && !toDelete);
				
				// During a deletion upload every data field is absent, so only the serverId
				// carries meaning.
				if (toSend) {
					Debug.debugWrite("RPoint.serialize > timestamp=" + timestamp);
					oos.addField();
					dos.writeInt(Serialization.serializeTime(timestamp));
				} else
					oos.addField(false);
				
				toSend = toLocal || (getSyncDirtyFlag(FLAG_DIRTY_LATITUDE) && !toDelete);
				
				if (toSend) {
					Debug.debugWrite("RPoint.serialize > latitude=" + latitude);
					oos.addField();
					dos.writeInt(Serialization.serializeCoordinate(latitude));
				} else
					oos.addField(false);					
							
				toSend = toLocal || (getSyncDirtyFlag(FLAG_DIRTY_LONGITUDE) && !toDelete);

				if (toSend) {
					Debug.debugWrite("RPoint.serialize > longitude=" + longitude);
					oos.addField();
					dos.writeInt(Serialization.serializeCoordinate(longitude));
				} else
					oos.addField(false);

				toSend = toLocal || (getSyncDirtyFlag(FLAG_DIRTY_ALTITUDE) && !toDelete);

				// Altitude is written only if available, even for local saves, so deserialize
				// leaves a missing altitude unset.
				if (toSend && isAltitudeAvailable()) {
					Debug.debugWrite("RPoint.serialize > altitude=" + altitude);
					oos.addField();
					dos.writeInt(Serialization.serializeDistance(altitude));
				} else
					oos.addField(false);
				
				toSend = toLocal || (getSyncDirtyFlag(FLAG_DIRTY_NAME) && !toDelete);

				if (toSend && name != null) {
					Debug.debugWrite("RPoint.serialize > name=" + name);
					oos.addField();
					dos.writeUTF(this.name);
				} else
					oos.addField(false);
				
				toSend = toLocal || (getSyncDirtyFlag(FLAG_DIRTY_DESCRIPTION) && !toDelete);

				if (toSend && description != null) {
					Debug.debugWrite("RPoint.serialize > description=" + description);
					oos.addField();
					dos.writeUTF(this.description);
				} else
					oos.addField(false);

				// The local id goes only to the server, and only for a non-deleted point that has
				// an id and pending changes, so the reply can be matched back to it.
				if (id == -1 || toDelete || toLocal || getSyncDirtyFlags() == 0) {
					oos.addField(false);
				} else {
					Debug.debugWrite("RPoint.serialize > id=" + id);
					oos.addField();
					dos.writeInt(id);
				}
				
				oos.endObject();
				
				// Precision location bytes follow the closing object, as a sibling the deserialize
				// loop picks up by type 23. They are written only when not deleting, the mode is
				// known, and either the save is local or its sync flag is set.
				if (!toDelete && precLoc != null && precLoc.getMode() != PrecisionLocation.Mode.UNKNOWN.getIntValue()) {
					if (toLocal || getSyncDirtyFlag(FLAG_DIRTY_PREC_LOC)) {
						dos.write(precLoc.serialize(toLocal));
					}
				}
			} finally {
				syncDirtyFlags.resetFlagIndex();
				dos.close();
				oos.close();
			}
			
			return oos.toByteArray();
		}
		
		return new byte[0];
	}
	
	/**
	 * Reads fields in the order serialize writes them. Values go through the setters, so save
	 * flags become marked, and the two-argument setters leave the sync flags clear.
	 */
	public static RoutePoint deserialize(ObjectInputStream ois) throws IOException {
		RoutePoint rPoint = new RoutePoint();
		
		ois.startReadingObject();
	
		if (ois.nextFieldPresent())
			rPoint.setServerId(ois.readInt());
	
		if (ois.nextFieldPresent())
			rPoint.setTimestamp(Serialization.deserializeTime(ois.readInt()));

		if (ois.nextFieldPresent())
			rPoint.setLatitude(Serialization.deserializeCoordinate(ois.readInt()), false);

		if (ois.nextFieldPresent())
			rPoint.setLongitude(Serialization.deserializeCoordinate(ois.readInt()), false);

		if (ois.nextFieldPresent())
			rPoint.setAltitude((int) Serialization.deserializeDistance(ois.readInt()), false);

		if (ois.nextFieldPresent())
			rPoint.setName(ois.readUTF(), false);

		if (ois.nextFieldPresent())
			rPoint.setDescription(ois.readUTF(), false);
	
		if (ois.nextFieldPresent())
			rPoint.setId(ois.readInt());

		ois.doneReadingObject();
	
		// ***** precision location *****
		boolean done = false;
		// Consumes trailing type-23 objects as the precision location and skips unknown types. It
		// stops at the first known non-23 type, which is left in the stream for the caller.
		while (!done) {
			final int nextObject = ois.peek();
			if (nextObject == 23) {
				ois.read();
				// Assigned directly, bypassing setPrecisionLocation, so no precision-location save
				// or sync flag is set; if several type-23 objects follow, the last one wins.
				rPoint.precLoc = PrecisionLocation.deserialize(ois);
				// The precision location's position overrides the coarse coordinates read above.
				rPoint.setLatitude(rPoint.precLoc.latitude);
				rPoint.setLongitude(rPoint.precLoc.longitude);
			}
			else if (!Serialization.isKnownType(nextObject)) {
				ois.skipObject();
			}
			else {
				done = true;
			}
		}

		return rPoint;
	}
}
