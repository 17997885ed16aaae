package app.filter

import android.graphics.Path
import java.io.Serializable

/**
 * The points of a freehand shape in fractions 0..1 of the image; android.graphics.Path is not
 * Serializable, so the points are kept and the Path is made for a given image size.
 */
class PointPath : Serializable {
    private val xs = ArrayList<Float>()
    private val ys = ArrayList<Float>()

    fun addPoint(x: Float, y: Float) {
        xs.add(x)
        ys.add(y)
    }

    fun copy(): PointPath = PointPath().also {
        it.xs.addAll(xs)
        it.ys.addAll(ys)
    }

    internal val minX get() = xs.minOrNull() ?: 0f
    internal val minY get() = ys.minOrNull() ?: 0f
    internal val maxX get() = xs.maxOrNull() ?: 0f
    internal val maxY get() = ys.maxOrNull() ?: 0f

    /**
     * The closed shape through the points, scaled to width by height pixels.
     */
    internal fun toPath(width: Int, height: Int): Path = Path().apply {
        for (i in xs.indices) {
            if (i == 0) moveTo(xs[i] * width, ys[i] * height) else lineTo(xs[i] * width, ys[i] * height)
        }
        close()
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
