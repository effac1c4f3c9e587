/*
 * Boolean setting kept as the text of a boolean in a string-valued configuration item; it persists
 * unless the three-argument constructor says otherwise.
 */
package com.welvavex.mobile.config;

public class ConfigurationFlag
  extends ConfigurationItem
{
  public ConfigurationFlag(String aName, boolean aDefaultValue)
  {
    super(aName, String.valueOf(aDefaultValue), true);
  }

  public ConfigurationFlag(String aName, boolean aDefaultValue,
      boolean aDoPersist)
  {
    super(aName, String.valueOf(aDefaultValue), aDoPersist);
  }

  public boolean get()
  {
    // Only the exact, case-sensitive text "true" counts as set.
    boolean result = Boolean.TRUE.toString().equals(getStringValue());
    return result;
  }

  public void set(boolean aValue)
  {
    setStringValue(String.valueOf(aValue));
  }

  public void toggle()
  {
    setStringValue(String.valueOf(!get()));
  }
}
