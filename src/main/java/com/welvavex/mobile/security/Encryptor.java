package com.welvavex.mobile.security;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own protocol cipher: AES-128 in CBC mode with PKCS#5 padding under a fixed application
 * key. Used for settings kept at rest, encrypted REST queries and the metadata of map bundles; the
 * server side uses the same class, so what one side encrypts the other decrypts.
 * <p>
 * Encrypted data is the random 16-byte IV followed by the cipher text.
 */
public class Encryptor {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The application key: the first 16 bytes of the SHA-256 digest of the key phrase.
	 */
	private static final byte[] KEY = deriveKey("welvavex-mobile-protocol-key-1");

	private static final SecureRandom random = new SecureRandom();

	private static byte[] deriveKey(String phrase) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(UTF8)), 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public Encryptor() {
	}

	/**
	 * Encrypts the UTF-8 bytes of the string.
	 * @return the IV followed by the cipher text
	 */
	public byte[] encryptString(String input) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(input.getBytes(UTF8));
		byte[] output = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, output, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
		return output;
	}

	/**
	 * Decrypts data made by encryptString and returns the string.
	 */
	public String decryptString(byte[] input) throws GeneralSecurityException {
		return new String(decrypt(input), UTF8);
	}

	/**
	 * Decrypts data made by this cipher (the IV followed by the cipher text).
	 * @throws GeneralSecurityException if the data is too short, wrongly padded or not made with this key
	 */
	public byte[] decrypt(byte[] input) throws GeneralSecurityException {
		if (input == null || input.length < 2 * IV_LENGTH || (input.length % IV_LENGTH) != 0) {
			throw new GeneralSecurityException("Not data of this cipher");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(input, 0, IV_LENGTH));
		return cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
	}
}
