/*
 * Declares the trip editing actions a screen must offer: creating a trip, marking positions,
 * adding media, and opening edit and delete dialogs for routes, tracks and points of interest,
 * most of which take the parent trip.
 */
package com.welvavex.mobile.android;

import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;

public interface ITripEditActivity
{
    public void openCreateTripDialog();

    public void markPosition(PointOfInterest position, boolean showTrip);

    /**
     * The selected position is where the media would go, and showTrip is the same flag that
     * markPosition takes.
     */
    public void launchAddMediaDialogPositionPrompt(PointOfInterest selectedPosition,
            boolean showTrip);

    public void launchEditRouteDialog(final Trip parentTrip, final Route r);

    public void launchDeleteTrackDialog(Trip parentTrip, Track selectedTrack);

    public void launchEditPositionDialog(final Trip parentTrip, PointOfInterest selectedPosition);

    public void launchDeleteRouteDialog(final Trip parentTrip, Route selectedRoute);

    public void launchDeletePositionDialog(Trip parentTrip, PointOfInterest selectedPosition);

    public void launchEditTrackDialog(Trip parentTrip, Track t);
}
