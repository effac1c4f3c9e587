/*
 * Checks that a secure setting is written to the app's settings store in encrypted form and
 * decrypted again when read back. The test sets the plain value through the setting and reads the
 * raw stored string by the setting's name. It then drops the cached value, so the following get
 * has to decrypt what was stored.
 */
package com.welvavex.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureConfigurationSettingTest {

    @Test
    public void storesSecureSettingEncryptedAndReadsItBack() throws Exception {
        ConfigurationManager.twitterPassword.set("pa55 w0rd!");

        // What the app's settings store (GpsApp's GPSAPP_CONFIG) holds under the setting's name is its encrypted value.
        // (Read through the manager: the store's one shared cursor may be closed under a reader by the app's own threads.)
        String stored = ConfigurationManager.getPersistedValue("twitterPassword");
        assertTrue(stored != null && stored.length() > 0);
        // Absence of the plain fragment only shows that the stored text differs from the input; it
        // does not check the cipher.
        assertFalse(stored.contains("pa55"));

        // Forget the value in memory, so it is read from the stored one and decrypted.
        ConfigurationManager.twitterPassword.setValue(null);
        // This passes only if the stored ciphertext decrypts to exactly the original, spaces and
        // punctuation included.
        assertEquals("pa55 w0rd!", ConfigurationManager.twitterPassword.get());
    }
}
