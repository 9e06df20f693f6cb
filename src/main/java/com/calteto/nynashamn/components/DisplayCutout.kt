/*
 * Exposes to React Native JavaScript a promise-based query for the screen's display cutouts.
 * getRects reads the current activity's root window insets, converts each cutout bounding
 * rectangle from pixels to density-independent units using the density helper, and resolves an
 * array of maps. It resolves null when there is no activity, an empty array below API 28 or
 * without a cutout, and rejects on any exception.
 */
package com.calteto.nynashamn.components

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout as AndroidDisplayCutout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DisplayCutout(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "DisplayCutout"

    @ReactMethod
    fun getRects(promise: Promise) {
        try {
            val activity = reactApplicationContext.currentActivity
            if (activity == null) {
                // Resolves null, not an empty array, so callers can tell a missing activity apart
                // from a screen without a cutout.
                promise.resolve(null)
                return
            }

            // May be null when the decor view is not attached; the safe call below then yields no
            // cutout and an empty array.
            val rootInsets = activity.window.decorView.rootWindowInsets
            val rects = Arguments.createArray()

            // displayCutout is only available API 28+
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                promise.resolve(rects)  // return empty array below API 28
                return
            }

            val density = getDisplayDensity(activity)

            val cutout: AndroidDisplayCutout? = rootInsets?.displayCutout

            if (cutout != null) {
                val boundingRects: List<Rect> = cutout.boundingRects

                for (rect in boundingRects) {
                    val r = Arguments.createMap().apply {
                        // Pixels divided by density give dp; for example a bottom of 84 px at
                        // density 2.625 becomes 32.0.
                        putDouble("top", rect.top.toDouble() / density)
                        putDouble("bottom", rect.bottom.toDouble() / density)
                        putDouble("left", rect.left.toDouble() / density)
                        putDouble("right", rect.right.toDouble() / density)
                        // Holds the rectangle's width, right minus left, in dp.
                        putDouble("diameter", (rect.right - rect.left).toDouble() / density)
                    }
                    rects.pushMap(r)
                }
            }

            promise.resolve(rects)
        } catch (e: Exception) {
            promise.reject("E_CUTOUT", e)
        }
    }

    // accurate density depending on the android api version
    private fun getDisplayDensity(activity: Activity): Float {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.resources.displayMetrics.density
        } else {
            getDisplayDensityLegacy(activity)
        }
    }

    private fun getDisplayDensityLegacy(activity: Activity): Float {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.density
    }
}
