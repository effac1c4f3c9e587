/*
 * Accepts a candidate value only when it is a String of at least the minimum length made up solely
 * of the ASCII digits '0' to '9'. It records a localized message for the last failure.
 */
package com.welvavex.mobile.config;

import com.welvavex.mobile.ui.resources.ResourceManager;

/**
 * Class to check that configuration value is correct in terms of it's format to be numerical
 */
public class NumericalValidator implements SettingValidator {
    /**
     * Zero by default, so the empty string passes.
     */
    private int minLength = 0;
    private String errorMessage;

    /**
     * Default constructor
     */
    public NumericalValidator() {
        errorMessage = ResourceManager.getString("numValidatorFailed");
    }

    /**
     * Constructor
     *
     * @param length min allowed length for validation
     */
    public NumericalValidator(int length) {
        this();
        minLength = length;
    }

    @Override
    public boolean validate(ConfigurationItem item, Object potentialValue) {
        boolean result = false;
        // Null or non-String input fails without changing the error message.
        if (potentialValue instanceof String) {
            String input = (String) potentialValue;
            if (input.length() >= minLength) {
                result = true;
            } else {
                // With minLength 4, "123" fails here. The message is not reset by a later
                // successful validation.
                errorMessage = ResourceManager.getString("enterAtleast") + " " + minLength + " "
                        + ResourceManager.getString("digits");
                return false;
            }
            for (int i = 0; i < input.length(); i++) {
                // Checks the character code range '0' to '9', so signs, decimal points and
                // non-ASCII digits fail; "12a4" stops at 'a'.
                if ((input.charAt(i) < 0x30) || (input.charAt(i) > 0x39)) {
                    result = false;
                    errorMessage = ResourceManager.getString("digitsOnly");
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
