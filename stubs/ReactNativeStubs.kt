/*
 * Stand-in for React Native's native half and its JavaScript runtime, which can't load on the JVM:
 * Robolectric shadows (listed in robolectric.properties) make SoLoader and the new-architecture
 * load() do nothing, make Arguments hand out Java-only maps and arrays, and make
 * getDefaultReactHost return a plain host whose React context creates the native modules from the
 * host's packages and delivers the events that the modules send to JavaScript.
 */
package com.calteto.nynashamn.stubs

import android.content.Context
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import java.lang.reflect.Proxy
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = SoLoader::class, isInAndroidSdk = false)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping) {}
  }
}

@Implements(value = DefaultNewArchitectureEntryPoint::class, isInAndroidSdk = false)
class ShadowNewArchitectureEntryPoint {
  companion object {
    @JvmStatic @Implementation fun load(turboModulesEnabled: Boolean, fabricEnabled: Boolean, bridgelessEnabled: Boolean) {}
  }
}

@Implements(value = Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

@Implements(value = DefaultReactHost::class, isInAndroidSdk = false)
class ShadowDefaultReactHost {
  companion object {
    private val hosts = WeakHashMap<Context, ReactHost>()

    /** One host per application, as React Native keeps one. */
    @JvmStatic @Implementation
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost = synchronized(hosts) {
      hosts.getOrPut(context) {
        val reactContext = StubReactContext(context, reactNativeHost)
        Proxy.newProxyInstance(ReactHost::class.java.classLoader, arrayOf(ReactHost::class.java)) { _, m, _ ->
          if (m.name == "getCurrentReactContext") reactContext else null
        } as ReactHost
      }
    }
  }
}

/** The live React context: the host's native modules, and the events sent to JavaScript. */
class StubReactContext(base: Context, reactNativeHost: ReactNativeHost) : BridgeReactContext(base) {
  val events = CopyOnWriteArrayList<Pair<String, Any?>>()

  @Suppress("UNCHECKED_CAST")
  private val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }.invoke(reactNativeHost) as List<ReactPackage>

  // Like React Native's new architecture: legacy packages' modules are made at once, the others'
  // by name when asked for.
  private val modules = packages.filter { it !is BaseReactPackage }.flatMap { it.createNativeModules(this) }

  override fun getNativeModule(moduleName: String): NativeModule? =
      modules.firstOrNull { it.name == moduleName }
          ?: packages.filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { it.getModule(moduleName, this) }

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
      modules.firstOrNull(nativeModuleInterface::isInstance)?.let(nativeModuleInterface::cast)

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, m, args ->
        if (m.name == "emit") {
          println("event ${args[0]}: ${args.getOrNull(1)}")
          events += args[0] as String to args.getOrNull(1)
        }
        null
      } as T

  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second }
}

/** The JavaScript side of a promise: keeps what the module settles it with. */
class StubPromise(private val label: String = "promise") : Promise {
  @Volatile var value: Any? = null
  @Volatile var errorCode: String? = null

  override fun resolve(value: Any?) = settle(null, value)
  private fun settle(code: String?, value: Any?) {
    errorCode = code; this.value = value
    println("$label ${if (code == null) "resolved" else "rejected $code"}: $value")
  }

  override fun reject(code: String, message: String?) = settle(code, message)
  override fun reject(code: String, throwable: Throwable?) = settle(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(code, message)
  override fun reject(throwable: Throwable) = settle("E_UNSPECIFIED", throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(throwable)
  override fun reject(code: String, userInfo: WritableMap) = settle(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, throwable)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(code, message)
  override fun reject(message: String) = settle("E_UNSPECIFIED", message)
}
