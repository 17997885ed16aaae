/*
 * Resolves an image size from the screen's current pixel dimensions, read from the context's
 * display metrics on every call. Two resolvers are equal when they wrap the same context.
 */
package coil.size

import android.content.Context

/**
 * Measures the display's width and height.
 */
class DisplaySizeResolver(private val context: Context) : SizeResolver {

    override suspend fun size(): Size {
        val displayMetrics = context.resources.displayMetrics
        return PixelSize(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    override fun equals(other: Any?) = this === other || other is DisplaySizeResolver && context == other.context

    override fun hashCode() = context.hashCode()

    override fun toString() = "DisplaySizeResolver(context=$context)"
}
