/*
 * Bridges React Native calls to SplashScreen, passing whichever activity is currently attached.
 */
package com.telbero.android.app10671.Modules.SplashScreenModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SplashScreenModule extends ReactContextBaseJavaModule {

    public SplashScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SplashScreenModule";
    }

    @ReactMethod
    public void show(Promise promise) {
        SplashScreen.show(getCurrentActivity());
        // Resolves at once, before the posted UI-thread work has shown the dialog.
        promise.resolve(null);
    }

    @ReactMethod
    public void hide(Promise promise) {
        // The current activity may be null here; SplashScreen.hide then falls back to the activity
        // saved by show.
        SplashScreen.hide(getCurrentActivity());
        promise.resolve(null);
    }
}
