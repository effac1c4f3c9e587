/*
 * Checked exception holding its message in its own field, which getMessage returns instead of the
 * superclass message.
 */
package com.welvavex.mobile.config;

public class ConfigurationException
  extends Exception
{

  private static final long serialVersionUID = 6146329979639307393L;
  private String message;

  public ConfigurationException(String aMessage)
  {
    message = aMessage;
  }

  @Override
  public String getMessage()
  {
    return message;
  }
}
