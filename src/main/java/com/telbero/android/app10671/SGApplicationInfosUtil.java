/*
 * Process-wide static phone/tablet flag, written by MainApplication and MainActivity and read
 * through isIsTabletApp.
 */
package com.telbero.android.app10671;

public class SGApplicationInfosUtil {

  private static boolean isTabletApp;

  public static boolean isIsTabletApp() {
    return isTabletApp;
  }

  public static void setIsTabletApp(boolean isTabletApplication) {
    SGApplicationInfosUtil.isTabletApp = isTabletApplication;
  }
}
