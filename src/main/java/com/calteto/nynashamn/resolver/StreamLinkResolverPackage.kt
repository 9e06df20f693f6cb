/*
 * Registers StreamLinkResolverModule with React Native as this package's single native module. No
 * view managers are supplied, because the resolver's WebView is created inside the module rather
 * than placed in layouts.
 */
package com.calteto.nynashamn.resolver

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList

class StreamLinkResolverPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        mutableListOf(StreamLinkResolverModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        ArrayList()
}
