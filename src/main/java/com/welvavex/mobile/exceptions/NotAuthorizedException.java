/*
 * Empty WelvavexException subclass; Exceptions creates it from this exact class name.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

@SuppressWarnings("serial")
public class NotAuthorizedException extends WelvavexException
{
}
