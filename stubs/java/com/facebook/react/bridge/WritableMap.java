// Stand-in for React Native's WritableMap: a plain Java map.
package com.facebook.react.bridge;

import java.util.List;

public class WritableMap extends ReadableMap {
  public void putString(String key, String value) {
    put(key, value);
  }

  public void putArray(String key, List<?> value) {
    put(key, value);
  }
}
