/*
 * Serializes a list of map packs into a JSON array and posts it to the "MapPack" path as an
 * authenticated, unencrypted request. getPostData builds the whole body in memory from the list
 * given to the constructor. It writes one object per pack with its name, zoom, optional client
 * GUID, UTC update time, bounding box and map types. The response is accepted as a stream, but
 * both processData variants ignore it, so the outcome reaches callers only through the listener.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonWriter;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.network.restapi.WebApiMethod;
import com.welvavex.outdoors.gpsapp.dao.MapPack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SendMapPackMetadata extends WebApiMethod
{
    /**
     * Public so other code can format or parse the same UTC timestamps; the quoted T and Z are
     * literal characters, not pattern letters.
     */
    public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Only the reference is stored and the list is read when getPostData runs, so changes made to
     * it before then end up in the body.
     */
    private ArrayList<MapPack> mapPacks;

    public SendMapPackMetadata(ArrayList<MapPack> mapPacks, RestAPISuccessFailureListener listener)
    {
        super(listener);
        this.mapPacks = mapPacks;
    }

    @Override
    protected String getMethodRelativePath()
    {
        return "MapPack";
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired()
    {
        return false;
    }

    @Override
    protected byte[] getPostData()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The OutputStreamWriter buffers its output, so text reaches out only when the writer
        // chain is flushed by the close at the end.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
        // The pattern appends a literal 'Z', so the formatter is set to UTC to match that label.
        SimpleDateFormat sdf = new SimpleDateFormat(lastUpdateFormatString);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try
        {
            writer.beginArray();
            // An empty list yields the body "[]".
            for (MapPack mapPack : mapPacks)
            {
                writer.beginObject();
                writer.name("Name");
                writer.value(mapPack.getName());
                writer.name("Zoom");
                writer.value(mapPack.getMaxZoom());
                // When a pack has no client GUID, the Uuid key is left out entirely rather than
                // written as null.
                if (mapPack.getClientGuid() != null)
                {
                    writer.name("Uuid");
                    writer.value(mapPack.getClientGuid());
                }
                writer.name("UpdatedAt");
                // getLastUpdated() is taken as epoch milliseconds, e.g. 0 formats as
                // 1970-01-01T00:00:00Z.
                writer.value(sdf.format(new Date(mapPack.getLastUpdated())));
                // The bounding box goes out as two corners: north and west form the top-left
                // corner, and south and east form the bottom-right corner.
                writer.name("TopLeftLat");
                writer.value(mapPack.getGeoRegion().getNorthBoundary());
                writer.name("TopLeftLon");
                writer.value(mapPack.getGeoRegion().getWestBoundary());
                writer.name("BottomRightLat");
                writer.value(mapPack.getGeoRegion().getSouthBoundary());
                writer.name("BottomRightLon");
                writer.value(mapPack.getGeoRegion().getEastBoundary());
                writer.name("Types");
                writer.beginArray();
                for (String type : mapPack.getMapTypes())
                    writer.value(type);
                writer.endArray();

                writer.endObject();
            }
            writer.endArray();
            // Closing flushes the writer chain into out; without it, toByteArray could return an
            // incomplete or empty body.
            writer.close();
        } catch (IOException e)
        {
            // On a write error, whatever JSON was already written is still logged and returned.
            e.printStackTrace();
        }

        Debug.debugWrite(out.toString());

        return out.toByteArray();
    }

    @Override
    protected void processData(byte[] data) throws Exception {
    }

    @Override
    protected boolean acceptsInputStream() {
        // Declares that a streamed response is accepted; both response handlers are empty, so
        // nothing is read either way.
        return true;
    }

    @Override
    protected void processData(InputStream is) throws Exception {
    }

    @Override
    protected int getPostFormat() {
        return 3;
    }

    @Override
    protected int getAcceptFormat() {
        return 3;
    }
}
