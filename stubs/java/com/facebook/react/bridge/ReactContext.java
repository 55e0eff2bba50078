// Stand-in for React Native's ReactContext: the application context plus the current activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
  private static final DeviceEventManagerModule.RCTDeviceEventEmitter EMITTER =
      new DeviceEventManagerModule.RCTDeviceEventEmitter();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Any interface gets the one shared printing emitter, so asking for another JavaScript module
    // throws ClassCastException, unlike React Native's proxy for each interface.
    return jsInterface.cast(EMITTER);
  }
}
