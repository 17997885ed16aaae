/*
 * Image view that users pan with one finger, pinch to zoom, and double tap to fit. onTouchEvent
 * stores the last pointer positions and passes each event to applyGesture. applyGesture changes
 * scale and translation, then rebuilds the image matrix through computeMatrix, which also clamps
 * both. FitToViewRunnable sets the same scale and translation through the companion functions.
 */
package com.zaldevo.quickblur.ui.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.OneShotPreDrawListener
import com.zaldevo.quickblur.ImageUtils
import kotlin.math.max
import kotlin.math.min

class ResizableImage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    private var translateX = 0f
    private var translateY = 0f
    /**
     * Last seen position of the first pointer. It is null between gestures.
     */
    private var firstPointer: PointF? = null
    private var secondPointer: PointF? = null
    /**
     * Zoom factor. computeMatrix clamps it to 0.1 to 8.
     */
    private var scale = 1f
    /**
     * The same Matrix instance is reset and returned on each computeMatrix call.
     */
    private val matrix = Matrix()
    private val gestureDetector: GestureDetector

    init {
        // The image matrix only takes effect with the MATRIX scale type.
        scaleType = ImageView.ScaleType.MATRIX
        gestureDetector = GestureDetector(getContext(), GestureListener())
    }

    // Clamps the zoom and keeps at least 100px of the image inside the view.
    private fun computeMatrix(): Matrix {
        matrix.reset()
        scale = max(0.1f, min(8f, scale))
        matrix.postScale(scale, scale)
        // For a 1000 px wide drawable at scale 2 in a 500 px view, translateX is held within -1800
        // to 300.
        translateX = max(
            -(drawable.intrinsicWidth - 100f) * scale,
            min(width - scale * 100f, translateX)
        )
        translateY = max(
            -(drawable.intrinsicHeight - 100f) * scale,
            min(height - scale * 100f, translateY)
        )
        matrix.postTranslate(translateX, translateY)
        return matrix
    }

    // Two pointers zoom around their midpoint, one pointer drags the image.
    private fun applyGesture(e: MotionEvent, first: PointF, second: PointF?) {
        // Every event also goes to the detector, so double taps are seen during pans.
        gestureDetector.onTouchEvent(e)
        when {
            e.pointerCount > 1 && second != null -> {
                val imageMidPoint: Point = ImageUtils.midpoint(
                    toImageX(e.x),
                    toImageY(e.y),
                    toImageX(e.getX(1)),
                    toImageY(e.getY(1))
                )
                // Uses the stored positions from the previous event, so delta is the change in
                // spread since then.
                val originalDistance = ImageUtils.pointDistance(first, second).toFloat()
                if (originalDistance == 0f) {
                    return
                }
                val newDistance = ImageUtils.distance(e.x, e.y, e.getX(1), e.getY(1)).toFloat()
                // The pointers moving from 100 to 150 px apart give a delta of 1.5.
                val delta: Float = newDistance / originalDistance
                // Zoom is only applied while moving toward the allowed range. The result can
                // overshoot and is then clamped in computeMatrix.
                if (delta > 1 && scale < 8 || delta < 1 && scale > 0.1f) {
                    val originalHeight: Float = drawable.intrinsicHeight * scale
                    val originalWidth: Float = drawable.intrinsicWidth * scale
                    scale *= delta
                    val newHeight: Float = drawable.intrinsicHeight * scale
                    val newWidth: Float = drawable.intrinsicWidth * scale
                    // proportionX works out to midpoint.x divided by the intrinsic width. With
                    // width 1000, midpoint 250 and scale going from 1 to 2, translateX drops by
                    // 250.
                    val proportionX: Double =
                        1.0 - (drawable.intrinsicWidth - imageMidPoint.x).toDouble() / drawable.intrinsicWidth
                    val proportionY: Double =
                        1.0 - (drawable.intrinsicHeight - imageMidPoint.y).toDouble() / drawable.intrinsicHeight
                    translateX += ((originalWidth - newWidth) * proportionX).toInt()
                    translateY += ((originalHeight - newHeight) * proportionY).toInt()
                } else {
                    return
                }
            }
            e.pointerCount == 1 -> {
                // Drag offset since the previous event on the first pointer.
                val dx = e.x - first.x
                val dy = e.y - first.y
                translateX += dx
                translateY += dy
            }
            else -> {
                return
            }
        }

        imageMatrix = computeMatrix()
        invalidate()
    }

    private fun applyCenterTranslation(centerScale: Float) {
        // Centers the drawable at the given scale inside the view's current width and height.
        translateX = (width - drawable.intrinsicWidth * centerScale) / 2f
        translateY = (height - drawable.intrinsicHeight * centerScale) / 2f
    }

    fun scheduleFitToView(): OneShotPreDrawListener {
        // Fits on the next pre-draw pass, after layout has given the view a measured size, and
        // runs only once.
        return OneShotPreDrawListener.add(this, FitToViewRunnable(this, this))
    }

    fun toImageCoords(point: PointF, x: Float, y: Float) {
        // Gives the point as fractions of the drawable's size, 0 to 1 inside the image.
        point.set(
            toImageX(x) / drawable.intrinsicWidth,
            toImageY(y) / drawable.intrinsicHeight
        )
    }

    /**
     * Reverses the matrix. With scale 2 and translateX 100, view x 300 maps to image x 100.
     */
    fun toImageX(x: Float) = x * (1 / scale) - translateX * (1 / scale)

    fun toImageY(y: Float) = y * (1 / scale) - translateY * (1 / scale)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only seeded on the first event of a gesture, so the previous position survives for
        // computing the delta.
        firstPointer = firstPointer ?: PointF(event.x, event.y)
        secondPointer = secondPointer ?: if (event.pointerCount > 1) PointF(event.getX(1), event.getY(1)) else null
        applyGesture(event, firstPointer!!, secondPointer)
        // Stored after the gesture is applied, so the next event measures movement from here.
        firstPointer?.set(event.x, event.y)
        if (event.pointerCount > 1) {
            secondPointer = PointF(event.getX(1), event.getY(1))
        }
        // Any lifted pointer or a cancel ends the gesture, so the next event reseeds both positions.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_UP || event.action == MotionEvent.ACTION_UP ||
            event.actionMasked == MotionEvent.ACTION_CANCEL) {
            firstPointer = null
            secondPointer = null
        }
        // Consumes every event so the view receives the rest of the gesture.
        return true
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            scheduleFitToView()
            return super.onDoubleTap(e)
        }
    }

    companion object {
        /**
         * Exposes private scale and translation to FitToViewRunnable.
         */
        fun getTransform(image: ResizableImage) = image.computeMatrix()
        fun applyCenterTranslation(image: ResizableImage, centerScale: Float) = image.applyCenterTranslation(centerScale)
        fun setScale(image: ResizableImage, scale: Float) {
            image.scale = scale
        }

        fun getScale(image: ResizableImage) = image.scale
    }
}
