// Stand-in for React Native's ReactActivity: a plain Activity whose onCreate has the application's
// ReactInstanceManager create the native modules, with this activity as the current one.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactApplicationContext reactContext = new ReactApplicationContext(getApplication());
    reactContext.onHostResume(this);
    ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager().createModules(reactContext);
  }
}
