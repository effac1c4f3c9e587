package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.PrecisionLocation;
import com.welvavex.outdoors.gpsapp.dao.Route;
import com.welvavex.outdoors.gpsapp.dao.RoutePoint;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import java.util.Iterator;
import java.util.Vector;

public class SQLiteTripManager extends TripManager {
    private final Object insertRouteLock = new Object();
    private final Object insertRoutePointLock = new Object();

    private SQLiteDatabase db;
    private SQLiteStatement insertRoute;
    /**
     * The two insert statements are compiled lazily on first use and then reused. Each has its own
     * lock because its bound parameters are shared state, so bind, execute and clear must run as
     * one unit per statement.
     */
    private SQLiteStatement insertRoutePoint;

    /**
     * Inserts a route into the local storage and recurses to insert its route points
     *
     * @param route The route to insert
     * @param tripId The id of the trip that this route is part of
     * @return 3 if inserted, 2 if the route was deleted on the web, 0 on failure
     */
    public int insertRoute(Route route, long tripId) {
        int result = 0;

        if (!route.isDeletedOnWeb()) {
            synchronized (this.insertRouteLock) {
                if (this.insertRoute == null) {
                    this.insertRoute = this.db
                        .compileStatement("INSERT INTO TRIP_DB_ROUTE_TABLE ( _id,trip_id,name,desc,to_delete,server_id,dirty_flags) VALUES (?, ?, ?, ?, ?,  ?, ?);");
                }

                // Parameter positions must follow the column list in the INSERT text exactly.
                // Adding or reordering a column means changing both together.
                int bindingPos = 1;
                // A null _id lets SQLite assign the row id, which executeInsert returns.
                this.insertRoute.bindNull(bindingPos++); // _id
                this.insertRoute.bindLong(bindingPos++, tripId);
                if (route.getName() != null) {
                    this.insertRoute.bindString(bindingPos++, route.getName());
                } else {
                    this.insertRoute.bindNull(bindingPos++);
                }
                if (route.getDescription() != null) {
                    this.insertRoute.bindString(bindingPos++,
                        route.getDescription());
                } else {
                    this.insertRoute.bindNull(bindingPos++);
                }
                this.insertRoute.bindLong(bindingPos++, route.isToDelete() ? 1
                    : 0);
                // A server id of -1 means the route has no server counterpart yet, so it is stored
                // as NULL rather than -1.
                if (route.getServerId() != -1) {
                    this.insertRoute.bindLong(bindingPos++, route
                        .getServerId());
                } else {
                    this.insertRoute.bindNull(bindingPos++);
                }
                this.insertRoute.bindLong(bindingPos++, route
                    .getSyncDirtyFlags());

                long routeId = this.insertRoute.executeInsert();
                // Clearing the bindings keeps values from this route from carrying over into the
                // next insert that reuses the statement.
                this.insertRoute.clearBindings();

                // executeInsert returns -1 when the row was not written. In that case the route
                // keeps its old id, is not marked saved, and none of its points are inserted.
                if (routeId != -1) {
                    // The row id is narrowed to int to fit the route id. Later updates and deletes
                    // match on this value.
                    route.setId((int) routeId);
                    route.onSavedToLocalStorage();

                    // Both the live points and the points marked for deletion are stored. This
                    // lets the deletion survive a reload and still be synced later. Each insert
                    // takes the point-statement lock while this route-statement lock is held.
                    Vector<RoutePoint> points = route.getRoutePoints();
                    int count = points.size();
                    for (int i = 0; i < count; i++) {
                        RoutePoint point = points.get(i);
                        this.insertRoutePoint(point, routeId);
                    }

                    points = route.getToDeleteRoutePoints();
                    count = points.size();
                    for (int i = 0; i < count; i++) {
                        RoutePoint point = points.get(i);
                        this.insertRoutePoint(point, routeId);
                    }

                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                        + " - sid " + route.getServerId()
                        + " has been inserted to DB for trip " + tripId);

                    result = 3;
                } else {
                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                        + " - sid " + route.getServerId()
                        + " could NOT be inserted to DB for trip " + tripId);
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                + " - sid " + route.getServerId()
                + "was deleted and won't be inserted to db");

            result = 2;
        }

