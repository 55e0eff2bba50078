/*
 * Exposes device-risk data collection from the PayPal Magnes SDK to React Native. setup configures
 * the SDK's shared singleton for sandbox or live use, and collect and submit then call that
 * singleton, each resolving the JavaScript promise with the result's client metadata ID. All three
 * methods use the application context held in the static field.
 */
package com.telbero.android.app10671.Modules.PayPalRiskCheckModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;

import lib.android.paypal.com.magnessdk.Environment;
import lib.android.paypal.com.magnessdk.MagnesResult;
import lib.android.paypal.com.magnessdk.MagnesSDK;
import lib.android.paypal.com.magnessdk.MagnesSettings;

public class PayPalRiskCheckModule extends ReactContextBaseJavaModule {
  /**
   * Static, so every instance shares one context; each newly constructed module overwrites it.
   */
  private static ReactApplicationContext reactContext;

  public PayPalRiskCheckModule(ReactApplicationContext reactContext) {
    super(reactContext);
    PayPalRiskCheckModule.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "PayPalRiskCheckModule";
  }
  
  @ReactMethod
  public void setup(Boolean payPalIsSandboxMode, Promise promise) {
    // The Boolean is unboxed here, so the caller must pass a non-null flag; true selects SANDBOX
    // and false selects LIVE.
    MagnesSettings magnesSettings = new MagnesSettings.Builder(reactContext)
      .setMagnesEnvironment(payPalIsSandboxMode ? Environment.SANDBOX : Environment.LIVE)
      .build();
    MagnesSDK.getInstance().setUp(magnesSettings);
    promise.resolve(true);
  }
  
  @ReactMethod
  public void collect(String payPalAppId, Promise promise) {
    // With no app ID, the plain collect overload is used instead of the app-specific one.
    if (payPalAppId == null) {
      MagnesResult result = MagnesSDK.getInstance().collect(reactContext);
      promise.resolve(result.getPaypalClientMetaDataId());
      return;
    }
    
    // Resolve the paypalClientMetaDataId for the given PayPal app ID
    HashMap<String, String> trackingMap = new HashMap<String, String>();
    // An empty tracking map is passed, so no extra tracking entries go with the request.
    MagnesResult magnesResult = MagnesSDK.getInstance().collect(reactContext, payPalAppId, trackingMap);
    promise.resolve(magnesResult.getPaypalClientMetaDataId());
  }
  
  @ReactMethod
  public void submit(String payPalAppId, Promise promise) {
    // Same null split as collect, but both branches call collectAndSubmit instead.
    if (payPalAppId == null) {
      MagnesResult result = MagnesSDK.getInstance().collectAndSubmit(reactContext);
      promise.resolve(result.getPaypalClientMetaDataId());
      return;
    }
    
    // Resolve the paypalClientMetaDataId for the given PayPal app ID
    HashMap<String, String> trackingMap = new HashMap<String, String>();
    MagnesResult magnesResult = MagnesSDK.getInstance().collectAndSubmit(reactContext, payPalAppId, trackingMap);
    promise.resolve(magnesResult.getPaypalClientMetaDataId());
  }
}
