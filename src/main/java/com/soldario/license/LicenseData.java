package com.soldario.license;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;

/**
 * Basic license file structure (decrypted):
 * 
 * <pre>
 *     <table>
 *         <tr><th>Order</th><th>Meaning</th></tr>
 *         <tr><td>0</td><td>Header (2 bytes, skipped)</td></tr>
 *         <tr><td>1</td><td>User name</td></tr>
 *         <tr><td>2</td><td>Creation date</td></tr>
 *         <tr><td>3</td><td>Expiration date</td></tr>
 *         <tr><td>4</td><td>License type</td></tr>
 *         <tr><td>5</td><td>Reserved</td></tr>
 *     </table>
 * </pre>
 * 
 */
public final class LicenseData {
	private static final String ASCII = "US-ASCII";

	private final long m_creationDate;
	private final long m_expirationDate;
	private final String m_userName;
	private final String m_licenceType;
	private final String m_reserved;

	private LicenseData(final byte[] blob) {
		final BytesWrapper wrapper = new BytesWrapper(blob);

		// Field order must match the table above; each read advances the shared position.
		wrapper.skip(2); // skip 2-byte header
		m_userName = wrapper.readString();
		m_creationDate = wrapper.readLong();
		m_expirationDate = wrapper.readLong();
		m_licenceType = wrapper.readString();
		m_reserved = wrapper.readString();
	}

	public String getReserved() {
		return m_reserved;
	}

	/**
	 * Check if license is valid (means it is active right now).
	 * 
	 * @return true on success
	 */
	public boolean isValid() {
		boolean result = false;
		// Every condition must hold; any failure short-circuits the rest.
		result = m_creationDate <= m_expirationDate;
		result = result && !isExpired();
		result = result && null != m_userName && null != m_licenceType;

		return result;
	}

	/**
	 * Check if license is expired.
	 * 
	 * @return true - when license expired; otherwise - false
	 */
	public boolean isExpired() {
		final long now = System.currentTimeMillis();
		// Also true before the creation time, so a license dated in the future counts as expired.
		return (m_expirationDate < now || now < m_creationDate);
	}

	/**
	 * Check if there is no license data.
	 * 
	 * @return true when license data is missing
	 */
	public boolean isEmpty() {
		// A zero date or missing string counts as empty; this does not check expiry.
		return m_creationDate == 0 || m_expirationDate == 0 || m_userName == null || m_licenceType == null;
	}

	public String getUserName() {
		return m_userName;
	}

	public Date getExpirationDate() {
		return new Date(m_expirationDate);
	}

	public Date getCreationDate() {
		return new Date(m_creationDate);
	}

	public String getLicenceType() {
		return m_licenceType;
	}

	public static LicenseData fromPackage(final Class<?> contextClass, final String newFName, final String legacyFName, final byte[] key, final byte[] modulus) {
		// The raw-byte resource is tried first; the decimal legacy resource is read only when the
		// first yields null.
		byte[] accumulator = LicenseData.readNewLicense(contextClass, newFName);
		if (null == accumulator) {
			accumulator = LicenseData.readOldLicense(contextClass, legacyFName);
		}

		LicenseData result = null;
		if (null != accumulator) {
			// Signum 1 makes each byte array read as an unsigned big-endian magnitude, so a set
			// top bit never yields a negative number.
			final BigInteger bigAccumulator = new BigInteger(1, accumulator);
			final BigInteger bigKey = new BigInteger(1, key);
			final BigInteger bigModulus = new BigInteger(1, modulus);

			// decrypt license file
			final BigInteger bigDecrypted = bigAccumulator.modPow(bigKey, bigModulus);
			// toByteArray gives the minimal two's-complement form, so its length follows the
			// value, not the file size.
			accumulator = bigDecrypted.toByteArray();

			result = new LicenseData(accumulator);
		}

		// Null when neither resource gives any bytes.
		return result;
	}

	/**
	 * Reads legacy licence file containing license key as decimal string.
	 * 
	 * @param contextClass
	 *            of the package
	 * @param filepath
	 *            path to license file
	 * @return bytes of the licence key (file)
	 */
	private static byte[] readOldLicense(final Class<?> contextClass, final String filepath) {
		String string = null;
		try {
			final InputStream stream = contextClass.getResourceAsStream(filepath);
			if (null != stream) {
				final byte[] accumulator = new byte[512];
				// A single read takes at most 512 characters.
				final int count = stream.read(accumulator);
				if (count > 0) {
					// create string with CRLF if any
					string = new String(accumulator, 0, count, LicenseData.ASCII);
				}

				stream.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		byte[] result = null;
		// Empty or missing text gives null rather than parsing.
		if (!TextUtils.isEmpty(string)) {
			// Parsed as base 10; any non-digit text throws NumberFormatException.
			result = (new BigInteger(string, 10)).toByteArray();
		}

		return result;
	}

	/**
	 * Reads licence file containing the encrypted license block as raw bytes
	 * (up to 256 bytes).
	 * 
	 * @param contextClass
	 *            used to load the resource
	 * @param filepath
	 *            path to resource
	 * @return desired byte array or null
	 */
	private static byte[] readNewLicense(final Class<?> contextClass, final String filepath) {
		byte[] accumulator = null;
		try {
			final InputStream stream = contextClass.getResourceAsStream(filepath);
			if (null != stream) {
				final byte[] buffer = new byte[256];
				// A single read takes at most 256 bytes; only the count actually read is copied.
				final int size = stream.read(buffer);

				if (size > 0) {
					accumulator = new byte[size];
					System.arraycopy(buffer, 0, accumulator, 0, size);
				}

				stream.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		return accumulator;
	}

	/**
	 * Helper class to parse binary data.
	 */
	static class BytesWrapper {
		private final byte[] m_data;
		private int m_position;

		public BytesWrapper(final byte[] data) {
			m_data = data;
		}

		public String readString() {
			String result = null;

			// The length is a 4-byte big-endian prefix; the text follows in US-ASCII.
			int len = readInt();
			try {
				result = new String(m_data, m_position, len, ASCII);
				m_position += len;
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return result;
		}

		public int readInt() {
			int res = 0;
			// Masking with 0xFF drops the sign extension of Java bytes before shifting, so 0x80
			// adds 128, not -128.
			res |= (m_data[m_position++] & 0xFF) << 24;
			res |= (m_data[m_position++] & 0xFF) << 16;
			res |= (m_data[m_position++] & 0xFF) << 8;
			res |= (m_data[m_position++] & 0xFF);
			return res;
		}

		public long readLong() {
			long res = 0;
			// The cast to long must come before the shift; an int shift by 56 would reduce the
			// count modulo 32.
			res |= ((long) (m_data[m_position++] & 0xFF)) << 56;
			res |= ((long) (m_data[m_position++] & 0xFF)) << 48;
			res |= ((long) (m_data[m_position++] & 0xFF)) << 40;
			res |= ((long) (m_data[m_position++] & 0xFF)) << 32;
			res |= ((long) (m_data[m_position++] & 0xFF)) << 24;
			res |= ((long) (m_data[m_position++] & 0xFF)) << 16;
			res |= ((long) (m_data[m_position++] & 0xFF)) << 8;
			res |= ((long) (m_data[m_position++] & 0xFF));
			return res;
		}

		public void skip(final int bytes) {
			// Moves the position without bounds checks; the next read fails if it passes the end.
			m_position += bytes;
		}
	}

}
