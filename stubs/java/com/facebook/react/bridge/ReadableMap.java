// Stand-in for React Native's ReadableMap: a plain Java map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class ReadableMap extends LinkedHashMap<String, Object> {
  public boolean hasKey(String name) {
    return containsKey(name);
  }

  /**
   * A missing key throws NullPointerException here, while React Native throws NoSuchKeyException.
   */
  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  public String getString(String name) {
    return (String) get(name);
  }
}
