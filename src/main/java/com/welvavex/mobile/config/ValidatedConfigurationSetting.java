package com.welvavex.mobile.config;

/**
 * This class provides a validator for settings
 */
public class ValidatedConfigurationSetting extends ConfigurationItem {

    private SettingValidator validator;

    /**
     * Construct a new validated configuration setting.
     *
     * @param itemName
     *            This is the name of the setting.
     * @param defaultValue
     *            This is the default value of the setting.
     * @param validator
     *            Specific validator to chec value
     */
    public ValidatedConfigurationSetting(String itemName, String defaultValue,
                                         SettingValidator validator) {
        super(itemName, defaultValue);
        this.validator = validator;

    }

    /**
     * Write the  setting.
     *
     * @param value
     *            The new value for the setting.
     */
    public void set(String value) throws ConfigurationException {
        // The value is stored only after the validator accepts it; on rejection the old value is
        // kept and the validator's message is thrown.
        if (validator.validate(this, value)) {
            setStringValue(value);
        } else {
            throw new ConfigurationException(validator.getErrorMessage());
        }
    }

    /**
     * Returns setting value
     * @return  setting value
     */
    public String get() {
        return getStringValue();
    }
}
