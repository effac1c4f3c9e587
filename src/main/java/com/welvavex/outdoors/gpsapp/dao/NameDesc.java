/*
 * Declares get and set accessors for a name and a description that implementing types must
 * provide.
 */
package com.welvavex.outdoors.gpsapp.dao;

/**
 * Models a name and description.
 */
public interface NameDesc {
    public String getDescription();

    public String getName();

    public void setDescription(final String description);

    public void setName(final String name);


}
