/*
 * Geometry helpers for touch handling and image layout, plus two launchers that hand an image Uri
 * to other apps. distance and pointDistance give the straight-line distance, midpoint truncates to
 * integer pixels, and fitScale picks the scale at which an image fits the view space left after
 * the offsets. The share and view calls return whether an activity could be started.
 */
package com.zaldevo.quickblur

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.PointF
import android.net.Uri
import kotlin.math.sqrt

object ImageUtils {
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        val x = x1 - x2
        // x stays Float, so x * x is computed in Float and is only widened when it is added to the
        // Double y * y.
        val y = (y1 - y2).toDouble()
        return sqrt(x * x + y * y)
    }

    fun pointDistance(start: PointF, end: PointF): Double {
        return distance(start.x, start.y, end.x, end.y)
    }

    fun midpoint(x1: Float, y1: Float, x2: Float, y2: Float): Point {
        val x = (x1 + x2) / 2.0
        val y = (y1 + y2) / 2.0
        // toInt truncates toward zero, e.g. (1, 2) and (2, 3) give (1.5, 2.5), which becomes
        // Point(1, 2).
        return Point(x.toInt(), y.toInt())
    }

    fun fitScale(
        imageWidth: Int,
        imageHeight: Int,
        viewWidth: Int,
        viewHeight: Int,
        offsetX: Float,
        offsetY: Float
    ): Float {
        val widthScale = (viewWidth - offsetX).toDouble() / imageWidth
        val heightScale = (viewHeight - offsetY).toDouble() / imageHeight
        // The smaller ratio wins so both sides fit, e.g. a 200x100 image in a 400x400 view with no
        // offsets gives 2.0 and 4.0, and 2.0 is returned.
        return minOf(widthScale, heightScale).toFloat()
    }

    fun shareImage(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
        }
        // Any exception from startActivity, such as having no matching activity, becomes false
        // instead of propagating.
        return runCatching {
            context.startActivity(
                Intent.createChooser(intent, "Share Image")
            )
        }.isSuccess
    }

    fun viewImage(context: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "image/jpeg")
        }
        return runCatching {
            context.startActivity(
                intent
            )
        }.isSuccess
    }
}
