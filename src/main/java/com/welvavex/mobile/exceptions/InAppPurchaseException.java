/*
 * Empty WelvavexException subclass; parent of the InAppPurchase types, and creatable by Exceptions
 * directly.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

@SuppressWarnings("serial")
public class InAppPurchaseException extends WelvavexException {
}
