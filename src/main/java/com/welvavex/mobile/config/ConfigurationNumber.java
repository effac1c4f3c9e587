/*
 * Stores a numeric setting as its decimal string form in the inherited item, converting any short,
 * int, long or double default or new value with String.valueOf and parsing it back on each read.
 * The typed getters do not remember which type was written, so a value set as one type can be read
 * as another, and any parse failure returns a fallback instead of throwing.
 */
package com.welvavex.mobile.config;

public class ConfigurationNumber extends ConfigurationItem {

    public ConfigurationNumber(String itemName, short defaultValue) {
        // The two-argument constructors pass persist as true.
        this(itemName, defaultValue, true);
    }

    public ConfigurationNumber(String itemName, short defaultValue, boolean persist) {
        super(itemName, String.valueOf(defaultValue), persist);
    }

    public ConfigurationNumber(String itemName, int defaultValue) {
        this(itemName, defaultValue, true);
    }

    public ConfigurationNumber(String itemName, int defaultValue, boolean persist) {
        super(itemName, String.valueOf(defaultValue), persist);
    }

    public ConfigurationNumber(String itemName, long defaultValue) {
        this(itemName, defaultValue, true);
    }

    public ConfigurationNumber(String itemName, long defaultValue, boolean persist) {
        super(itemName, String.valueOf(defaultValue), persist);
    }

    public ConfigurationNumber(String itemName, double defaultValue) {
        this(itemName, defaultValue, true);
    }

    public ConfigurationNumber(String itemName, double defaultValue, boolean persist) {
        // A double default is stored with a decimal point, so 5 becomes "5.0", and getInt on it
        // fails to parse and returns 0.
        super(itemName, String.valueOf(defaultValue), persist);
    }

    public short getShort() {
        short result = 0;
        try {
            // Catching Throwable also covers a null stored value and out-of-range text: "40000"
            // exceeds the short range, so this returns 0.
            result = Short.parseShort(getStringValue());
        } catch (Throwable throwable) {
            // Wrong format
        }
        return result;
    }

    public int getInt() {
        int result = 0;
        try {
            result = Integer.parseInt(getStringValue());
        } catch (Throwable throwable) {
            // Wrong format
        }
        return result;
    }

    public long getLong() {
        // Unlike the other getters, a failed parse here yields -0xff, which is -255, not 0.
        long result = -0xff;
        try {
            result = Long.parseLong(getStringValue());
        } catch (Throwable throwable) {
            // Wrong format
        }
        return result;
    }

    public double getDouble() {
        double result = 0;
        try {
            result = Double.parseDouble(getStringValue());
        } catch (Throwable throwable) {
            // Wrong format
        }
        return result;
    }

    public void set(short value) {
        setStringValue(String.valueOf(value));
    }

    public void set(int value) {
        setStringValue(String.valueOf(value));
    }

    public void set(long value) {
        setStringValue(String.valueOf(value));
    }

    public void set(double value) {
        setStringValue(String.valueOf(value));
    }
}
