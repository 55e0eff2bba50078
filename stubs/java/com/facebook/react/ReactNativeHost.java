// Stand-in for React Native's ReactNativeHost: holds the application and its ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      // Made without ReactInstanceManager.builder(), so no JavaScript bundle, main module or
      // developer support is set up, unlike React Native.
      reactInstanceManager = new ReactInstanceManager(this);
    }
    return reactInstanceManager;
  }

  protected final Application getApplication() {
    return application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }
}
