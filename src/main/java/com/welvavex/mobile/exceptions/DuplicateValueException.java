/*
 * Empty WelvavexException subclass; base of the four Duplicate types, and creatable by Exceptions
 * itself.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

@SuppressWarnings("serial")
public class DuplicateValueException extends WelvavexException {
}
