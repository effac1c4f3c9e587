package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A map tile image with its map type and quad key, as stored in the tile cache and in map
 * bundles: one protocol object of type Serialization.TYPE_MAP_TILE with the fields map type
 * (char), quad key (UTF), key data (UTF, optional) and image (int length + bytes, optional).
 */
public class MapTile {

	/** PNG or JPEG bytes of the tile. */
	public byte[] imgData;
	/** Secret of the bundle the tile belongs to; null in the local tile cache. */
	public String keyData;
	private char mapType;
	private String quadKey;

	public MapTile(char mapType, String quadKey) {
		this.mapType = mapType;
		this.quadKey = quadKey;
	}

	/**
	 * toLocal is true for local storage; a tile has no sync state, so the bytes are the same
	 * either way.
	 */
	public byte[] serialize(boolean toLocal) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject(Serialization.TYPE_MAP_TILE);
		oos.addField();
		dos.writeChar(mapType);
		oos.addField();
		dos.writeUTF(quadKey);
		oos.addField(keyData != null);
		if (keyData != null) {
			dos.writeUTF(keyData);
		}
		oos.addField(imgData != null);
		if (imgData != null) {
			dos.writeInt(imgData.length);
			dos.write(imgData);
		}
		dos.flush();
		oos.endObject();
		return oos.toByteArray();
	}

	public static MapTile deserialize(byte[] data) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(new PositionalInputStream(data));
		Serialization.verifyType(ois, Serialization.TYPE_MAP_TILE);
		ois.startReadingObject();
		char mapType = ois.nextFieldPresent() ? ois.readChar() : 0;
		String quadKey = ois.nextFieldPresent() ? ois.readUTF() : null;
		MapTile tile = new MapTile(mapType, quadKey);
		if (ois.nextFieldPresent()) {
			tile.keyData = ois.readUTF();
		}
		if (ois.nextFieldPresent()) {
			tile.imgData = new byte[ois.readInt()];
			ois.readFully(tile.imgData);
		}
		ois.doneReadingObject();
		return tile;
	}
}