        return result;
    }

    /**
     * Updates a route in the local storage and recurses to update
     * its route points if necessary
     *
     * @param route The route to update
     * @return 1 if something was written, 2 if the route was deleted on the web, 0 otherwise
     */
    public int updateRoute(Route route) {
        int result = 0;
        // The hold count returned by readLock must be passed back to readUnlock. The finally block
        // guarantees this even when a database call throws.
        int readHolds = route.readLock();
        try {
            // A route deleted on the web is removed from the local table only. Its point rows are
            // not touched here.
            if (route.isDeletedOnWeb()) {
                // No use inserting/updating the route if it was deleted
                this.deleteRoute(route.getId());

                result = 2;

                Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                    + " - sid " + route.getServerId()
                    + "was deleted on web and from local db");
            } else {
                boolean failure = false;
                boolean successfullySaved = false;

                // Only fields whose needsSaving flag is set go into the update, so unchanged
                // columns keep their stored values.
                if (route.needsSavingToLocalStorage()) {
                    ContentValues values = new ContentValues(30);

                    if (route.needsSavingServerId()) {
                        values.put("server_id",
                            route.getServerId());
                    }

                    if (route.needsSavingName()) {
                        if (route.getName() != null) {
                            values.put("name",
                                route.getName());
                        } else {
                            values.putNull("name");
                        }
                    }

                    if (route.needsSavingDescription()) {
                        if (route.getDescription() != null) {
                            values.put("desc",
                                route.getDescription());
                        } else {
                            values.putNull("desc");
                        }
                    }

                    if (route.needsSavingToDeleteFlag()) {
                        values.put("to_delete",
                            route.isToDelete() ? 1 : 0);
                    }

                    if (route.needsSavingSyncDirtyFlags()) {
                        values.put("dirty_flags",
                            route.getSyncDirtyFlags());
                    }

                    // The row is matched by its local _id, not its server id, so a route that was
                    // never inserted matches no row.
                    int affectedCount = this.db.update("TRIP_DB_ROUTE_TABLE", values,
                        "_id = ?",
                        new String[] { Integer.toString(route.getId()) });

                    // An update that touches no rows counts as a failure, and the point pass below
                    // is skipped for this route.
                    if (affectedCount > 0) {
                        successfullySaved = true;
                        route.onSavedToLocalStorage();
                    } else {
                        failure = true;
                    }
                }

                // Points are processed even when the route itself had nothing to save, because
                // points can change on their own.
                if (!failure) {
                    boolean wroteSomething = false;

                    Vector<RoutePoint> points = route.getRoutePoints();
                    Iterator<RoutePoint> iterator = points.iterator();
                    while (iterator.hasNext()) {
                        RoutePoint routePoint = iterator.next();
                        // An id of -1 marks a point never written locally, so it is inserted under
                        // this route instead of updated.
                        if (routePoint.getId() == -1) {
                            int ret = this.insertRoutePoint(routePoint, route.getId());
                            // A result of 2 means the point was deleted on the web. It is dropped
                            // from the in-memory list through the iterator, which avoids a
                            // concurrent modification error while looping.
                            if (ret == 2) {
                                iterator.remove();
                            }
                            // wroteSomething becomes true once any point insert or update returns
                            // nonzero, including 2, and then stays true.
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        } else {
                            int ret = this.updateRoutePoint(routePoint);
                            if (ret == 2) {
                                iterator.remove();
                            }
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        }
                    }

                    // Points pending deletion get the same insert-or-update handling, so their
                    // to_delete flag reaches the table.
                    points = route.getToDeleteRoutePoints();
                    iterator = points.iterator();
                    while (iterator.hasNext()) {
                        RoutePoint routePoint = iterator.next();
                        if (routePoint.getId() == -1) {
                            int ret = this.insertRoutePoint(routePoint, route.getId());
                            if (ret == 2) {
                                iterator.remove();
                            }
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        } else {
                            int ret = this.updateRoutePoint(routePoint);
                            if (ret == 2) {
                                iterator.remove();
                            }
                            if (wroteSomething || ret != 0) {
                                wroteSomething = true;
                            }
                        }
                    }

                    if (wroteSomething) {
                        successfullySaved = true;
                    }

                    Debug.debugWrite("SQLTM:: Route w/ id " + route.getId()
                        + " - sid " + route.getServerId()
                        + " has been updated in DB");
                }

                // A result of 1 means the route row or at least one point was written. A route
                // with no changes returns 0 without being an error.
                if (successfullySaved) {
                    result = 1;
                }
            }
        } finally {
            route.readUnlock(readHolds);
        }

        return result;
    }


    /**
     * Deletes a route from the local storage, does NOT recurse to delete
     * its route points as well.
     *
     * @param routeId The id of the route to delete
     */
    public final void deleteRoute(int routeId) {
        // The route id is concatenated into the WHERE clause. Point rows with this route_id remain
        // in their table.
        this.db.delete("TRIP_DB_ROUTE_TABLE",
            "_id = " + routeId, null);
    }

    /**
     * Refreshes the local route data for a trip
     *
     * @param trip The trip object to refresh routes for
     * @param includeToDelete Whether to also load routes that were marked for deletion
     */
    private final void inflateRoute(Trip trip,
                                    boolean includeToDelete) {
        // Refresh works by mark and sweep. Every cached route is marked invalid, each route found
        // in the table is marked valid again, and removeInvalidRoutes then drops the rest.
        trip.invalidateRoutes();

        Cursor cursor;
        String query = "SELECT * FROM TRIP_DB_ROUTE_TABLE"
            + " WHERE trip_id"
            + " = " + trip.getId();

        if (!includeToDelete) {
            query += " AND to_delete"
                + " = 0";
        }

        cursor = this.db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            // Columns are read by position from SELECT *, so this sequence depends on the physical
            // column order of the route table.
            int index = 0;

            int routeId = cursor.getInt(index++);
            Route route = trip.findRouteWithId(routeId);
            boolean newRoute = false;

            // A route not yet cached is created without locking, because no other thread can reach
            // it until it is added to the trip below.
            if (route == null) {
                route = new Route();
                route.setId(routeId);
                newRoute = true;
            } else {
                // A cached route is write-locked while its fields are overwritten. The lock is
                // released in the finally block only for routes that took it.
                route.writeLock();
                route.setValid(true);
            }

            try {
                index++; // trip_id
                route.setSyncDirtyFlags(cursor.getInt(index++));
                route.setToDelete(cursor.getInt(index++) == 1);
                route.setName(cursor.getString(index++));
                route.setDescription(cursor.getString(index++));

                // A NULL server id leaves the route's current server id unchanged, but the index
                // still advances past the column.
                if (!cursor.isNull(index)) {
                    route.setServerId(cursor.getInt(index++));
                } else {
                    index++;
                }

                // Points are loaded before the route is added to the trip, so a new route becomes
                // visible with its points already filled in.
                this.inflateRoutePoint(route, includeToDelete);

                route.resetLastProcessedPointIdx();
                route.onInflatedFromLocalStorage();

                // New routes are sorted by their stored flag into the trip's live list or its
                // to-delete list.
                if (newRoute) {
                    if (!route.isToDelete()) {
                        trip.addRoute(route);
                    } else {
                        trip.addToDeleteRoute(route);
                    }
                }
            } finally {
                if (!newRoute) {
                    route.writeUnlock();
                }
            }
        }

        cursor.close();
        trip.removeInvalidRoutes();
    }


    /**
     * Inserts a route point into the local storage
     *
     * @param point The route point to insert
     * @param routeId The id of the route that this point is part of
     * @return 3 if inserted, 2 if the point was deleted on the web, 0 on failure
     */
    public int insertRoutePoint(RoutePoint point,
                                long routeId) {
        int result = 0;

        if (!point.isDeletedOnWeb()) {
            synchronized (this.insertRoutePointLock) {
                if (this.insertRoutePoint == null) {
                    this.insertRoutePoint = this.db
                        .compileStatement("INSERT INTO TRIP_DB_ROUTEPOINT_TABLE ( _id,route_id,server_id,dirty_flags,to_delete,timestamp,latitude,longitude,altitude,name,desc,mode,accuracy) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
                }

                int bindingPos = 1;
                this.insertRoutePoint.bindNull(bindingPos++); // _id
                this.insertRoutePoint.bindLong(bindingPos++, routeId);
                // A server id of -1 is stored as NULL, the same way as for routes.
                if (point.getServerId() != -1) {
                    this.insertRoutePoint.bindLong(bindingPos++, point.getServerId());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }
                this.insertRoutePoint.bindLong(bindingPos++, point.getSyncDirtyFlags());
                this.insertRoutePoint.bindLong(bindingPos++, point.isToDelete() ? 1 : 0);
                this.insertRoutePoint.bindLong(bindingPos++, point.getTimestamp());
                this.insertRoutePoint.bindDouble(bindingPos++, point.getLatitude());
                this.insertRoutePoint.bindDouble(bindingPos++, point.getLongitude());

                if (point.isAltitudeAvailable()) {
                    // Altitude is stored as the serialized integer distance and read back with
                    // deserializeDistance. When altitude is unavailable, the column is NULL.
                    this.insertRoutePoint.bindLong(bindingPos++, Serialization.serializeDistance(point
                        .getAltitude()));
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                if (point.getName() != null) {
                    this.insertRoutePoint.bindString(bindingPos++, point.getName());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                if (point.getDescription() != null) {
                    this.insertRoutePoint.bindString(bindingPos++, point.getDescription());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                // Mode and accuracy are written together, and both are NULL when the point has no
                // precision location.
                if (point.getPrecisionLocation() != null) {
                    this.insertRoutePoint.bindLong(bindingPos++,
                        point.getPrecisionLocation().getMode());
                    this.insertRoutePoint.bindDouble(bindingPos++, point
                        .getPrecisionLocation().getAccuracy());
                } else {
                    this.insertRoutePoint.bindNull(bindingPos++);
                    this.insertRoutePoint.bindNull(bindingPos++);
                }

                long pointId = this.insertRoutePoint.executeInsert();
                // Clearing the bindings keeps values from carrying over between points that share
                // this statement.
                this.insertRoutePoint.clearBindings();

                if (pointId != -1) {
                    point.setId((int) pointId);
                    point.onSavedToLocalStorage();

                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                        + " - sid " + point.getServerId()
                        + " has been inserted to DB for route " + routeId);

                    result = 3;
                } else {
                    Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                        + " - sid " + point.getServerId()
                        + " could NOT be inserted to DB for route " + routeId);
                }
            }
        } else {
            Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                + " - sid " + point.getServerId()
                + "was deleted on web and won't be inserted to db");

            result = 2;
        }

        return result;
    }


    /**
     * Updates a route point in the local storage
     *
     * @param point The route point to update
     * @return 1 if updated, 2 if the point was deleted on the web, 0 otherwise
     */
    public int updateRoutePoint(RoutePoint point) {
        int result = 0;
        int readHolds = point.readLock();
        try {
            // A point deleted on the web is removed from the local table by its local id, and 2
            // tells the caller to drop it from memory.
            if (point.isDeletedOnWeb()) {
                // No use inserting/updating the route point if it was deleted
                this.deleteRoutePoint(point.getId());

                Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                    + " - sid " + point.getServerId()
                    + "was deleted on web and from local db");

                result = 2;
            } else {
                boolean successfullySaved = false;
                // Only flagged fields are written. Precision location mode and accuracy are never
                // updated here, only set on insert.
                if (point.needsSavingToLocalStorage()) {
                    ContentValues values = new ContentValues(30);

                    if (point.needsSavingServerId()) {
                        values.put("server_id",
                            point.getServerId());
                    }

                    if (point.needsSavingSyncDirtyFlags()) {
                        values.put("dirty_flags",
                            point.getSyncDirtyFlags());
                    }

                    if (point.needsSavingToDeleteFlag()) {
                        values.put("to_delete",
                            point.isToDelete() ? 1 : 0);
                    }

                    if (point.needsSavingTimestamp()) {
                        values.put("timestamp",
                            point.getTimestamp());
                    }

                    if (point.needsSavingLatitude()) {
                        values.put("latitude",
                            point.getLatitude());
                    }

                    if (point.needsSavingLongitude()) {
                        values.put("longitude",
                            point.getLongitude());
                    }

                    if (point.needsSavingAltitude()) {
                        if (point.isAltitudeAvailable()) {
                            values.put("altitude",
                                Serialization.serializeDistance(point.getAltitude()));
                        } else {
                            values.putNull("altitude");
                        }
                    }

                    if (point.needsSavingName()) {
                        if (point.getName() != null) {
                            values.put("name",
                                point.getName());
                        } else {
                            values.putNull("name");
                        }
                    }

                    if (point.needsSavingDescription()) {
                        if (point.getDescription() != null) {
                            values.put("desc",
                                point.getDescription());
                        } else {
                            values.putNull("desc");
                        }
                    }


                    int affectedCount = this.db.update("TRIP_DB_ROUTEPOINT_TABLE",
                        values,
                        "_id = ?",
                        new String[] { Integer.toString(point.getId()) });

                    // When no row matches, the point stays unsaved and the method returns 0.
                    if (affectedCount > 0) {
                        successfullySaved = true;
                        point.onSavedToLocalStorage();

                        Debug.debugWrite("SQLTM:: Route point w/ id " + point.getId()
                            + " - sid " + point.getServerId()
                            + " has been updated in DB");
                    }
                }

                if (successfullySaved) {
                    result = 1;
                }
            }
        } finally {
            point.readUnlock(readHolds);
        }

        return result;
    }


    /**
     * Deletes a route point from the local storage.
     *
     * @param pointId The id of the route point to delete
     */
    public final void deleteRoutePoint(int pointId) {
        // The point id is concatenated into the WHERE clause.
        this.db.delete("TRIP_DB_ROUTEPOINT_TABLE",
            "_id = " + pointId, null);
    }


    /**
     * Refreshes the local route point data for a route
     *
     * @param route The route to refresh points for
     * @param includeToDelete Whether to also load points that were marked for deletion
     */
    private final void inflateRoutePoint(Route route,
                                         boolean includeToDelete) {
        // The same mark and sweep as for routes applies: points not found in the table for this
        // route are removed afterwards.
        route.invalidateRoutePoints();

        Cursor cursor;
        String query = "SELECT * FROM TRIP_DB_ROUTEPOINT_TABLE"
            + " WHERE route_id"
            + " = " + route.getId();

        if (!includeToDelete) {
            query += " AND to_delete"
                + " = 0";
        }

        cursor = this.db.rawQuery(query, null);

        while (cursor.moveToNext()) {
            int i = 0;

            // Columns are read by position from SELECT *, so this sequence depends on the physical
            // column order of the point table.
            int pointId = cursor.getInt(i++);
            RoutePoint point = route.findRoutePointWithId(pointId);
            boolean newRoutePoint = false;

            // A new point needs no lock until it is added to the route. A cached point is
            // write-locked while it is refreshed.
            if (point == null) {
                point = new RoutePoint();
                point.setId(pointId);
                newRoutePoint = true;
            } else {
                point.writeLock();
                point.setValid(true);
            }

            try {
                i++; // route_id

                if (!cursor.isNull(i)) {
                    point.setServerId(cursor.getInt(i++));
                } else {
                    i++;
                }

                point.setSyncDirtyFlags(cursor.getInt(i++));
                point.setToDelete(cursor.getInt(i++) == 1);

                point.setTimestamp(cursor.getLong(i++));
                point.setLatitude(cursor.getDouble(i++));
                point.setLongitude(cursor.getDouble(i++));

                // A NULL altitude leaves the point's current altitude unchanged.
                if (!cursor.isNull(i)) {
                    point.setAltitude((float) Serialization.deserializeDistance(cursor
                        .getInt(i++)));
                } else {
                    i++;
                }

                point.setName(cursor.getString(i++));
                point.setDescription(cursor.getString(i++));

                // A precision location is rebuilt only when mode is non-null. It takes the point's
                // just-read coordinates, uses NaN for a NULL accuracy, and gets true as its last
                // argument only when the point's dirty flags are 0.
                boolean hasPrecLoc = !cursor.isNull(i);
                if (hasPrecLoc) {
                    int mode = cursor.getInt(i++);
                    boolean hasAccuracy = !cursor.isNull(i);
                    PrecisionLocation precLoc = new PrecisionLocation(point
                        .getLatitude(), point.getLongitude(), mode,
                        hasAccuracy ? cursor.getDouble(i++)
                            : Double.NaN,
                        point.getSyncDirtyFlags() == 0);
                    point.setPrecisionLocation(precLoc);
                }

                point.onInflatedFromLocalStorage();

                // New points are sorted by their stored flag into the route's live list or its
                // to-delete list.
                if (newRoutePoint) {
                    if (!point.isToDelete()) {
                        route.addRoutePoint(point);
                    } else {
                        route.addToDeleteRoutePoint(point);
                    }
                }
            } finally {
                if (!newRoutePoint) {
                    point.writeUnlock();
                }
            }
        }

        cursor.close();
        route.removeInvalidRoutePoints();
    }
}
