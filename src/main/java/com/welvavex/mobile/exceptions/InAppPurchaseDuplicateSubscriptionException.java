/*
 * Empty InAppPurchaseException subclass, so InAppPurchaseException handlers catch it too.
 */
package com.welvavex.mobile.exceptions;

@SuppressWarnings("serial")
public class InAppPurchaseDuplicateSubscriptionException extends InAppPurchaseException {
}
