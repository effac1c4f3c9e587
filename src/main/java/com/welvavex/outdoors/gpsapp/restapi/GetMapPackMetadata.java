/*
 * Fetches map pack metadata from the "MapPack" web API path with an auth token and reads the JSON
 * reply as a stream. Each object in the top-level array becomes a MapPack holding its id, name,
 * maximum zoom, update time, corner bounds and map types. Each MapPack is added to a list that
 * getMapPacks returns.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.network.restapi.WebApiMethod;
import com.welvavex.outdoors.gpsapp.dao.MapPack;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GetMapPackMetadata extends WebApiMethod {
	/**
	 * Not cleared when processing starts, so each processed response appends to the packs already
	 * held.
	 */
	private ArrayList<MapPack> mapPacks = new ArrayList<MapPack>();
	/**
	 * Parsed with SimpleDateFormat with the zone set to UTC explicitly, since the literal 'Z' sets
	 * no zone.
	 */
	public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss'Z'";


	/**
	 * Builds the request without a listener.
	 */
	public GetMapPackMetadata() {
	}

	public GetMapPackMetadata(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	protected String getMethodRelativePath() {
		return "MapPack";
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected byte[] getPostData() {
		return null;
	}

	protected int getAcceptFormat() {
		return 3;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		// Responses are handled as a stream in processData(InputStream)

	}

	@Override
	protected boolean acceptsInputStream() {
		return true;
	}

	protected void processData(InputStream is) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		try {
			// An empty body makes beginArray throw; nothing here catches it, so the exception
			// propagates after the reader is closed.
			reader.beginArray();
			while (reader.hasNext()) {
				MapPack mapPack = new MapPack();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("Uuid")) {
						mapPack.setClientGuid(reader.nextString());
					} else if (name.equals("Name")) {
						mapPack.setName(reader.nextString());
					} else if (name.equals("Zoom")) {
						mapPack.setMaxZoom(reader.nextInt());
					} else if (name.equals("UpdatedAt")) {
						// The text is parsed as UTC into epoch milliseconds; a value that does not
						// match the pattern throws ParseException out of processData.
						SimpleDateFormat sdf = new SimpleDateFormat(lastUpdateFormatString);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date updatedDate = sdf.parse(reader.nextString());
						mapPack.setLastUpdated(updatedDate.getTime());
					} else if (name.equals("TopLeftLat")) {
						// The top-left corner gives the upper latitude and the left longitude; the
						// bottom-right corner gives the lower latitude and the right longitude.
						mapPack.setUpperLat(reader.nextDouble());
					} else if (name.equals("TopLeftLon")) {
						mapPack.setLeftLon(reader.nextDouble());
					} else if (name.equals("BottomRightLat")) {
						mapPack.setLowerLat(reader.nextDouble());
					} else if (name.equals("BottomRightLon")) {
						mapPack.setRightLon(reader.nextDouble());
					} else if (name.equals("Types")) {
						reader.beginArray();
						while (reader.hasNext()) {
							// Each string in the Types array is added in order.
							mapPack.addMapType(reader.nextString());
						}
						reader.endArray();
					} else {
						// Unrecognized names are skipped, so extra fields do not break parsing.
						reader.skipValue();
					}
				}
				reader.endObject();
				// A pack is added only after its whole object is read, so a failure partway
				// through leaves out that pack but keeps the earlier ones.
				mapPacks.add(mapPack);
			}
			reader.endArray();
		} finally {
			reader.close();
		}

	}

	public ArrayList<MapPack> getMapPacks() {
		return mapPacks;
	}
}
