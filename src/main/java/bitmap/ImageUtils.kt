/*
 * Groups stateless bitmap helpers: drawing one bitmap onto another with optional clipping, turning
 * two corner points into a rectangle, and finding the largest bitmap size that can be drawn. The
 * size query starts from the canvas limits and lowers them to the GL texture limit, which it reads
 * from a temporary offscreen EGL context that it sets up and tears down within the same call. If
 * any EGL step throws, the canvas limits are returned unchanged.
 */
package bitmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.EGL14
import android.opengl.GLES10
import android.util.Size
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import kotlin.math.max
import kotlin.math.min

object ImageUtils {
    /**
     * Draws from at the top-left of to. When rect is given, pixels of to outside it stay
     * untouched, and because the Canvas is made on each call the clip never carries over.
     */
    fun draw(from: Bitmap, to: Bitmap, rect: Rect? = null) {
        val canvas = Canvas(to)
        if (rect != null) {
            canvas.clipRect(rect)
        }
        canvas.drawBitmap(from, 0.0f, 0.0f, null)
    }

    fun toRectF(
        first: PointF,
        second: PointF
    ): RectF {
        // The order of the points does not matter; for example (5,8) and (2,3) give left 2, top 3,
        // right 5, bottom 8.
        return RectF(
            min(first.x, second.x),
            min(first.y, second.y),
            max(first.x, second.x),
            max(first.y, second.y)
        )
    }

    /**
     * Each dimension ends up as the smaller of the canvas limit and GL_MAX_TEXTURE_SIZE; for
     * example a canvas limit of 16384 and a texture limit of 4096 give 4096.
     */
    fun getMaxBitmapSize(): Size {
        val canvas = Canvas()
        var maxWidth = canvas.maximumBitmapWidth
        var maxHeight = canvas.maximumBitmapHeight
        val maxSize = try {
            val egl = EGLContext.getEGL() as EGL10
            val display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            egl.eglInitialize(display, version)
            val attributes = intArrayOf(
                EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val configSize = IntArray(1)
            egl.eglChooseConfig(display, attributes, configs, 1, configSize)
            val eglConfig = configs[0]
            val surfaceAttribs = intArrayOf(
                EGL10.EGL_WIDTH, 64,
                EGL10.EGL_HEIGHT, 64,
                EGL10.EGL_NONE
            )
            // glGetIntegerv reads from whatever context is current on this thread, so a GLES 1
            // context is made current on a small pbuffer surface before the query.
            val eglSurface = egl.eglCreatePbufferSurface(display, eglConfig, surfaceAttribs)
            val contextAttribs = IntArray(3)
            contextAttribs[0] = EGL14.EGL_CONTEXT_CLIENT_VERSION
            contextAttribs[1] = 1
            contextAttribs[2] = EGL10.EGL_NONE
            val eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs)
            egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
            val maxSize = IntArray(1)
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0)
            // Unbinds before destroying the surface and context, so the thread is left with no
            // current context afterwards.
            egl.eglMakeCurrent(
                display, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT
            )
            egl.eglDestroySurface(display, eglSurface)
            egl.eglDestroyContext(display, eglContext)
            egl.eglTerminate(display)
            maxSize[0]
        } catch (ignored: Exception) {
            // Any failure yields null, which leaves both canvas limits as they are in the checks
            // below.
            null
        }
        // When maxSize is null the value is compared with itself, so the test fails and maxHeight
        // keeps its value.
        if (maxHeight > maxSize ?: maxHeight) {
            maxHeight = maxSize ?: maxHeight
        }
        if (maxWidth > maxSize ?: maxWidth) {
            maxWidth = maxSize ?: maxWidth
        }
        return Size(maxWidth, maxHeight)
    }
}
