// Stand-in for React Native autolinking's PackageList: no library is autolinked here.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  /**
   * Empty here, while React Native's list starts with its main package.
   */
  public List<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
