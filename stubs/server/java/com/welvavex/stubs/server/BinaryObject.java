/*
 * Replacement of the app's web service (a stand-in that runs on loopback): writes one object of
 * the app's binary format with the app's own ObjectOutputStream.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One object of the binary format: type byte, size, flags, then the fields in flag order. Each
 * field call sets the next flag; absent() leaves it clear. The app's ObjectOutputStream keeps one
 * set of flags per stream, so every object gets its own instance.
 */
public class BinaryObject {

	private final ObjectOutputStream oos = new ObjectOutputStream();
	private final DataOutputStream dos = new DataOutputStream(oos);

	public BinaryObject(byte type) throws IOException {
		oos.startObject(type);
	}

	public BinaryObject utf(String value) throws IOException {
		oos.addField();
		dos.writeUTF(value);
		return this;
	}

	public BinaryObject integer(int value) throws IOException {
		oos.addField();
		dos.writeInt(value);
		return this;
	}

	public BinaryObject absent() {
		oos.skipField();
		return this;
	}

	/**
	 * One field made of UTF strings, one after the other, read by the client up to the end of the
	 * reply.
	 */
	public BinaryObject utfList(Iterable<String> values) throws IOException {
		oos.addField();
		for (String value : values) {
			dos.writeUTF(value);
		}
		return this;
	}

	public byte[] toByteArray() throws IOException {
		dos.flush();
		oos.endObject();
		return oos.toByteArray();
	}
}
