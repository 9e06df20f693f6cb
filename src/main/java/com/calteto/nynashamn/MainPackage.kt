/*
 * Creates a new RadioModule and DisplayCutout for each React application context it is handed.
 * Returning both from createNativeModules is how JavaScript reaches the player and the
 * display-cutout queries.
 */
package com.calteto.nynashamn

import com.calteto.nynashamn.components.DisplayCutout
import com.calteto.nynashamn.media3.RadioModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the player and cutout modules; like StreamLinkResolverPackage, it has no view managers.
 */
class MainPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(RadioModule(reactContext), DisplayCutout(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
