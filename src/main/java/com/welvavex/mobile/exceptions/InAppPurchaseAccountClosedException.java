package com.welvavex.mobile.exceptions;

/**
 *  User's account is closed.
 */
@SuppressWarnings("serial")
public class InAppPurchaseAccountClosedException extends InAppPurchaseException {
}
