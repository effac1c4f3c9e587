package com.welvavex.mobile.exceptions;

/**
 *  User's account is not found.
 */
@SuppressWarnings("serial")
public class InAppPurchaseAccountNotFoundException extends InAppPurchaseException {
}
