package com.welvavex.mobile.exceptions;

/**
 *  Over spending limit error.
 */
@SuppressWarnings("serial")
public class InAppPurchaseOverSpendingLimitException extends InAppPurchaseException {
}
