/*
 * Checks the launched app's native side through Calls: the modules the bridge holds, the splash
 * dialog and orientation for each screen and build, the tablet decision after a configuration
 * change, the Facebook package filter, and the promise results of JavaScript calls. Each test gets
 * a fresh launch in launch() and is closed in close(). js() runs one call-file line and returns
 * the last BridgeLog line, which is the call's logged result.
 */
package com.telbero.android.app10671;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.ImageView;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeLog;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.telbero.android.app10671.Modules.SplashScreenModule.SplashScreen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app launched from its manifest, JavaScript's calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private Calls calls;
  private boolean tabletBuild;

  @Before
  public void launch() throws Exception {
    // BridgeLog.LINES is static and shared, so it is cleared to keep js() from reading an earlier
    // test's lines.
    BridgeLog.LINES.clear();
    SplashScreen.hide(null); // a splash left showing by an earlier test class's activity
    calls = new Calls().launch();
    // The build's own setting, which the orientation, splash and configuration tests compare
    // against.
    tabletBuild = calls.app.getResources().getBoolean(R.bool.isTabletApp);
  }

  @After
  public void close() {
    calls.close();
  }

  private String js(String line) {
    calls.run(line);
    // The last logged line is taken as the result. A call that logs nothing returns an older line,
    // and an empty log throws IndexOutOfBoundsException.
    return BridgeLog.LINES.get(BridgeLog.LINES.size() - 1);
  }

  private ImageView layer(String name) {
    // launch() leaves the splash as the latest dialog, so the layers are looked up there by
    // resource name.
    Dialog splash = ShadowDialog.getLatestDialog();
    return splash.findViewById(calls.app.getResources().getIdentifier(name, "id", calls.app.getPackageName()));
  }

  @Test
  public void launchCreatesTheModulesAndShowsThePhoneSplashInPortrait() {
    for (String name : new String[] {"SplashScreenModule", "PayPalRiskCheckModule",
        "SharpmindCardLinkModule", "AndroidNavigationBarModule", "ClockModule"}) {
      assertNotNull(name, calls.bridge().getModule(name));
    }
    assertEquals(SCREEN_ORIENTATION_PORTRAIT, calls.activity().getRequestedOrientation());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertNull(layer("UnifiedLaunchScreenLayer1").getDrawable());
    assertNotNull(layer("UnifiedLaunchScreenLayer2").getDrawable());
  }

  @Test
  @Config(qualifiers = "xlarge-land")
  public void largeScreenIsLandscapeWithTheTabletSplashOnlyInATabletBuild() {
    // On an xlarge landscape screen a tablet build turns to landscape, while a phone build stays
    // portrait.
    assertEquals(tabletBuild ? SCREEN_ORIENTATION_LANDSCAPE : SCREEN_ORIENTATION_PORTRAIT,
        calls.activity().getRequestedOrientation());
    assertNotNull(layer(tabletBuild ? "UnifiedLaunchScreenTabletLayer2" : "UnifiedLaunchScreenLayer2").getDrawable());
  }

  @Test
  public void configurationChangeDecidesPhoneOrTabletAgain() {
    // The flag is first set to the wrong value, so the assertion proves the configuration change
    // set it back to the build's value.
    SGApplicationInfosUtil.setIsTabletApp(!tabletBuild);
    RuntimeEnvironment.setQualifiers("xlarge-land");
    calls.controller.configurationChange(calls.app.getResources().getConfiguration());
    assertEquals(tabletBuild, SGApplicationInfosUtil.isIsTabletApp());
  }

  @Test
  public void facebookPackageIsDroppedUnlessTheManifestNamesItsApplicationId() throws Exception {
    ReactNativeHost host = ((MainApplication) calls.app).getReactNativeHost();
    // Reached by reflection with setAccessible, so renaming the method breaks this test at run
    // time, not at compile time.
    Method remove = host.getClass().getDeclaredMethod("removeUnusedPackages", List.class);
    remove.setAccessible(true);
    ReactPackage facebook = new FBSDKPackage();
    // With no com.facebook.sdk.ApplicationId meta-data, the Facebook package is removed from the
    // list.
    assertEquals(List.of(), remove.invoke(host, new ArrayList<>(List.of(facebook))));
    // Writes the meta-data into the package info that the app reads; with the entry present, the
    // same package is kept.
    shadowOf(calls.app.getPackageManager()).getInternalMutablePackageInfo(calls.app.getPackageName())
        .applicationInfo.metaData.putString("com.facebook.sdk.ApplicationId", "1");
    assertEquals(List.of(facebook), remove.invoke(host, new ArrayList<>(List.of(facebook))));
  }

  @Test
  public void splashHidesAndShowsFromJavaScript() {
    Dialog first = ShadowDialog.getLatestDialog();
    // Promise results are logged as "[promise] Module.method resolve value". hide resolves null
    // and dismisses the launch dialog.
    assertEquals("[promise] SplashScreenModule.hide resolve null", js("SplashScreenModule.hide()"));
    assertFalse(first.isShowing());
    assertEquals("[promise] SplashScreenModule.show resolve null", js("SplashScreenModule.show()"));
    // show creates a new dialog instead of showing the hidden one again.
    assertNotSame(first, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void destroyedActivityLeavesNoSplashForTheNextLaunch() throws Exception {
    Dialog first = ShadowDialog.getLatestDialog();
    calls.close();
    calls = new Calls().launch();
    // After the destroy, the next launch shows a dialog of its own, not the old one.
    assertNotSame(first, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  @Test
  public void clockGivesTheTimeInWholeSeconds() {
    // Compared in whole seconds; the + 1 lets the clock tick over between before and the call.
    long before = System.currentTimeMillis() / 1000;
    String line = js("ClockModule.getTime()");
    assertTrue(line, line.matches("\\[promise] ClockModule.getTime resolve \"\\d+\""));
    // Removing every non-digit leaves the seconds, because the pattern above allows digits only in
    // the value.
    long seconds = Long.parseLong(line.replaceAll("\\D", ""));
    assertTrue(seconds >= before && seconds <= before + 1);
  }

  @Test
  public void navigationBarReportsGestureModeTwoAndLightMode() {
    String call = "AndroidNavigationBarModule.isGestureNavigationActive()";
    assertEquals("[promise] " + call.replace("()", " resolve false"), js(call));
    // navigation_mode "2" turns the result to true; with the setting unset it is false.
    Settings.Secure.putString(calls.app.getContentResolver(), "navigation_mode", "2");
    assertEquals("[promise] " + call.replace("()", " resolve true"), js(call));
    assertEquals("[promise] AndroidNavigationBarModule.isDarkModeActive resolve false",
        js("AndroidNavigationBarModule.isDarkModeActive()"));
  }

  @Test
  @Config(qualifiers = "night")
  public void navigationBarReportsDarkMode() {
    // The night qualifier makes isDarkModeActive resolve true; the light default is checked in the
    // test above.
    assertEquals("[promise] AndroidNavigationBarModule.isDarkModeActive resolve true",
        js("AndroidNavigationBarModule.isDarkModeActive()"));
  }
}
