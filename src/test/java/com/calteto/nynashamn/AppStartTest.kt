/*
 * Checks under Robolectric that starting the application registers the bundled font files with
 * React Native's font manager, so that a family name plus a style resolves to the expected asset
 * file.
 */
package com.calteto.nynashamn

import android.graphics.Typeface
import com.facebook.react.common.assets.ReactFontManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyTypeface

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The app's start registers each family's faces from its assets. */
    @Test
    fun fontsAreRegisteredUnderTheirFamilyNamesWhenTheAppStarts() {
        val assets = RuntimeEnvironment.getApplication().assets
        // The shadow typeface stores the asset path it was loaded from in its description's
        // familyName, so this helper returns a file path rather than a family name.
        fun file(family: String, style: Int) = Shadow.extract<ShadowLegacyTypeface>(
            ReactFontManager.getInstance().getTypeface(family, style, assets)).fontDescription.familyName
        assertEquals("fonts/FiraSans/FiraSans-Italic.ttf", file("Fira Sans", Typeface.ITALIC))
        assertEquals("fonts/FiraSans/FiraSans-SemiBold.ttf", file("FiraSans-600", Typeface.NORMAL))
        assertEquals("fonts/FiraSans/FiraSans-BlackItalic.ttf", file("FiraSans-900", Typeface.ITALIC))
    }
}
