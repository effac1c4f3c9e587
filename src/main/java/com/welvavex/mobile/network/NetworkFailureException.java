/*
 * Checked exception passing its network failure message to Exception.
 */
package com.welvavex.mobile.network;

public class NetworkFailureException extends Exception {

        public NetworkFailureException(String message) {
                super(message);
        }
}
