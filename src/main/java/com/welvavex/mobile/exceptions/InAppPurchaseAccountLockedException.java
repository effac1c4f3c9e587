package com.welvavex.mobile.exceptions;

/**
 *  User's account is locked.
 */
@SuppressWarnings("serial")
public class InAppPurchaseAccountLockedException extends InAppPurchaseException {
}
