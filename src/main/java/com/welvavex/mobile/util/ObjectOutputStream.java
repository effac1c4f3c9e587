package com.welvavex.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ObjectOutputStream extends ByteArrayOutputStream {
	/**
	 * Flags of the object being written; startObject replaces it so each object starts with a
	 * fresh flag cursor.
	 */
	private Flags flags = new Flags();
	private int objectSizeIndex;
	private int previousBufferSize;
	private int flagsIndex;
	private int objectSize;

	public ObjectOutputStream() {
	}

	public void startObject(byte type) throws IOException {
		this.write(type);
		// Remembers where the 4-byte size placeholder starts so endObject can patch it in place.
		objectSizeIndex = count;
		this.write(new byte[4]);
		previousBufferSize = count;
		flagsIndex = count;
		flags = new Flags();
		// Hold space for the flags, 4 bytes
		this.write(new byte[4]);
	}

	public void endObject() {
		// The size covers the flags int and the body, but not the type byte or the size field
		// itself.
		objectSize = count - previousBufferSize;
		// Set object size (counted from the flags on)
		byte[] objSize = intToBytes(objectSize);
		for (int i = 0; i < objSize.length; i++) {
			// Writes straight into the backing buffer, since these bytes were already written and
			// count must not move.
			buf[objectSizeIndex + i] = objSize[i];
		}
		// Set flags
		byte[] flagsInt = intToBytes(flags.getIntegerValue());
		for (int i = 0; i < flagsInt.length; i++) {
			buf[flagsIndex + i] = flagsInt[i];
		}
	}

	public void addField() {
		addField(true);
	}

	public void skipField() {
		addField(false);
	}

	public void addField(boolean flag) {
		flags.setNextFlag(flag);
	}

	private static byte[] intToBytes(int val) {
		// Big-endian: most significant byte first
		byte[] bytes = new byte[4];
		bytes[0] = (byte)((val & 0xff000000) >>> 24);
		bytes[1] = (byte)((val & 0x00ff0000) >>> 16);
		bytes[2] = (byte)((val & 0x0000ff00) >>> 8);
		bytes[3] = (byte)((val & 0x000000ff));
		return bytes;
	}

}
