/*
 * Pixelates a freehand area: the bounding box of the path's points picks the pixels to average,
 * and clipping to the scaled outline keeps blocks inside it.
 */
package app.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

/**
 * Pixelates inside the closed shape of a PointPath.
 */
class PathFilter(private val path: PointPath, scale: Float) : BlurOperation(scale) {

    /**
     * With no points every bound is 0, so the area is empty.
     */
    override fun boundsFor(bitmap: Bitmap): Rect =
        pixelBounds(bitmap, path.minX, path.minY, path.maxX, path.maxY)

    override fun clip(canvas: Canvas, bitmap: Bitmap) {
        canvas.clipPath(path.toPath(bitmap.width, bitmap.height))
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
