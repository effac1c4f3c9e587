/*
 * Fetches the latest live-tracking reports for a whole team or for a list of user ids, and parses
 * the JSON response as a stream. Each array entry is one report. When a team was given, the
 * report's userId is matched against the team's members, and the matching User gets the report's
 * position, timestamp, message, SOS flag and device properties written onto it. A userId that is
 * not in the team sets a flag that hasNewMembers exposes; nothing here resets it.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;
import android.util.JsonToken;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.User;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class GetLiveTrackingInfo extends RestAPIMethod {

	private Team team;
	private int userIds[];
	private boolean hasNewMembers = false;


	public GetLiveTrackingInfo(
			RestAPISuccessFailureListener listener, Team team) {
		super(listener);
		this.team = team;
	}

	public GetLiveTrackingInfo(
			RestAPISuccessFailureListener listener, int[] userIds) {
		super(listener);
		this.userIds = userIds;
	}

	protected boolean isAuthTokenRequired() {
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	protected String getMethodName() {
		return "LiveTracking.Get";
	}

	public boolean hasNewMembers() {
		return hasNewMembers;
	}


	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		// A team takes precedence; the user id list is sent only when no team was given, and with
		// neither the table stays empty.
		if (team != null) {
			params.put("teamId", Integer.toString(team.getServerId()));
		} else if ((userIds != null) && (userIds.length > 0)){
			// Ids are joined with commas inside angle brackets, so {5, 9} becomes "<5,9>" and a
			// single 7 becomes "<7>".
			StringBuilder userIdParam = new StringBuilder();
			userIdParam.append("<");
			boolean appendComma = false;
			for (int userId : userIds) {
				if (appendComma) {
					userIdParam.append(",");
				} else {
					appendComma = true;
				}
				userIdParam.append(userId);
			}
			userIdParam.append(">");
			params.put("userId", userIdParam.toString());
		}
		return params;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	/**
	 * Left empty because this class reads the body through processData(InputStream) and says so in
	 * acceptsInputStream.
	 */
	@Override
	protected void processData(byte[] data) throws Exception {
		// No-op

	}

	@Override
	protected int getAcceptFormat() {
		return 3;
	}

	@Override
	protected boolean acceptsInputStream() {
		return true;
	}

	@Override
	protected void processData(InputStream is) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		// An EOFException, such as on an empty body, ends parsing quietly, and users already
		// updated keep their new values.
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				// Every report starts from these defaults, so a field missing from one entry is
				// written to the user as its default rather than keeping an older value.
				GeodeticCoordinate position = new GeodeticCoordinate();
				User currentUser = null;
				String lastUpdateString = "";
				String lastKnownMsg = "";
				boolean isSOS = false;
				boolean isLowBattery = false;
				float accuracy = 0;
				String GpsFixType = null;
				int updateIntervalSeconds = 0;
				
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("userId")) {
						int userId = reader.nextInt();
						if (team != null) {
							boolean isInList = false;
							// There is no break, so if several members share the server id, the
							// last one is chosen.
							for (User user : team.getMembers()) {
								if (user.getServerId() == userId) {
									currentUser = user;
									isInList = true;
								}
							}
							if (!isInList) {
								//We found a new member we don't know about
								hasNewMembers = true;
							}
						}
					} else if (name.equals("lat")) {
						double temp = reader.nextDouble();
						position.setLatitude(temp);
					} else if (name.equals("lon")) {
						double temp = reader.nextDouble();
						position.setLongitude(temp);
					} else if (name.equals("ele")) {
						float temp = (float) reader.nextDouble();;
						position.setAltitude(temp);
					} else if (name.equals("deviceTimeUtc")) {
						lastUpdateString = reader.nextString();
					} else if (name.equals("message")) {
						// A JSON null message is skipped, which leaves lastKnownMsg as the empty
						// string.
						JsonToken msg = reader.peek();
						if (msg.equals(JsonToken.NULL)) {
							reader.skipValue();
						} else {
							lastKnownMsg = reader.nextString();
						}
					} else if (name.equals("messageType")) {
						 String messageType = reader.nextString();
						 if (messageType.equalsIgnoreCase("sos")) {
							 isSOS = true;
						 }
					} else if (name.equals("properties")) {
						 String properties = reader.nextString();
						 if ((properties != null) && (properties.length() > 0)) {
							 // Properties arrive as name=value pairs joined by semicolons. For
							 // example, "battery=15;accuracy=4.5;GpsFix=3D" sets isLowBattery to
							 // true (15 is below 20), accuracy to 4.5 and GpsFixType to "3D".
							 String[] propertyList = properties.split(";");
							 for (String property : propertyList) {
								 try {
									 // A pair without "=" makes nameValue[1] throw, and a
									 // non-numeric value makes parsing throw; the catch drops only
									 // that pair, and the rest still apply.
									 String[] nameValue = property.split("=");
									 if (nameValue[0].equals("battery")) {
										 Double batteryLvl = Double.parseDouble(nameValue[1]);
										 if (batteryLvl < 20) {
											 isLowBattery = true;
										 }
									 } else if (nameValue[0].equals("accuracy")) {
										 accuracy = Float.parseFloat(nameValue[1]);
									 } else if (nameValue[0].equals("GpsFix")) {
										 GpsFixType = nameValue[1];
									 } else if (nameValue[0].equals("updateIntervalSeconds")) {
										 updateIntervalSeconds = Integer.parseInt(nameValue[1]);
									 }
								 } catch (Exception e) {
									 // We handle any unexpected value by simply ignoring it
								 }
							 }
						 }
					} else {
						reader.skipValue();
					}
				}
				
				reader.endObject();
				// A report whose userId matched no member, or any report when no team was given,
				// changes nothing.
				if (currentUser != null) {
					currentUser.setLastKnownLocation(position.getLatitude(), position.getLongitude());
					currentUser.setLastUpdateUTCTimestamp(lastUpdateString);
					currentUser.setLastKnownMessage(lastKnownMsg);
					currentUser.setSOS(isSOS);
					currentUser.setLowBattery(isLowBattery);
					currentUser.setLastKnownlocationAccuracy(accuracy);
					currentUser.setLastKnownGpsFixType(GpsFixType);
					currentUser.setLastKnownSendIntervalSeconds(updateIntervalSeconds);
				}
			}
			reader.endArray();
		} catch (EOFException e) {
			// Nothing to read but that's okay.
		} finally {
			reader.close();
		}
	}

}
