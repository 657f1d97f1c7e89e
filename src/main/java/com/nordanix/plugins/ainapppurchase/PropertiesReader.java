package com.nordanix.plugins.ainapppurchase;

public interface PropertiesReader {

  /**
   * Returns null when the key is absent.
   */
  String getProperty(String key);
}
