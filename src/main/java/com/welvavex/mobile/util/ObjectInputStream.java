package com.welvavex.mobile.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Object input stream. Provides all the same methods as a DataInputStream with
 * the addition of a startReadingObject and doneReadingObject to handle optional
 * flags
 * 
 */
public class ObjectInputStream extends DataInputStream {
	private Flags flags;
	private int dataLength;
	private int startPosition;
	private PositionalInputStream pis;

	public ObjectInputStream(PositionalInputStream is) {
		super(is);
		pis = is;
	}

	/**
	 * Peeks at the next byte to be returned. It does this by calling mark, then
	 * read, then reset.
	 * 
	 * @return
	 * @throws IOException
	 */
	public int peek() throws IOException {
		mark(1);
		int val = read();
		reset();
		return val;
	}

	/**
	 * Called at the start of reading an object. This module reads the data size
	 * from the stream, then reads the data flags.
	 * 
	 * @throws IOException
	 */
	public void startReadingObject() throws IOException {
		// The length is read before the position is taken, so dataLength counts from the flags int
		// onward, matching how ObjectOutputStream measures it.
		dataLength = readInt();
		startPosition = pis.getCurrentPosition();
		// Replaces any previous Flags, which also resets the field cursor to 0 for the new object.
		flags = new Flags(readInt());
	}

	/**
	 * This needs to be called when an object finishes reading normally. The
	 * Object Input Stream uses the data size to verify that the expected number
	 * of bytes have been read. When it determines that the expected number of
	 * bytes have not been read, it skips the remaining bytes before starting on
	 * the next object. This allows adding new data to be added to the end of an
	 * object without the data being read hosing whats ahead. If you don't call
	 * this, you'll get bad errors reading after the object returns.
	 * 
	 * @throws IOException
	 */
	public void doneReadingObject() throws IOException {
		// Bytes consumed since the flags began; for example dataLength 20 with 12 read skips 8.
		// Reading more than dataLength is not corrected.
		int length = pis.getCurrentPosition() - startPosition;
		if (length < dataLength) {
			skipBytes(dataLength - length);
		}
	}

	/**
	 * Returns <code>true</code> if the next field exists in this struct,
	 * <code>false</code> if not. This information is obtained from the
	 * optional field flags.
	 */
	public boolean nextFieldPresent() {
		// Must be called once per optional field, in declaration order, after startReadingObject;
		// calling it before any object has started throws a NullPointerException.
		return flags.getNextFlag();
	}

	/**
	 * Call this when you want to just skip an object rather than read it.
	 * 
	 * @throws IOException
	 */
	public void skipObject() throws IOException {
		// The type byte is not counted in the length that follows it.
		read();//type is first byte
		skipBytes(readInt());
	}

}
