/*
 * Holds one place's data: ids, code, name, type, centre coordinates, an active flag, one long
 * value for each zoom level 9 through 16, a parent place id, an attached InAppProduct and two
 * pairs of platform product ids. A Place is filled either through the eleven-argument constructor
 * and setters or by deserialize, which reads a fixed sequence of optional fields from an
 * ObjectInputStream and then, if the next object in the stream has type 17, hands the same stream
 * and this place's product to InAppProduct.deserialize. Apart from that read, every method only
 * stores or returns a field, so the class keeps no rules between fields.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * Models a place.
 */
public class Place {

    private int placeId;
    private String placeCode;
    private String placeName;
    private int mediaObjectId;
    private int inAppProductId;
    private boolean isPopularPlace;
    private String placeType;

    private double center_latitude;
    private double center_longitude;
    private String filename;
    private boolean isActive;
    private long tilesZoom9;
    private long tilesZoom10;
    private long tilesZoom11;
    private long tilesZoom12;
    private long tilesZoom13;
    private long tilesZoom14;
    private long tilesZoom15;
    private long tilesZoom16;
    private int parentPlaceId;

    private String description;

    /**
     * Created eagerly, so getProduct returns a non-null instance unless setProduct(null) is
     * called; deserialize passes this existing instance to InAppProduct.deserialize instead of
     * creating a new one.
     */
    private InAppProduct product = new InAppProduct();

    /**
     * The two dates and two platform product ids below are set neither by the constructor nor by
     * deserialize, so they stay 0 until their setters are called.
     */
    private long gmuUpdatedDate;
    private long platUpdatedDate;
    /**
     * The two platform ids form a pair chosen by a boolean in getPlatInAppProductId and
     * setPlatInAppProductId: false selects this field, true selects platDiscInAppProductId.
     */
    private int platInAppProductId;
    private int platDiscInAppProductId;

    /**
     * Leaves every numeric field 0, every String null and every boolean false; only product is
     * initialised.
     */
    public Place() {
    }

    /**
     * Sets eleven fields; filename, description, the zoom values, the dates and the platform
     * product ids keep their defaults.
     */
    public Place(final int placeId, final String placeCode, final String placeName,
                 final int mediaObjectId, final int inAppProductId, final boolean isPopularPlace,
                 final String placeType, final double center_latitude, final double center_longitude,
                 final boolean isActive, final int parentPlaceId) {
        this.placeId = placeId;
        this.placeCode = placeCode;
        this.placeName = placeName;
        this.mediaObjectId = mediaObjectId;
        this.inAppProductId = inAppProductId;
        this.isPopularPlace = isPopularPlace;
        this.placeType = placeType;
        this.center_latitude = center_latitude;
        this.center_longitude = center_longitude;
        this.isActive = isActive;
        this.parentPlaceId = parentPlaceId;
    }

    public void setPlaceId(final int placeId) {
        this.placeId = placeId;
    }

    public void setPlaceCode(final String placeCode) {
        this.placeCode = placeCode;
    }

    /**
     * The value passed as placeLabel is stored in placeName, which getPlaceName and toString read.
     */
    public void setPlaceName(final String placeLabel) {
        this.placeName = placeLabel;
    }

    public void setMediaObjectId(final int mediaObjectID) {
        this.mediaObjectId = mediaObjectID;
    }

    public void setInAppProductId(final int inAppProductId) {
        this.inAppProductId = inAppProductId;
    }

    public void setPopularPlace(final boolean isPopularPlace) {
        this.isPopularPlace = isPopularPlace;
    }

    public void setPlaceType(final String placeType) {
        this.placeType = placeType;
    }

    public void setCenterLatitude(final double center_latitude) {
        this.center_latitude = center_latitude;
    }

    public void setCenterLongitude(final double center_longitude) {
        this.center_longitude = center_longitude;
    }


    public void setActive(final boolean isActive) {
        this.isActive = isActive;
    }

    public int getPlaceId() {
        return placeId;
    }


    public String getPlaceCode() {
        return placeCode;
    }


    public String getPlaceName() {
        return placeName;
    }


    public int getMediaObjectId() {
        return mediaObjectId;
    }


    public int getInAppProductId() {
        return inAppProductId;
    }


    public boolean isPopularPlace() {
        return isPopularPlace;
    }


    public String getPlaceType() {
        return placeType;
    }


    public double getCenterLatitude() {
        return center_latitude;
    }


    public double getCenterLongitude() {
        return center_longitude;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }


    public boolean isActive() {
        return isActive;
    }

    public InAppProduct getProduct() {
        return product;
    }

    public void setProduct(final InAppProduct product) {
        this.product = product;
    }

    public long getTilesZoom9() {
        return this.tilesZoom9;
    }

    public void setTilesZoom9(final long tilesZoom9) {
        this.tilesZoom9 = tilesZoom9;
    }

    public long getTilesZoom10() {
        return this.tilesZoom10;
    }

