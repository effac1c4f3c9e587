package com.welvavex.android.trimbleleap.framework.constants;

/**
 * This class is used to specify the possible Error codes.
 */
public class ErrorCodes
{
    /**
     * No error
     */
    public static final long NO_ERROR = 0;

    /**
     * The signature of the certificate included with the application is invalid
     */
    public static final long INVALID_CERTIFICATE = 1;

    /**
     * The application id and/or the certificate included with the application
     * are invalid.
     */
    public static final long INVALID_APPLICATION_ID = 2;

    /**
     * Challenge-Response failed
     */
    public static final long INVALID_CHALLENGE_RESPONSE = 3;

    /**
     * The device is not connected
     */
    public static final long DEVICE_NOT_CONNECTED = 4;

    /**
     * Could not determine the position
     */
    public static final long POSITION_NOT_AVAILABLE_AT_THIS_TIME = 5;

    /**
     * The application has requested to transform a position into a datum that is
     * unsupported by the connected device
     */
    public static final long INVALID_DATUM = 6;

    /**
     * The device has insufficient memory to perform the requested operation
     */
    public static final long INSUFFICIENT_MEMORY = 7;

    /**
     * The Welvavex Mobile Manager application has failed to respond within an
     * acceptable time limit
     */
    public static final long APPLICATION_TAKES_TOO_LONG_TIME = 8;

    /**
     * There are too many applications that use the FRAMEWORK interface
     * concurrently.
     */
    public static final long MAX_NUM_OF_CONCURRENT_APPS_REACHED = 9;

    /**
     * An error occurred while changing correction source
     */
    public static final long ERROR_CHANGING_CORRECTION_MODE = 10;

    /**
     * The application could not connect to the subscription web service
     */
    public static final long ERROR_CONNECTING_SUBSCRIPTION_SERVICE = 11;

    /**
     * The application could not connect to the corrections web service
     */
    public static final long ERROR_CONNECTING_CORRECTIONS_SERVICE = 12;

    /**
     * The device is not responding. You can try cycling the power.
     */
    public static final long DEVICE_NOT_RESPONDING = 13;

    /**
     * Unable to register callback service
     */
    public static final long CALLBACK_REGISTREATION_FAILED = 14;

    /**
     * Unable to change the Device settings 
     */
    public static final long UNABLE_TO_CHANGE_DEVICE_SETTINGS = 15;

    /**
     * Unable to acquire the exclusive lock on the Device.
     */
    public static final long DEVICE_LOCKED_BY_ANOTHER_APPLICATION = 16;

    /**
     * Feature is not supported by the configured Device
     */
    public static final long FEATURE_NOT_SUPPORTED = 17;

    /**
     * The application cannot disable RTX corrections at this time. Correction
     * system has already switched to RTX corrections, and an available RTX
     * subscription is in use. A client subscription on the receiver cannot be
     * changed at this time.
     */
    public static final long NO_RTX_SUBSCRIPTION_NOW = 18;

    /**
     * Undeterminate error
     */
    public static final long UNDETERMINATE_ERROR = 255;
}
