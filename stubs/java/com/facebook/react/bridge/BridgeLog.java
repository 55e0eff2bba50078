// Part of the React Native stand-in: what the bridge hands to JavaScript (promise outcomes, events),
// printed one a line and kept for tests.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BridgeLog {
  public static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

  public static void print(String line) {
    LINES.add(line);
    System.out.println(line);
  }

  public static String json(Object value) {
    if (value instanceof String) return JSONObject.quote((String) value);
    if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
    if (value instanceof List) return new JSONArray((List<?>) value).toString();
    return String.valueOf(value);
  }
}
