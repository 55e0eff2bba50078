/*
 * Gives React Native its SharpmindCardLinkModule. The host passes the application context to
 * createNativeModules and gets back a list holding that one module; createViewManagers returns an
 * empty list, so the package adds no native views.
 */
package com.telbero.android.app10671.Modules.SharpmindCardLinkModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SharpmindCardLinkModulePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(SharpmindCardLinkModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
