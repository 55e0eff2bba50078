// Stand-in for React Native's Arguments: plain Java maps and lists.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableMap();
  }

  public static List<Object> makeNativeArray(List<?> objects) {
    return new ArrayList<>(objects);
  }
}
