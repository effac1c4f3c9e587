/*
 * Whole-number setting stored as decimal text in a configuration item, persisted unless the
 * three-argument constructor turns that off.
 */
package com.welvavex.mobile.config;

public class ConfigurationInteger
  extends ConfigurationItem
{
  public ConfigurationInteger(String aName, long aDefaultValue)
  {
    this(aName, aDefaultValue, true);
  }

  public ConfigurationInteger(String aName, long aDefaultValue, boolean aDoPersist)
  {
    super(aName, String.valueOf(aDefaultValue), aDoPersist);
  }

  public long get()
  {
    // -255 is returned when the stored value is not a valid number
    long value = -255;
    try
    {
      value = Long.parseLong(getStringValue());
    }
    catch(Exception e)
    {

    }
    return value;
  }

  public void set(long aValue)
  {
    setStringValue(String.valueOf(aValue));
  }

  public long getNextValue()
  {
    // Unparsable stored text reads as -255, so the counter restarts at -254; "41" becomes "42",
    // written back through set and read again.
    long nextValue = get() + 1;
    set(nextValue);
    return get();
  }
}
