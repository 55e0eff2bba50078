/*
 * Hosts the React Native root component. It also fixes the screen orientation, shows the splash
 * screen, and passes both the launch intent and later intents to Klaviyo push handling. onCreate
 * and onConfigurationChanged both run setOrientation, which measures the physical screen and
 * overwrites the shared tablet flag in SGApplicationInfosUtil that MainApplication set at startup.
 */
package com.telbero.android.app10671;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.facebook.react.ReactActivity;
import com.klaviyo.analytics.Klaviyo;
import com.telbero.android.app10671.Modules.SplashScreenModule.SplashScreen;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "ReactNativeEngage";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      // On Android 15 and later the system may draw a contrast scrim behind the navigation bar;
      // turning it off lets the app's own content show there.
      getWindow().setNavigationBarContrastEnforced(false);
    }
    setOrientation();
    SplashScreen.show(this);
    // Klaviyo is called only when its public key resource is non-empty, the same condition
    // MainApplication uses before initializing it.
    if (!this.getResources().getString(R.string.klaviyo_public_api_key).equals("")) {
      Klaviyo.INSTANCE.handlePush(getIntent());
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    SplashScreen.hide(this);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setOrientation();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (!this.getResources().getString(R.string.klaviyo_public_api_key).equals("")) {
      Klaviyo.INSTANCE.handlePush(intent);
    }
  }

  private void setOrientation() {
    //- Auto set orientation based on device type (phone or tablet)
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Pixels divided by dots per inch give inches on each axis. For example, 1080 px at 400 xdpi
    // is 2.7 in and 2340 px at 400 ydpi is 5.85 in, giving a diagonal of about 6.44 in, so the
    // screen counts as a phone.
    double width = (double) metrics.widthPixels / metrics.xdpi;
    double height = (double) metrics.heightPixels / metrics.ydpi;
    double diagonalsize = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
    boolean isTabletApp = getResources().getBoolean(R.bool.isTabletApp);
    // If isTabletApp is false, even a large tablet is forced to portrait.
    if (diagonalsize <= 6.9 || !isTabletApp ) { //- phone
      SGApplicationInfosUtil.setIsTabletApp(false);
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (diagonalsize > 6.9) { //- tablet
      SGApplicationInfosUtil.setIsTabletApp(true);
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
  }
}
