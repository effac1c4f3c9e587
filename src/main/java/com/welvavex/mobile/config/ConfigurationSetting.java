/*
 * Plain string setting that reads and writes the inherited stored value unchanged.
 */
package com.welvavex.mobile.config;

public class ConfigurationSetting extends ConfigurationItem {

    public ConfigurationSetting(String itemName, String defaultValue) {
        super(itemName, defaultValue);
    }

    public ConfigurationSetting(String itemName, String defaultValue, boolean persist) {
        super(itemName, defaultValue, persist);
    }

    public String get() {
        return getStringValue();
    }

    public void set(String value) {
        setStringValue(value);
    }

    public boolean isEmpty() {
        // Treats both a null value and the empty string as empty.
        return ((get() == null) || (get().length() == 0));
    }
}
