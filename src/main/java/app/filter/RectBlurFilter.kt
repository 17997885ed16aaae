/*
 * Pixelates a rectangle kept in fractions of the image; its pixel bounds are both the averaged
 * area and the clip.
 */
package app.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import com.zaldevo.quickblur.util.SerializableRectFContainer

/**
 * Pixelates a rectangle given in fractions 0..1 of the image.
 */
class RectBlurFilter(rect: RectF, scale: Float) : BlurOperation(scale) {
    /**
     * RectF(rect) copies, so later changes to the caller's rect leave this edit alone.
     */
    private val container = SerializableRectFContainer(RectF(rect))

    override fun boundsFor(bitmap: Bitmap): Rect = with(container.rect) {
        pixelBounds(bitmap, left, top, right, bottom)
    }

    override fun clip(canvas: Canvas, bitmap: Bitmap) {
        canvas.clipRect(boundsFor(bitmap))
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