    public void setTilesZoom10(final long tilesZoom10) {
        this.tilesZoom10 = tilesZoom10;
    }

    public long getTilesZoom11() {
        return this.tilesZoom11;
    }

    public void setTilesZoom11(final long tilesZoom11) {
        this.tilesZoom11 = tilesZoom11;
    }

    public long getTilesZoom12() {
        return this.tilesZoom12;
    }

    public void setTilesZoom12(final long tilesZoom12) {
        this.tilesZoom12 = tilesZoom12;
    }

    public long getTilesZoom13() {
        return this.tilesZoom13;
    }

    public void setTilesZoom13(final long tilesZoom13) {
        this.tilesZoom13 = tilesZoom13;
    }

    public long getTilesZoom14() {
        return this.tilesZoom14;
    }

    public void setTilesZoom14(final long tilesZoom14) {
        this.tilesZoom14 = tilesZoom14;
    }

    public long getTilesZoom15() {
        return this.tilesZoom15;
    }

    public void setTilesZoom15(final long tilesZoom15) {
        this.tilesZoom15 = tilesZoom15;
    }

    public long getTilesZoom16() {
        return this.tilesZoom16;
    }

    public void setTilesZoom16(final long tilesZoom16) {
        this.tilesZoom16 = tilesZoom16;
    }

    public int getParentPlaceId() {
        return parentPlaceId;
    }

    public void setParentPlaceId(final int parentPlaceId) {
        this.parentPlaceId = parentPlaceId;
    }

    public long getGmuUpdatedDate() {
        return gmuUpdatedDate;
    }

    public void setGmuUpdatedDate(final long gmuUpdatedDate) {
        this.gmuUpdatedDate = gmuUpdatedDate;
    }

    public long getPlatUpdatedDate() {
        return platUpdatedDate;
    }

    public void setPlatUpdatedDate(final long platUpdatedDate) {
        this.platUpdatedDate = platUpdatedDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String d) {
        description = d;
    }

    /**
     * Example: after setPlatInAppProductId(42, true), getPlatInAppProductId(true) returns 42 while
     * getPlatInAppProductId(false) still returns 0 until set separately.
     */
    public int getPlatInAppProductId(final boolean pnpDiscount) {
        return pnpDiscount ? platDiscInAppProductId : platInAppProductId;
    }

    /**
     * Writes exactly one of the two ids, leaving the other unchanged.
     */
    public void setPlatInAppProductId(final int id, final boolean pnpDiscount) {
        if (pnpDiscount) {
            platDiscInAppProductId = id;
        } else {
            platInAppProductId = id;
        }
    }

    /**
     * Falls back to placeCode when placeName is null; if both are null the result is null, so
     * callers that print it must handle that.
     */
    @Override
    public String toString() {
        return (placeName != null ? placeName : placeCode);
    }

    /**
     * Reads fields in a fixed order that must match the sender's field order, and each field is
     * read only when its presence marker says it is there. A field that is absent leaves the
     * current value untouched, so calling this on an already filled Place overwrites only the
     * fields present in the stream.
     */
    public void deserialize(ObjectInputStream ois) throws IOException {
        ois.startReadingObject();

        if (ois.nextFieldPresent()) {
            setPlaceId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            setPlaceName(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            setMediaObjectId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            setInAppProductId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            setDescription(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            setPlaceType(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            setPopularPlace(ois.readBoolean());
        }
        if (ois.nextFieldPresent()) {
            setParentPlaceId(ois.readInt());
        }
        if (ois.nextFieldPresent()) {
            // Latitude and longitude are read as doubles, in that order, right after the parent
            // place id.
            setCenterLatitude(ois.readDouble());
        }
        if (ois.nextFieldPresent()) {
            setCenterLongitude(ois.readDouble());
        }
        if (ois.nextFieldPresent()) {
            setActive(ois.readBoolean());
        }
        if (ois.nextFieldPresent()) {
            // The eight zoom values arrive as consecutive longs from zoom 9 up to zoom 16;
            // reordering these reads would shift every later field, including placeCode.
            setTilesZoom9(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            setTilesZoom10(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            setTilesZoom11(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            setTilesZoom12(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            setTilesZoom13(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            setTilesZoom14(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            setTilesZoom15(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            setTilesZoom16(ois.readLong());
        }
        if (ois.nextFieldPresent()) {
            // placeCode is the last field of the object, even though the constructor takes it
            // second.
            setPlaceCode(ois.readUTF());
        }

        // The object has to be closed before peeking, so that the peeked value is the type of the
        // following object rather than more of this place's data.
        ois.doneReadingObject();

        // Possibly read the product (object type 17)
        if (ois.peek() == 17) {
            // peek only looks at the next type value; this read consumes it so that
            // InAppProduct.deserialize starts at the product's own data.
            ois.read();

            // Any other next type is left in the stream for the caller, and the product keeps its
            // previous contents.
            InAppProduct.deserialize(ois, product);
        }
    }
}
