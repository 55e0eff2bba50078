// Stand-in for React Native's ReactInstanceManager, playing the bridge: it creates the native modules
// from the host's packages and calls a module's @ReactMethod by name, as JavaScript's
// NativeModules.Module.method(...) does. Promise results and emitted events go to BridgeLog.
package com.facebook.react;

import com.facebook.react.bridge.BridgeLog;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final ReactNativeHost host;
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();

  ReactInstanceManager(ReactNativeHost host) {
    this.host = host;
  }

  public void createModules(ReactApplicationContext reactContext) {
    modules.clear();
    for (ReactPackage reactPackage : host.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        modules.put(module.getName(), module);
      }
    }
  }

  public NativeModule getModule(String name) {
    return modules.get(name);
  }

  /** Calls module.method with the JavaScript arguments; a trailing Promise parameter is supplied. */
  public Object call(String module, String method, List<Object> args) throws Exception {
    NativeModule nativeModule = modules.get(module);
    if (nativeModule == null) {
      throw new IllegalArgumentException("no native module " + module);
    }
    for (Method m : nativeModule.getClass().getMethods()) {
      Class<?>[] types = m.getParameterTypes();
      boolean withPromise = types.length > 0 && types[types.length - 1] == Promise.class;
      // Methods are matched by name and by the JavaScript argument count, taking the first that
      // fits, while React Native keys a module's methods by name alone and does not choose among
      // overloads.
      if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)
          || types.length - (withPromise ? 1 : 0) != args.size()) {
        continue;
      }
      Object[] values = new Object[types.length];
      for (int i = 0; i < args.size(); i++) {
        values[i] = convert(args.get(i), types[i]);
      }
      if (withPromise) {
        values[types.length - 1] = promise(module + "." + method);
      }
      try {
        // The method runs at once on the calling thread, unlike React Native, where a call from
        // JavaScript is queued to the native modules thread.
        return m.invoke(nativeModule, values);
      } catch (InvocationTargetException e) {
        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
    }
    throw new NoSuchMethodException(module + "." + method + " with " + args.size() + " argument(s)");
  }

  @SuppressWarnings("unchecked")
  private static Object convert(Object value, Class<?> type) {
    if (value instanceof Number) {
      Number n = (Number) value;
      if (type == int.class || type == Integer.class) return n.intValue();
      if (type == long.class || type == Long.class) return n.longValue();
      if (type == float.class || type == Float.class) return n.floatValue();
      if (type == double.class || type == Double.class) return n.doubleValue();
    }
    if (value instanceof Map && type == ReadableMap.class) {
      ReadableMap map = new ReadableMap();
      map.putAll((Map<String, Object>) value);
      return map;
    }
    return value;
  }

  private static Promise promise(String name) {
    return new Promise() {
      @Override
      public void resolve(Object value) {
        BridgeLog.print("[promise] " + name + " resolve " + BridgeLog.json(value));
      }

      @Override
      public void reject(Throwable throwable) {
        BridgeLog.print("[promise] " + name + " reject " + throwable.getMessage());
      }
    };
  }
}
