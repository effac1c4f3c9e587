package com.welvavex.mobile;

import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.config.ConfigurationManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;

/**
 * Test set-up of the core's platform under Robolectric: settings go to the app's SQLite record
 * store (as AndroidPlatformProvider keeps them), there is no config.properties asset and the
 * device tells no carrier, name or maker; any other platform call fails the test.
 */
public final class TestPlatform {

    private TestPlatform() {
    }

    public static void initConfiguration() throws Exception {
        // Robolectric gives every test a new database, so the store's cached handle is renewed.
        SQLiteRecordStore.closeDB();
        SQLiteRecordStore.openDB(RuntimeEnvironment.getApplication());
        Application.setPlatformProvider((PlatformProvider) Proxy.newProxyInstance(PlatformProvider.class.getClassLoader(),
                new Class[] { PlatformProvider.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("openRecordStore")) {
                            return SQLiteRecordStore.openRecordStore((String) args[0], (Boolean) args[1]);
                        }
                        if (m.getName().equals("getResource") || m.getName().equals("getProperty") || m.getName().equals("getCarrier")
                                || m.getName().equals("getDeviceName") || m.getName().equals("getManufacturerName")) {
                            return null;
                        }
                        throw new UnsupportedOperationException(m.getName());
                    }
                }));
        ConfigurationManager.init("TEST_CONFIG");
    }
}
