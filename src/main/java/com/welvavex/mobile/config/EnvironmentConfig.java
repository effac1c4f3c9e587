package com.welvavex.mobile.config;

/**
 * Class with fixed configuration values
 */
public final class EnvironmentConfig {
    /**
     * Fixed at build time; this value cannot be changed through the configuration store.
     */
    public static final String SERVER_URL = "www.server.example";
}
