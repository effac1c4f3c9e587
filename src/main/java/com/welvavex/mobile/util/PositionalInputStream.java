/*
 * Exposes the byte-array stream's read offset so callers can count bytes consumed.
 */
package com.welvavex.mobile.util;

import java.io.ByteArrayInputStream;

public class PositionalInputStream extends ByteArrayInputStream {

	public PositionalInputStream(byte[] buf) {
		super(buf);
	}

	public int getCurrentPosition() {
		return pos;
	}
}
