/*
 * Registers bundled font files with React Native's font manager so that JavaScript styles can
 * refer to them by family name. install loads each weight and its italic from the assets folder
 * under BASE and hands each typeface to set, which stores it under a family name and style. These
 * names only resolve after install has run.
 */
package com.calteto.nynashamn.components

import android.content.Context
import android.graphics.Typeface
import com.facebook.react.common.assets.ReactFontManager

object FontLoader {
  private const val BASE = "fonts/FiraSans/"

  fun install(context: Context) {
    // Family name "FiraSans-###".
    // -100: thin, -200: extralight, -300: light, -400: regular
    set(context, "Fira Sans", Typeface.NORMAL, "${BASE}FiraSans-Regular.ttf")
    set(context, "Fira Sans", Typeface.ITALIC, "${BASE}FiraSans-Italic.ttf")

    set(context, "FiraSans-100", Typeface.NORMAL, "${BASE}FiraSans-Thin.ttf")
    set(context, "FiraSans-100", Typeface.ITALIC, "${BASE}FiraSans-ThinItalic.ttf")

    set(context, "FiraSans-200", Typeface.NORMAL, "${BASE}FiraSans-ExtraLight.ttf")
    set(context, "FiraSans-200", Typeface.ITALIC, "${BASE}FiraSans-ExtraLightItalic.ttf")

    set(context, "FiraSans-300", Typeface.NORMAL, "${BASE}FiraSans-Light.ttf")
    set(context, "FiraSans-300", Typeface.ITALIC, "${BASE}FiraSans-LightItalic.ttf")

    set(context, "FiraSans-400", Typeface.NORMAL, "${BASE}FiraSans-Regular.ttf")
    set(context, "FiraSans-400", Typeface.ITALIC, "${BASE}FiraSans-Italic.ttf")

    set(context, "FiraSans-500", Typeface.NORMAL, "${BASE}FiraSans-Medium.ttf")
    set(context, "FiraSans-500", Typeface.ITALIC, "${BASE}FiraSans-MediumItalic.ttf")

    set(context, "FiraSans-600", Typeface.NORMAL, "${BASE}FiraSans-SemiBold.ttf")
    set(context, "FiraSans-600", Typeface.ITALIC, "${BASE}FiraSans-SemiBoldItalic.ttf")

    set(context, "FiraSans-700", Typeface.NORMAL, "${BASE}FiraSans-Bold.ttf")
    set(context, "FiraSans-700", Typeface.ITALIC, "${BASE}FiraSans-BoldItalic.ttf")

    set(context, "FiraSans-800", Typeface.NORMAL, "${BASE}FiraSans-ExtraBold.ttf")
    set(context, "FiraSans-800", Typeface.ITALIC, "${BASE}FiraSans-ExtraBoldItalic.ttf")

    set(context, "FiraSans-900", Typeface.NORMAL, "${BASE}FiraSans-Black.ttf")
    set(context, "FiraSans-900", Typeface.ITALIC, "${BASE}FiraSans-BlackItalic.ttf")
  }

  /**
   * Style is either Typeface.NORMAL or Typeface.ITALIC here, so each family gets at most two
   * faces.
   */
  private fun set(ctx: Context, family: String, style: Int, assetPath: String) {
    val tf = Typeface.createFromAsset(ctx.assets, assetPath)
    ReactFontManager.getInstance().setTypeface(family, style, tf)
  }
}
