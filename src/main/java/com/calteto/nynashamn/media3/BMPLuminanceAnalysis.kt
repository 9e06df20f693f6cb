/*
 * Splits a bitmap by rows into a top quarter, a middle half and a bottom quarter, and computes the
 * average luma, 0 to 255, of each band. The constructor copies all pixels once, sums weighted RGB
 * per band, then divides. Alpha is ignored.
 */
package com.calteto.nynashamn.media3

import android.graphics.Bitmap

class BMPLuminanceAnalysis(private val bitmap: Bitmap) {

    private val width: Int = bitmap.width
    private val height: Int = bitmap.height
    private val pixels = IntArray(width * height)

    val lumaTop: Int
    val lumaMid: Int
    val lumaBot: Int

    private val sums = LongArray(3)
    private val cnts = IntArray(3)

    /**
     * With height 10, rows 0 to 1 are top, 2 to 6 middle and 7 to 9 bottom; height 1 leaves top
     * and middle empty.
     */
    private val topFinal = (height * 0.25).toInt()
    private val botBegin = (height * 0.75).toInt()

    /**
     * Must stay below the fields above, because properties and init blocks run in declaration
     * order and the sums and band limits have to exist first.
     */
    init {
        // Fetch all pixels in bitmap
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Compute lumas per region
        processRange(0 until topFinal, 0)
        processRange(topFinal until botBegin, 1)
        processRange(botBegin until height, 2)

        // Compute average, 0 for empty regions
        lumaTop = try { (sums[0] / cnts[0]).toInt() } catch (e: ArithmeticException) { 0 }
        lumaMid = try { (sums[1] / cnts[1]).toInt() } catch (e: ArithmeticException) { 0 }
        lumaBot = try { (sums[2] / cnts[2]).toInt() } catch (e: ArithmeticException) { 0 }
    }

    private fun processRange(rows: IntRange, bucket: Int) {
        for (row in rows) {
            val rowOffset = row * width
            for (col in 0 until width) {
                val pixel = pixels[rowOffset + col]
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF

                sums[bucket] += (0.299 * r + 0.587 * g + 0.114 * b).toLong()
                cnts[bucket]++
            }
        }
    }
}
