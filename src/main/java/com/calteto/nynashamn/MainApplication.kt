/*
 * Wires the app into React Native. The host lists the three packages whose native modules
 * JavaScript can call, runs the bundled "index" module without developer support, and turns on the
 * new architecture and Hermes. onCreate then prepares native libraries, the font registry and the
 * playlist cache before any activity or service uses them.
 */
package com.calteto.nynashamn

import android.app.Application
import com.calteto.nynashamn.components.FontLoader
import com.calteto.nynashamn.media3.PlaylistCache
import com.calteto.nynashamn.resolver.StreamLinkResolverPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.facebook.react.soloader.OpenSourceMergedSoMapping

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), StreamLinkResolverPackage(), MainPackage())

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be ready before load() pulls in the new-architecture native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    load()
    FontLoader.install(this)
    PlaylistCache.init(this)
  }
}
