/*
 * Boots the app process. It builds the React Native host that decides which native packages are
 * loaded, then onCreate loads native libraries, sets the tablet flag and starts each marketing SDK
 * whose key resource is non-empty. evalTabletApp writes the static flag in SGApplicationInfosUtil
 * from the configured screen size class. MainActivity later replaces that value with one measured
 * from the physical display.
 */
package com.telbero.android.app10671;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.braze.BrazeActivityLifecycleCallbackListener;
import com.emarsys.Emarsys;
import com.emarsys.config.EmarsysConfig;
import com.emarsys.rnwrapper.RNEmarsysEventHandler;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.klaviyo.analytics.Klaviyo;
import com.telbero.android.app10671.Modules.AndroidNavigationBarModule.AndroidNavigationBarModulePackage;
import com.telbero.android.app10671.Modules.ClockModule.ClockModulePackage;
import com.telbero.android.app10671.Modules.PayPalRiskCheckModule.PayPalRiskCheckModulePackage;
import com.telbero.android.app10671.Modules.SharpmindCardLinkModule.SharpmindCardLinkModulePackage;
import com.telbero.android.app10671.Modules.SplashScreenModule.SplashScreenModulePackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // With developer support off, React Native does not use a packager dev server or the
          // in-app developer menu.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // Autolinked packages come first, then the custom app modules are appended, and only
          // after that does the Facebook SDK filter run over the combined list.
          List<ReactPackage> packages = new PackageList(this).getPackages();

          //- start custom packages
          packages.add(new SplashScreenModulePackage());
          packages.add(new PayPalRiskCheckModulePackage());
          packages.add(new SharpmindCardLinkModulePackage());
          packages.add(new AndroidNavigationBarModulePackage());
          packages.add(new ClockModulePackage());
          //- end custom packages

          return removeUnusedPackages(packages);
        }

        // Returns the list untouched when the app's metadata cannot be read or when it declares a
        // Facebook application id. Otherwise it drops the package whose class name matches the
        // Facebook SDK wrapper, comparing names as strings.
        private List<ReactPackage> removeUnusedPackages(List<ReactPackage> reactPackages) {
          /** remove pre-installed Facebook SDK, if not needed */
          Context context = getApplication().getBaseContext();
          ApplicationInfo ai = null;
          try {
            ai = context.getPackageManager().getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
          } catch (PackageManager.NameNotFoundException e) {
            return reactPackages;
          }
          String applicationId = ai.metaData.getString("com.facebook.sdk.ApplicationId");
          if (applicationId != null) {
            return reactPackages;
          }

          ReactPackage reactPackageToRemove = null;
          // The loop only records the match and removal happens afterwards, because removing from
          // a list during a for-each over it throws ConcurrentModificationException. If several
          // packages matched, the last one is the one removed.
          for (ReactPackage reactPackage : reactPackages) {
            if (reactPackage.getClass().getName().equals("com.facebook.reactnative.androidsdk.FBSDKPackage")) {
              reactPackageToRemove = reactPackage;
            }
          }
          reactPackages.remove(reactPackageToRemove);
          return reactPackages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }
        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Native libraries are initialized before the React instance manager is requested on the next
    // line.
    SoLoader.init(this, false);
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

    //- enable webview code inspection for debuggable builds
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    evalTabletApp();

    //- Init Emarsys
    String emarsysMerchantId = getResources().getString(R.string.emarsys_merchant_id);
    String emarsysApplicationCode = getResources().getString(R.string.emarsys_application_code);
    // Emarsys is configured only when a merchant id resource is present; the application code is
    // passed as read. The React Native event handlers are attached only after Emarsys.setup has
    // run.
    if (!emarsysMerchantId.equals("")) {
      EmarsysConfig config = new EmarsysConfig.Builder()
        .application(this)
        .applicationCode(emarsysApplicationCode)
        .merchantId(emarsysMerchantId)
        .enableVerboseConsoleLogging()
        .build();

      Emarsys.setup(config);
      RNEmarsysEventHandler.getInstance().setEventHandlers();
    }

    // Braze tracks sessions through activity lifecycle callbacks, so registering the listener here
    // in onCreate covers every activity started afterwards.
    if (!getResources().getString(R.string.com_braze_api_key).equals("")){
      registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener());
    }

    String klaviyoPublicApiKey = getResources().getString(R.string.klaviyo_public_api_key);
    if (!klaviyoPublicApiKey.equals("")){
      Klaviyo.INSTANCE.initialize(klaviyoPublicApiKey, this);
    }
  }

  /** Check if app is meant for Tablet */
  private void evalTabletApp() {
    // The build resource can veto tablet mode outright. Only when it allows tablets does the
    // configured size class decide: masked values of large (3) or xlarge (4) count as a tablet,
    // while small and normal do not.
    boolean isTabletApp = getResources().getBoolean(R.bool.isTabletApp);
    if (!isTabletApp) {
      SGApplicationInfosUtil.setIsTabletApp(false);
      return;
    }

    int screenLayout = getResources().getConfiguration().screenLayout;
    if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
      SGApplicationInfosUtil.setIsTabletApp(true);
      return;
    }

    SGApplicationInfosUtil.setIsTabletApp(false);
  }

  private static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {}
}
