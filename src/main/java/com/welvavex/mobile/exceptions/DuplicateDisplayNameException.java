/*
 * Empty DuplicateValueException subclass, so handlers for DuplicateValueException also catch it.
 */
package com.welvavex.mobile.exceptions;

@SuppressWarnings("serial")
public class DuplicateDisplayNameException extends DuplicateValueException {

}
