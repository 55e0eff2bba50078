// Stand-in for React Native's DeviceEventManagerModule: the event emitter prints each event.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.BridgeLog;

public class DeviceEventManagerModule {
  public static class RCTDeviceEventEmitter {
    public void emit(String eventName, Object data) {
      BridgeLog.print("[event] " + eventName + " " + BridgeLog.json(data));
    }
  }
}
