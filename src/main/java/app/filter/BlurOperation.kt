package app.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import java.io.Serializable
import kotlin.math.max
import kotlin.math.min

/**
 * One pixelation edit. scale is the side of a pixel block as a fraction of the image's longer
 * side; the area is given in fractions 0..1 of the image, so the edit fits any copy of it.
 */
abstract class BlurOperation(private val scale: Float) : Serializable {

    /**
     * The area this operation changes, in the bitmap's pixels and inside its bounds.
     */
    abstract fun boundsFor(bitmap: Bitmap): Rect

    /**
     * Limits drawing on canvas, which draws on bitmap, to the operation's shape.
     */
    protected abstract fun clip(canvas: Canvas, bitmap: Bitmap)

    /**
     * Reads the pixels of current and writes the pixelated result into working, inside the
     * operation's shape only. Each block takes the average colour of the pixels it covers.
     */
    fun applyTo(current: Bitmap, working: Bitmap) {
        val area = boundsFor(current)
        if (area.isEmpty) {
            return
        }
        val block = max(1, (scale * max(current.width, current.height)).toInt())
        val width = area.width()
        val height = area.height()
        val pixels = IntArray(width * height)
        current.getPixels(pixels, 0, width, area.left, area.top, width, height)
        for (top in 0 until height step block) {
            for (left in 0 until width step block) {
                fillBlock(pixels, width, left, top, min(width, left + block), min(height, top + block))
            }
        }
        val blocks = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(working)
        clip(canvas, working)
        // SRC replaces the pixels, so a block's averaged alpha is not blended over what lies there.
        canvas.drawBitmap(blocks, area.left.toFloat(), area.top.toFloat(), Paint().apply { xfermode = REPLACE })
        blocks.recycle()
    }

    private fun fillBlock(pixels: IntArray, stride: Int, left: Int, top: Int, right: Int, bottom: Int) {
        val sums = LongArray(4)
        for (y in top until bottom) {
            for (x in left until right) {
                val colour = pixels[y * stride + x]
                for (channel in 0..3) {
                    sums[channel] += (colour ushr (channel * 8) and 0xff).toLong()
                }
            }
        }
        val count = (right - left) * (bottom - top)
        var average = 0
        for (channel in 0..3) {
            average = average or ((sums[channel] / count).toInt() shl (channel * 8))
        }
        for (y in top until bottom) {
            pixels.fill(average, y * stride + left, y * stride + right)
        }
    }

    companion object {
        private const val serialVersionUID = 1L
        private val REPLACE = PorterDuffXfermode(PorterDuff.Mode.SRC)

        /**
         * The pixels of bitmap covered by left, top, right, bottom given as fractions of its size.
         */
        internal fun pixelBounds(bitmap: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Rect {
            val rect = Rect(
                (left * bitmap.width).toInt(),
                (top * bitmap.height).toInt(),
                kotlin.math.ceil(right * bitmap.width).toInt(),
                kotlin.math.ceil(bottom * bitmap.height).toInt()
            )
            if (!rect.intersect(0, 0, bitmap.width, bitmap.height)) {
                rect.setEmpty()
            }
            return rect
        }
    }
}
