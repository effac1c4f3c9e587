package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Models a media object.
 */
public class Media implements Serializable {
    /**
     * constant indicating uninitialized int values
     */
    public static final int UNINITIALIZED = -1;
    /**
     * media state since saving to Local storage
     */
    private Flags saveDirtyFlags;
    public static final String TOUT_MEDIA_STORE = "TOUT_MEDIA_STORE";
    private static final int FLAG_DIRTY_AUTHOR = 0;
    private static final int FLAG_DIRTY_TYPE = 1;
    private static final int FLAG_DIRTY_CONTENT_TYPE = 2;
    private static final int FLAG_DIRTY_COPYRIGHT = 3;
    private static final int FLAG_DIRTY_TIMESTAMP = 4;
    private static final int FLAG_DIRTY_FILENAME = 5;
    private static final int FLAG_DIRTY_SIZE = 6;
    private static final int FLAG_DIRTY_SERVER_ID = 7;
    private static final int FLAG_DIRTY_YOUTUBE_ID = 8;
    private static final int FLAG_DIRTY_SYNC_FLAGS = 9;
    public static final String TYPE_AUDIO = ResourceManager.getString("audio");
    public static final String TYPE_PHOTO = ResourceManager.getString("photo");
    public static final String TYPE_OTHER = "Other";
    public static final String TYPE_VIDEO = ResourceManager.getString("video");
    public static final String IMAGE_SIZE_32x32 = "Size32x32";
    public static final String IMAGE_SIZE_48x48 = "Size48x48";
    public static final String IMAGE_SIZE_69x54 = "Size69x54";
    public static final String IMAGE_SIZE_97x97 = "Size97x97";
    public static final String IMAGE_SIZE_100x80 = "Size100x80";
    public static final String IMAGE_SIZE_120x120 = "Size120x120";
    public static final String IMAGE_SIZE_265x180 = "Size265x180";
    public static final String IMAGE_SIZE_640x480 = "Size640x480";
    public static final String FROM_TRIP_MANAGER = "tmanager";
    private String author;
    private String type;
    private String filename;
    private String contentType;
    private String copyright;
    private long timestamp;
    private int size;
    private int serverId;
    private String customMessage;
    private Flags syncDirtyFlags;
    private boolean toDelete;
    private int poi_id;
    public String youTubeMediaID;

    /**
     * Constructor
     */
    public Media() {
        // The type is left null here; serialize writes the type field whenever it is not excluded
        // by the sync flags, so give this media a type before serializing it.
        this.type = null;
        this.serverId = UNINITIALIZED;
        this.poi_id = UNINITIALIZED;
        // With no sync bits set, a new media sends nothing to the server until a flag is set.
        // serialize then returns an empty array unless it is writing for local storage or the
        // media is marked for deletion.
        syncDirtyFlags = new Flags();

        // The new media has dirty flags set for all attributes which need to be saved
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }

    /**
     * Constructor taking a type
     *
     * @param type Media type. Examples include: Media.TYPE_PHOTO, Media.TYPE_AUDIO, Media.TYPE_VIDEO
     */
    public Media(String type) {
        this.type = type;
        this.serverId = UNINITIALIZED;
        this.poi_id = UNINITIALIZED;
        syncDirtyFlags = new Flags();
        // The new media has dirty flags set for all attributes which need to be saved
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }

    /**
     * Constructor taking a filename and a type
     *
     * @param filename Media filename
     * @param type     Media type. Examples include: Media.TYPE_PHOTO, Media.TYPE_AUDIO, Media.TYPE_VIDEO
     */
    public Media(String filename, String type) {
        this.type = type;
        this.filename = filename;
        this.serverId = UNINITIALIZED;
        this.poi_id = UNINITIALIZED;
        // Unlike the other constructors, every sync bit is set here, so all of this media's
        // attributes are sent on the next upload.
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);

