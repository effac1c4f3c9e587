package com.welvavex.mobile.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureConfigurationSettingTest {

    @Test
    public void storesSecureSettingEncryptedAndReadsItBack() throws Exception {
        ConfigurationManager.twitterPassword.set("pa55 w0rd!");

        // What the app's record store (GpsApp's GPSAPP_CONFIG) holds is the setting's name and its encrypted value.
        String stored = null;
        RecordStore rs = Application.getPlatformProvider().openRecordStore("GPSAPP_CONFIG", false);
        RecordEnumeration re = rs.enumerateRecords(false);
        while (re.hasNextElement()) {
            String line = new String(rs.getRecord(re.nextRecordId()));
            if (line.startsWith("twitterPassword=")) {
                stored = line.substring("twitterPassword=".length());
            }
        }
        re.destroy();
        assertTrue(stored != null && stored.length() > 0);
        assertFalse(stored.contains("pa55"));

        // Forget the value in memory, so it is read from the stored one and decrypted.
        ConfigurationManager.twitterPassword.setValue(null);
        assertEquals("pa55 w0rd!", ConfigurationManager.twitterPassword.get());
    }
}
