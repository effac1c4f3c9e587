/*
 * Same screen roles as the map viewer, except that main is the LE map activity.
 */
package com.welvavex.outdoors.mapviewer;

public class MapViewerApplicationLE extends MapViewerApplication
{
    @Override
    public Class getMainActivityClass()
    {
        return MapViewerLEMapActivity.class;
    }
}
