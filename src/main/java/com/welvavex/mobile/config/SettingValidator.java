package com.welvavex.mobile.config;

/**
 * all validators will implement this interface
 */
public interface SettingValidator {
    /**
     * logic of configuration value validation check
     *
     * @param item element to check
     * @param potentialValue value to check
     * @return validation flag
     */
    boolean validate(ConfigurationItem item, Object potentialValue);
    /**
     * Return validator error message
     *
     * @return validator error message
     */
    String getErrorMessage();
}
