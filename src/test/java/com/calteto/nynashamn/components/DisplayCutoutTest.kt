/*
 * Exercises the DisplayCutout module the way JavaScript reaches it, through the app's React
 * context, first with no current activity and then after an activity resumes.
 */
package com.calteto.nynashamn.components

import android.app.Activity
import com.calteto.nynashamn.MainApplication
import com.calteto.nynashamn.stubs.StubPromise
import com.facebook.react.bridge.ReadableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DisplayCutoutTest {
    /** Null without an activity, the (here empty) rects with one. */
    @Test
    fun getRectsGivesNullWithoutAnActivityAndAnArrayWithOne() {
        val js = (RuntimeEnvironment.getApplication() as MainApplication).reactHost.currentReactContext!!
        val cutout = js.getNativeModule("DisplayCutout") as DisplayCutout
        // Without a current activity the promise gets neither an error code nor a value.
        val none = StubPromise().also { cutout.getRects(it) }
        assertNull(none.errorCode)
        assertNull(none.value)

        // onHostResume makes the Robolectric activity the context's current activity, which
        // getRects reads. Its window has no cutout, so the array comes back empty.
        js.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        val rects = StubPromise().also { cutout.getRects(it) }.value as ReadableArray
        assertEquals(0, rects.size())
    }
}
