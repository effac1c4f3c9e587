package com.welvavex.mobile.network;

import java.io.IOException;

/**
 * classes implementing this interface know how to serialize to
 * a byte array.
 * 
 */
public interface Serializable {
	/**
	 * return serialized byte array.
	 */
	public byte[] serialize(boolean applyDLE) throws IOException;
}
