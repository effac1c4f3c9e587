package com.welvavex.mobile.security;

import com.welvavex.mobile.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a byte array, with the hex and Base64 text forms used by the app.
 */
public class MD5 {

	private static final String HEX_DIGITS = "0123456789abcdef";

	private final byte[] data;

	public MD5(byte[] data) {
		this.data = data;
	}

	/**
	 * @return the 16-byte digest of the data given to the constructor
	 */
	public byte[] doFinal() {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lowercase hex, two characters per byte: {0x0A, 0xFF} gives "0aff".
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			hex.append(HEX_DIGITS.charAt((bytes[i] >> 4) & 0xF));
			hex.append(HEX_DIGITS.charAt(bytes[i] & 0xF));
		}
		return hex.toString();
	}

	/**
	 * The Base64 text of the bytes, as Base64.encode gives it.
	 */
	public static String toBase64(byte[] bytes) {
		return new String(Base64.encode(bytes));
	}
}
