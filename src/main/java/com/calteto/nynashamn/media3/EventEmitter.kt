/*
 * Sends a native event with a flat key/value payload to the JavaScript side through React Native's
 * device event emitter. The React context is reached through the application object, and the event
 * is dropped, with only a log warning, when the application is not MainApplication or no React
 * context is current.
 */
package com.calteto.nynashamn.media3

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.calteto.nynashamn.MainApplication

object EventEmitter {
    fun emit(
        context: Context,
        event: String,
        data: Map<String, Any?>
    ) {
        Log.d("[EventEmitter]","emitter called...")
            val appCtx = context.applicationContext

        Log.d("[EventEmitter]", "appCtx class=${appCtx.javaClass.name}")

            val app = appCtx as? MainApplication
            Log.d("[EventEmitter]", "MainApplication? class=${app?.javaClass?.name}")
            if (app == null) {
                Log.w("[EventEmitter]", "abort: applicationContext is not MainApplication")
                return
            }

            // Nothing is queued when no React context is current, so an event emitted at that
            // point is lost.
            val reactContext = app.reactHost.currentReactContext
                ?: run {
                    Log.w("[EventEmitter]", "abort: currentReactContext is null")
                    return
                }

            // Values other than null, Boolean, Int, Double and String are sent as their
            // toString(). For example, a Long 5L arrives as the string "5" and a Float 1.5f as
            // "1.5".
            val payload = Arguments.createMap().apply {
                data.forEach { (k, v) ->
                    when (v) {
                        null -> putNull(k)
                        is Boolean -> putBoolean(k, v)
                        is Int -> putInt(k, v)
                        is Double -> putDouble(k, v)
                        is String -> putString(k, v)
                        else -> putString(k, v.toString())
                    }
                }
            }



            Log.d("[EventEmitter]", "emit: event=$event dataKeys=${data.keys}")

            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, payload)


    }
}