        // The new media has dirty flags set for all attributes which need to be saved
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
    }

    /**
     * Resets this media as a new one: all dirty flags are set and the server id is cleared
     */
    public void makeThisNewMedia() {
        // Integer.MAX_VALUE sets bits 0 to 30, which covers every FLAG_DIRTY_ index from 0 to 9.
        // Clearing the server id means serialize writes the id field as absent, so the server
        // treats this media as a new object.
        syncDirtyFlags = new Flags(Integer.MAX_VALUE);
        saveDirtyFlags = new Flags(Integer.MAX_VALUE);
        serverId = UNINITIALIZED;
        this.toDelete = false;
    }

    /**
     * Indicates if there are any attributes of this media object which must be saved to local storage
     *
     * @return TRUE if there is at least one attribute which needs to be saved, FALSE otherwise
     */
    public boolean needsSavingToLocalStorage() {
        // This is true if any save bit is set. Bits with no matching FLAG_DIRTY_ constant also
        // count.
        return (saveDirtyFlags.getIntegerValue() != 0);
    }


    /**
     * Any attribute of this Media object which need to be saved to local storage are notified that it has been saved.
     */
    public void onSavedToLocalStorage() {
        // The flags object is replaced, not cleared bit by bit, so every pending save bit is
        // dropped at once.
        saveDirtyFlags = new Flags(0);
    }

    /**
     * Any attribute of this Media object which need to be saved to local storage are notified that they do not need to be saved anymore.
     */
    public void onInflatedFromLocalStorage() {
        saveDirtyFlags = new Flags(0);
    }

    public String getCustomMessage() {
        return customMessage;
    }


    public void setCustomMessage(final String s) {
        this.customMessage = s;
    }


    /**
     * Returns the Type of Media<br>
     *
     * @return
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the Type of Media<br>
     *
     * @param type
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Sets the toDelete flag.<br>
     *
     * @param b
     */
    public void setToDelete(final boolean b) {
        this.toDelete = b;

    }

    /**
     * Indicates if this media object needs to be saved due to its server id<br>
     *
     * @return TRUE this media needs to be saved, FALSE otherwise
     */
    public boolean needsSavingServerId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SERVER_ID);
    }

    /**
     * Returns the server ID of this media
     *
     * @return the server ID for this media
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * Sets the server ID for this media
     *
     * @param serverId new server id
     */
    public void setServerId(int serverId) {
        // Only a real change marks the server id for saving, so setting the same id again does not
        // trigger a write.
        if (this.serverId != serverId) {
            this.serverId = serverId;

            saveDirtyFlags.setFlag(FLAG_DIRTY_SERVER_ID, true);
        }
    }

    /**
     * Indicates if this media object needs to be saved due to its author<br>
     *
     * @return TRUE this media needs to be saved, FALSE otherwise
     */
    public boolean needsSavingAuthor() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_AUTHOR);
    }

    /**
     * Returns the author of this media
     *
     * @return the author for this media
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Sets the author for this media.
     *
     * @param author new author
     */
    public void setAuthor(String author) {
        // The reference test handles the case where both values are null. The null guard keeps
        // equals from being called on null. Moving from a non-null author to null still counts as
        // a change.
        if (this.author != author && (this.author == null || !this.author.equals(author))) {
            this.author = author;

            saveDirtyFlags.setFlag(FLAG_DIRTY_AUTHOR, true);
        }
    }

    /**
     * Gets the media content type<br>
     * Examples include: "image/jpeg", "text/plain", "video/3gpp", "audio/amr"
     *
     * @return the media content type
     */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        if (this.contentType != contentType && (this.contentType == null || !this.contentType.equals(contentType))) {
            this.contentType = contentType;

            saveDirtyFlags.setFlag(FLAG_DIRTY_CONTENT_TYPE, true);
        }
    }

    /**
     * Indicates if this media object needs to be saved due to its content type<br>
     *
     * @return TRUE this media needs to be saved, FALSE otherwise
     */
    public boolean needsSavingContentType() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_CONTENT_TYPE);
    }

    /**
     * Gets the media copyright information
     *
     * @return the copyright information
     */
    public String getCopyright() {
        return copyright;
    }

    /**
     * Sets the media copyright information. Care must be taken when calling this method as it does not update the syncDirtyFlags<br>
     *
     * @param copyright the new copyright information
     */
    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    /**
     * Gets the media timestamp
     *
     * @return the media timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the media timestamp
     *
     * @param timestamp the media timestamp
     */
    public void setTimestamp(long timestamp) {
        // Like setCopyright, this setter does not mark anything dirty.
        this.timestamp = timestamp;
    }

    /**
     * Gets the media file name
     *
     * @return the file name
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Indicates if this media object needs to be saved due to its file name<br>
     *
     * @return TRUE this media needs to be saved, FALSE otherwise
     */
    public boolean needsSavingFilename() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_FILENAME);
    }

    /**
     * Sets the file name
     *
     * @param filename the file name
     */
    public void setFilename(String filename) {
        if (this.filename != filename && (this.filename == null || !this.filename.equals(filename))) {
            this.filename = filename;

            saveDirtyFlags.setFlag(FLAG_DIRTY_FILENAME, true);
        }
    }

    /**
     * Gets the media size in bytes
     */
    public int getSize() {
        return size;
    }

    /**
     * Set media size
     *
     * @param size - Media size in bytes
     */
    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Sets the poi_id
     */
    public void setPoiId(int poi_id) {
        this.poi_id = poi_id;
    }

    /**
     * Gets the file content as a byte array from the flash memory/MemoryCard <br>
     * If the no file name exists, null is returned
     *
     * @return the file as a byte array <br>
     */
    public byte[] getMediaContent() {
        ByteArrayOutputStream bos;
        byte[] buffer;
        byte[] contentData = null;
        InputStream fis;
        int len;

        if (null != this.filename) {
            try {
                // A filename containing the trip manager marker means the content comes from the
                // trip manager, looked up by poi_id, not from a file path.
                if (this.filename.indexOf(FROM_TRIP_MANAGER) != -1) {
                    bos = new ByteArrayOutputStream();
                    // The stream is copied in 1024-byte chunks until read returns -1.
                    buffer = new byte[1024];
                    fis = TripManager.getInstance().getMedia(this.poi_id);

                    while (true) {
                        len = fis.read(buffer, 0, buffer.length);
                        if (len == -1) {
                            break;
                        }

                        bos.write(buffer, 0, len);
                    }

                    contentData = bos.toByteArray();
                } else {
                    // On either failure the method returns null, the same result as when there is
                    // no filename.
                    contentData = Application.getPlatformProvider().getFile(this.filename);
                }
            } catch (IOException ex) {
                // Just return null
            } catch (NumberFormatException nfe) {
                // Just return null
            }
        }

        return contentData;
    }

    /**
     * Gets an InputStream to read the content of the file
     *
     * @return the InputStream to the file
     */
    public InputStream getInputStream() {
        InputStream mediaIS = null;

        if (null != this.filename) {
            try {
                if (this.filename.indexOf(FROM_TRIP_MANAGER) != -1) {
                    // The caller gets the stream and must close it.
                    mediaIS = TripManager.getInstance().getMedia(this.poi_id);
                } else {
                    mediaIS = Application.getPlatformProvider().getFileAsInputStream(this.filename, this.type);
                }
            } catch (IOException ex) {
                // Just return null
            }
        }

        return mediaIS;
    }

    /**
     * Helper method to get the sync infos
     *
     * @param fieldId the field ID
     * @return true if the field has to be synchronised with the server
     */
    public boolean getSyncDirtyFlag(final int fieldId) {
        return syncDirtyFlags.getFlag(fieldId);
    }

    /**
     * Sets the sync dirty flag for the specified field
     *
     * @param fieldId constant in the form Media.FLAG_DIRTY_xxx where xxx is a Media attribute
     * @param status  True if the attribute is dirty and needs to be synchnorized with the server; False otherwise
     */
    public void setSyncDirtyFlag(final int fieldId, final boolean status) {
        // The old bitmask is kept so that a call that does not change any bit also leaves the save
        // flags untouched.
        int oldVal = syncDirtyFlags.getIntegerValue();
        syncDirtyFlags.setFlag(fieldId, status);
        if (oldVal != syncDirtyFlags.getIntegerValue()) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_FLAGS, true);
        }
    }


    /**
     * Set The sync dirty flags bitmask
     *
     * @param f
     */
    public void setSyncDirtyFlags(final int f) {
        Flags oldVal = syncDirtyFlags;
        // The flags object is replaced, which also resets its getNextFlag position to the start.
        syncDirtyFlags = new Flags(f);

        // A null check is made on the old flags. The sync flags are marked for saving only when
        // the bitmask really changes. For example, setting 0 when the flags are already 0 leaves
        // the save flags as they are.
        if (oldVal == null || oldVal.getIntegerValue() != f) {
            saveDirtyFlags.setFlag(FLAG_DIRTY_SYNC_FLAGS, true);
        }
    }

    /**
     * Indicates if this media object needs to be saved due to its sync flags<br>
     *
     * @return TRUE this media needs to be saved, FALSE otherwise
     */
    public boolean needsSavingSyncDirtyFlags() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_SYNC_FLAGS);
    }

    /**
     * Gets the sync dirty flags as a bitmask
     *
     * @return the sync dirty flags as a bitmask
     */
    public int getSyncDirtyFlags() {
        return syncDirtyFlags.getIntegerValue();
    }

    /**
     * Callback method called on successful upload to the server.<br>
     * It clears the local attributes sync flag.
     */
    public void onUploadComplete() {
        // Clear all the syncDirtyFlags
        setSyncDirtyFlags(0);
        // A finished upload also ends any pending deletion, so later serialize calls send a
        // positive server id again.
        this.toDelete = false;
    }

    /**
     * Callback method called on successful download from the server.<br>
     * It clears the local attributes sync flag.
     */
    public void onDownloadComplete() {
        // Clear all the syncDirtyFlags
        setSyncDirtyFlags(0);
    }

    /**
     * Merges the server version into this media for every attribute that is not locally dirty
     */
    public void merge(final Media fromServer) {
        Debug.debugWrite("Media:: merging local version with server version sid " + serverId);

        try {
            if (!syncDirtyFlags.getNextFlag()) {
                // A server value is taken only when the local attribute has no pending sync bit.
                // This keeps local edits that have not been uploaded.
                setAuthor(fromServer.getAuthor());
            } // AUTHOR

            syncDirtyFlags.getNextFlag(); // TYPE - always keep local

            syncDirtyFlags.getNextFlag(); // CONTENT_TYPE - always keep local

            if (!syncDirtyFlags.getNextFlag()) {
                setCopyright(fromServer.getCopyright());
            } // COPYRIGHT

            if (!syncDirtyFlags.getNextFlag()) {
                setTimestamp(fromServer.getTimestamp());
            } // TIMESTAMP

            syncDirtyFlags.getNextFlag(); // FILENAME - always keep local
        } finally {
            // The index is reset even on failure, because serialize walks the same flags from bit
            // 0.
            syncDirtyFlags.resetFlagIndex();
        }
    }

    // - Serializable //////////////////////////////////////////////////////////////////////////////////////////


    /**
     * @param toLocal true if the serialization is meant for local storage
     * @return the byte array of the serialized object
     * @throws IOException
     */
    @Override
    public byte[] serialize(final boolean toLocal) throws IOException {
        byte[] rc;
        boolean toInclude;

        /////////////////////////////////////////
        // Don't bother serializing in case :
        // dirtyflags=0
        // && !toLocal
        // && !toDelete
        /////////////////////////////////////////
        Debug.debugWrite("Media sid" + serverId + ".serialize > syncflags = " + getSyncDirtyFlags());

        // Nothing is written when the media has no pending sync bits, is not being saved locally
        // and is not being deleted. In that case the result is an empty array, not a null.
        toInclude = (getSyncDirtyFlags() != 0) || toLocal || toDelete;

        if (toInclude) {
            ObjectOutputStream oos = new ObjectOutputStream();
            DataOutputStream dos = new DataOutputStream(oos);
            try {
                oos.startObject((byte) 5);

                // An id of 0 or UNINITIALIZED counts as having no server id and is written as an
                // absent field.
                if (serverId > 0) {
                    if (toDelete && !toLocal) {
                        Debug.debugWrite("Media.serialize > serverId=" + -serverId);

                        oos.addField();
                        // A negated id tells the server to delete this media. For example, server
                        // id 42 is sent as -42. Local storage always keeps the positive id.
                        dos.writeInt(-serverId);
                    } else {
                        Debug.debugWrite("Media.serialize > serverId=" + serverId);

                        oos.addField();
                        dos.writeInt(serverId);
                    }
                } else {
                    oos.addField(false);
                }

                // From here on toInclude is true when the field must be left out
                toInclude = (false == toLocal) && ((false == syncDirtyFlags.getNextFlag()) || (toDelete));
                if ((author != null) && (false == toInclude)) {
                    Debug.debugWrite("Media.serialize > author=" + author);
                    oos.addField();
                    dos.writeUTF(author);
                } else {
                    oos.addField(false);
                }

                toInclude = (false == toLocal) && ((false == syncDirtyFlags.getNextFlag()) || (toDelete));
                if (!toInclude) {
                    Debug.debugWrite("Media.serialize > type=" + type);
                    oos.addField();
                    // This is written even when the type is null, unlike the other string fields,
                    // which are guarded against null.
                    dos.writeUTF(type);
                } else {
                    oos.addField(false);
                }

                toInclude = (false == toLocal) && ((false == syncDirtyFlags.getNextFlag()) || (toDelete));
                if ((contentType != null) && (false == toInclude)) {
                    Debug.debugWrite("Media.serialize > contentType=" + contentType);
                    oos.addField();
                    dos.writeUTF(contentType);
                } else {
                    oos.addField(false);
                }

                toInclude = (false == toLocal) && ((false == syncDirtyFlags.getNextFlag()) || (toDelete));
                if ((copyright != null) && (false == toInclude)) {
                    Debug.debugWrite("Media.serialize > copyright=" + copyright);
                    oos.addField();
                    dos.writeUTF(copyright);
                } else {
                    oos.addField(false);
                }

                toInclude = (false == toLocal) && ((false == syncDirtyFlags.getNextFlag()) || (toDelete));
                if (!toInclude) {
                    Debug.debugWrite("Media.serialize > timestamp=" + timestamp);
                    oos.addField();
                    // The time goes through Serialization.serializeTime and fits into an int.
                    // deserialize reverses it with deserializeTime.
                    dos.writeInt(Serialization.serializeTime(timestamp));
                } else {
                    oos.addField(false);
                }

                toInclude = (false == toLocal) && ((false == syncDirtyFlags.getNextFlag()) || (toDelete));
                if ((filename != null) && (false == toInclude)) {
                    Debug.debugWrite("Media.serialize > filename=" + filename);
                    oos.addField();
                    dos.writeUTF(filename);
                } else {
                    oos.addField(false);
                }

                toInclude = (false == toLocal) && ((false == syncDirtyFlags.getNextFlag()) || (toDelete));
                if (!toInclude) {
                    Debug.debugWrite("Media.serialize > size=" + size);
                    oos.addField();
                    dos.writeInt(size);
                } else {
                    oos.addField(false);
                }

                // The YouTube ID is only written for local storage
                if (toLocal) {
                    // This field exists only in the local format, so the server format has one
                    // field fewer.
                    oos.addField(youTubeMediaID != null);
                    if (youTubeMediaID != null) {
                        dos.writeUTF(youTubeMediaID);
                    }
                }

                oos.endObject();
            } finally {
                // The flag index is reset even if writing fails, so the next walk by merge or
                // serialize starts at bit 0.
                syncDirtyFlags.resetFlagIndex();
                dos.close();
                oos.close();
            }
            // The bytes are taken only after the streams are closed, so everything written is
            // included.
            rc = oos.toByteArray();
        } else {
            rc = new byte[0];
        }
        return rc;
    }

    /**
     * Deserializes the specified Media object
     *
     * @param ois input data stream
     * @return the Media object
     * @throws IOException
     */
    public static Media deserialize(ObjectInputStream ois, final boolean fromLocal)
            throws IOException {
        // The no-argument constructor leaves every save bit set, so a media read here counts as
        // needing to be saved until onInflatedFromLocalStorage or onSavedToLocalStorage clears the
        // bits.
        Media rc = new Media();

        ///////////////////////////////
        // Object type
        ///////////////////////////////
        ois.startReadingObject();

        // The reads must follow the order in which serialize writes. Absent fields keep the
        // constructor defaults, for example a server id of UNINITIALIZED.
        if (ois.nextFieldPresent()) {
            rc.setServerId(ois.readInt());
        }

        if (ois.nextFieldPresent()) {
            rc.setAuthor(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            // The type is assigned directly, bypassing setType.
            rc.type = ois.readUTF();
        }

        if (ois.nextFieldPresent()) {
            rc.setContentType(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            rc.setCopyright(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            rc.setTimestamp(Serialization.deserializeTime(ois.readInt()));
        }

        if (ois.nextFieldPresent()) {
            // We don't store the filename on Android devices when downloading from server
            // For upload, we will need the filename so that we can get the stored file
            String fname = ois.readUTF();
            if (fromLocal || (false == ConfigurationManager.isAndroid.get())) {
                rc.setFilename(fname);
            }
        }

        if (ois.nextFieldPresent()) {
            rc.setSize(ois.readInt());
        }

        // The YouTube id is read whenever it is marked present. serialize writes it only for local
        // storage.
        if (ois.nextFieldPresent()) {
            rc.setYouTubeMediaID(ois.readUTF());
        }

        ois.doneReadingObject();
        // Skip any unknown objects that follow the media
        boolean bSkipObjecct = false;
        // Objects of types that Serialization does not know are skipped until a known type is
        // found. The known object is left unread for the caller.
        while (!bSkipObjecct) {
            int objectType = ois.peek();
            if (!Serialization.isKnownType(objectType)) {
                ois.skipObject();
            } else {
                bSkipObjecct = true;
            }
        }
        Util.checkForLowMemory();
        return rc;
    }

    // =============================================================================================
    // YouTube media ID
    // =============================================================================================
    public boolean needsSavingYouTubeId() {
        return saveDirtyFlags.getFlag(FLAG_DIRTY_YOUTUBE_ID);
    }

    public String getYouTubeMediaID() {
        return this.youTubeMediaID;
    }

    public void setYouTubeMediaID(final String ytubeMediaID) {
        // This uses the same null-safe comparison as setAuthor, so only a real change marks the
        // YouTube id for saving.
        if (this.youTubeMediaID != ytubeMediaID && (this.youTubeMediaID == null || !this.youTubeMediaID.equals(ytubeMediaID))) {
            this.youTubeMediaID = ytubeMediaID;

            saveDirtyFlags.setFlag(FLAG_DIRTY_YOUTUBE_ID, true);
        }
    }
}
