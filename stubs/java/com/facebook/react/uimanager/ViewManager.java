// Stand-in for React Native's ViewManager, only as the type ReactPackage.createViewManagers names.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
