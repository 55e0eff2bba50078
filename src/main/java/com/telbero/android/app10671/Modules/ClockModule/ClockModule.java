package com.telbero.android.app10671.Modules.ClockModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ClockModule extends ReactContextBaseJavaModule {
    public ClockModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name of the module that will be used from React Native
        return "ClockModule";
    }

    @ReactMethod
    public void getTime(Promise promise) {
        // Promise is for asynchronous callback by rn
        long timeInSeconds = System.currentTimeMillis() / 1000;
        // Milliseconds are truncated to whole seconds and passed to JS as a decimal string. For
        // example, 1234567 ms resolves "1234".
        promise.resolve(String.valueOf(timeInSeconds));
    }
}
