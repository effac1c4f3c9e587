/*
 * Base of named, string-valued settings: each instance registers itself with ConfigurationManager
 * by name, reads lazily from the persisted value or the default, and writes through to persistence
 * when enabled. Subclasses convert the text to typed values.
 */
package com.welvavex.mobile.config;

public abstract class ConfigurationItem
{
  protected String name;
  protected String defaultValue;
  protected String value;
  private boolean persist;

  public ConfigurationItem(String aName, String aDefaultValue)
  {
    this(aName, aDefaultValue, true);
  }

  public ConfigurationItem(String aName, String aDefaultValue, boolean aDoPersist)
  {
    name = aName;
    defaultValue = aDefaultValue;
    persist = aDoPersist;
    value = null;
    ConfigurationManager.registerConfigurationItem(aName, this);
  }

  protected String getStringValue()
  {
    // Null means not yet loaded; the first read caches the persisted value, or the default when
    // none is stored.
    if(value == null)
    {
      String persistedValue = ConfigurationManager.getPersistedValue(name);
      if(persistedValue != null)
      {
        value = persistedValue;
      }
      else
      {
        value = defaultValue;
      }
    }
    return value;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }
  
  public boolean isInPersistantMemory()
  {
    return (persist && (ConfigurationManager.getPersistedValue(name) != null));
  }

  public void setStringValue(String aValue)
  {
    value = aValue;
    if(persist)
    {
      ConfigurationManager.getInstance().persistValue(name, aValue);
    }
  }

  public String getName()
  {
    return name;
  }

  public void clearSetting()
  {
    value = defaultValue;
    ConfigurationManager.getInstance().removeSetting(name);
  }

  @Override
  public String toString()
  {
    return getStringValue();
  }

  public void setValue(String aValue)
  {
    // Unlike setStringValue, this changes only the cached value and never persists it.
    value = aValue;
  }
}
