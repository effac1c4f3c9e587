package com.welvavex.mobile.exceptions;

/**
 *  Ineligible product for in-app purchase.
 */
@SuppressWarnings("serial")
public class InAppPurchaseIneligibleProductException extends InAppPurchaseException {
}
