package com.welvavex.mobile.config;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.security.Encryptor;
import com.welvavex.mobile.util.Base64;
import com.welvavex.mobile.util.Base64DecoderException;

import java.security.GeneralSecurityException;

/**
 * This class adds encryption to the configuration settings
 */
public class SecureConfigurationSetting extends ConfigurationSetting {
    /**
     * Construct a new secure configuration setting.
     *
     * @param itemName
     *            This is the name of the setting.
     * @param defaultValue
     *            This is the default value of the setting.
     */
    public SecureConfigurationSetting(String itemName, String defaultValue) {
        // The default is stored encrypted, so getStringValue always holds Base64 ciphertext and
        // only get() returns plain text.
        super(itemName, encrypt(defaultValue));
    }

    /**
     * Construct a new secure configuration setting.
     *
     * @param itemName
     *            This is the name of the setting.
     * @param defaultValue
     *            This is the default value of the setting.
     * @param overwrite
     *            This is the persist flag of the setting.
     */
    public SecureConfigurationSetting(String itemName, String defaultValue, boolean overwrite) {
        super(itemName, encrypt(defaultValue), overwrite);
    }

    /**
     * Fetch the value of this setting.
     *
     * @return The decrypted string.
     */
    public String get() {
        // Returns null when the stored text cannot be decoded or decrypted, so callers must handle
        // null as well as the plain value.
        return decrypt(getStringValue());
    }

    /**
     * Decrypts a string
     * @param source string to decrypt
     * @return decrypted string, the empty source unchanged, or null on failure
     */
    private String decrypt(final String source) {
        String decrypted = source;
        // An empty stored value is returned as is, skipping decryption; a null stored value throws
        // here.
        if (decrypted.length() != 0) {
            Encryptor encryptor = new Encryptor();
            try {
                decrypted = encryptor.decryptString(Base64.decode(decrypted));
            } catch (GeneralSecurityException e) {
                Debug.debugWrite("SecureConfigurationSetting  encrypt() E= " + e.getMessage());
                decrypted = null;
            } catch (Base64DecoderException e) {
                Debug.debugWrite("Base64DecoderException  encrypt() E= " + e.getMessage());
                decrypted = null;
            }
        }

        return decrypted;
    }

    /**
     * Write encrypted store the secure setting.
     *
     * @param value
     *            The new value for the secure setting.
     */
    public void set(String value) {
        // A failed encryption stores null, which makes later decrypt calls throw on length().
        setStringValue(encrypt(value));
    }

    /**
     * Encrypt the data to a string and convert the string to base64.
     *
     * @param input
     *            The string to be encrypted
     * @return The encrypted string.
     */
    private static String encrypt(String input) {
        String converted;
        Encryptor encryptor = new Encryptor();
        try {
            // Base64 keeps the encrypted bytes as printable text so they can be stored as an
            // ordinary string setting.
            converted = new String(Base64.encode(encryptor.encryptString(input)));
        } catch (GeneralSecurityException e) {
            Debug.debugWrite("SecureConfigurationSetting  encrypt() E= " + e.getMessage());
            converted = null;
        }
        return converted;
    }
}
