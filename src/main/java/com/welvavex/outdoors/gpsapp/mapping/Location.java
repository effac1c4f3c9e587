package com.welvavex.outdoors.gpsapp.mapping;

import com.welvavex.mobile.util.MathUtil;
import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * Location parsed from a serialized stream; every field is optional and keeps its default (null,
 * or 0.0 for coordinates) when absent.
 */
public class Location {

    /**
     * Building name, number and street address
     */
    private String addressLine;

    /**
     * Typical city
     */
    private String locality;

    /**
     * Area in which the city is contained, typically province, state or territory name.
     */
    private String adminDistrict;

    /**
     * A checksum string intended to gain first level of confidence that a proper postal code is being used
     */
    private String postalCode;

    /**
     * Portion of the address information that is used to determine a postal zone prior to being specific enough to
     * direct the piece through the handling system to the recipient. Used currently in the UK and Canada.
     */
    private String PostalTown;

    /**
     * For countries that have districts delineated within their country.
     */
    private String district;

    /**
     * Latitude of location.
     */
    private double latitude;

    /**
     * Longitude of location.
     */
    private double longitude;

    /**
     * Timezone information.
     */
    private String timeZoneName;

    /**
     * @return the addressLine
     */
    public String getAddressLine() {
        return addressLine;
    }

    /**
     * @param addressLine
     *            the addressLine to set
     */
    public void setAddressLine(final String addressLine) {
        this.addressLine = addressLine;
    }

    /**
     * @return the adminDistrict
     */
    public String getAdminDistrict() {
        return adminDistrict;
    }

    /**
     * @param adminDistrict
     *            the adminDistrict to set
     */
    public void setAdminDistrict(final String adminDistrict) {
        this.adminDistrict = adminDistrict;
    }

    /**
     * @return the district
     */
    public String getDistrict() {
        return district;
    }

    /**
     * @param district
     *            the district to set
     */
    public void setDistrict(final String district) {
        this.district = district;
    }

    /**
     * @return the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * @param latitude
     *            the latitude to set
     */
    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    /**
     * @return the locality
     */
    public String getLocality() {
        return locality;
    }

    /**
     * @param locality
     *            the locality to set
     */
    public void setLocality(final String locality) {
        this.locality = locality;
    }

    /**
     * @return the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * @param longitude
     *            the longitude to set
     */
    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the postalCode
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * @param postalCode
     *            the postalCode to set
     */
    public void setPostalCode(final String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * @return the postalTown
     */
    public String getPostalTown() {
        return PostalTown;
    }

    /**
     * @param postalTown
     *            the postalTown to set
     */
    public void setPostalTown(final String postalTown) {
        PostalTown = postalTown;
    }

    /**
     * @return the timeZoneName
     */
    public String getTimeZoneName() {
        return timeZoneName;
    }

    /**
     * @param timeZoneName
     *            the timeZoneName to set
     */
    public void setTimeZoneName(final String timeZoneName) {
        this.timeZoneName = timeZoneName;
    }

    /**
     * Deserealize location object from input stream. */
    public void deserialize(final ObjectInputStream ois) throws IOException {

        // Fields must be read in exactly this order, address line, locality, postal town, admin
        // district, district, postal code, latitude, longitude, time zone, since each presence
        // flag belongs to the next slot in the stream.
        ois.startReadingObject();

        // A missing field leaves the previous value in place, so deserializing into a reused
        // object can mix old and new data.
        if (ois.nextFieldPresent()) {
            this.setAddressLine(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            this.setLocality(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            this.setPostalTown(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            this.setAdminDistrict(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            this.setDistrict(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            this.setPostalCode(ois.readUTF());
        }

        if (ois.nextFieldPresent()) {
            this.setLatitude(ois.readDouble());
        }

        if (ois.nextFieldPresent()) {
            this.setLongitude(ois.readDouble());
        }

        if (ois.nextFieldPresent()) {
            this.setTimeZoneName(ois.readUTF());
        }

        // Must be paired with startReadingObject so the stream is positioned after this object for
        // the next read.
        ois.doneReadingObject();
    }

    @Override
    public String toString() {

        // Null fields are printed as "null" by string concatenation.
        final StringBuffer sb = new StringBuffer();

        sb.append("addressLine: " + this.getAddressLine());
        sb.append(" locality: " + this.getLocality());
        sb.append(" postalTown: " + this.getPostalTown());
        sb.append(" adminDist: " + this.getAdminDistrict());
        sb.append(" Dist: " + this.getDistrict());
        sb.append(" postalCode: " + this.getPostalCode());
        sb.append(" lat: " + this.getLatitude());
        sb.append(" lon: " + this.getLongitude());
        sb.append(" tz: " + this.getTimeZoneName());

        return sb.toString();
    }

    // Display String is constructed from the Locality and Admin District
    // unless it is assigned via setDisplayString
    private String displayString;

    /* Assign display string. */
    public void setDisplayString(final String displayStr) {

        // Passing null switches getDisplayString back to building the text from locality and admin
        // district.
        this.displayString = displayStr;
    }

    /**
     * If a display string has been assigned use that otherwise construct using matched Locality and Admin District.
     */
    public String getDisplayString() {

        String displayString;

        // An assigned string wins even if it is empty.
        if (this.displayString != null) {
            displayString = this.displayString;
        } else {

            final StringBuffer locationName = new StringBuffer();
            // An unset locality is treated as empty.
            if (getLocality() != null) {
                locationName.append(getLocality());
            }
            // An unset or empty admin district adds no separator.
            if (getAdminDistrict() != null && getAdminDistrict().length() > 0) {
                if (locationName.length() > 0) {
                    locationName.append(", ");
                }
                locationName.append(getAdminDistrict());
            }

            // in case we have only coordinates the name will be empty for all previous steps
            if (locationName.length() == 0) {
                // Coordinates are rounded to three decimals, for example 51.50735 and -0.12776
                // give "51.507, -0.128".
                locationName.append(MathUtil.round(latitude, 3) + ", " + MathUtil.round(longitude, 3));
            }

            displayString = locationName.toString();
        }

        return displayString;
    }

}
