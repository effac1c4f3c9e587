/*
 * A pair of public, mutable strings; the no-argument constructor leaves both null.
 */
package com.welvavex.util.platlib;

/**
 * A name and its value; also created by the native platlib library.
 */
public class NameValue
{
	public String name;
	public String value;

	public NameValue()
	{
	}

	public NameValue( String name, String value )
	{
		this.name = name;
		this.value = value;
	}
}
