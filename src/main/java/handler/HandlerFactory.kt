/*
 * Builds a Handler for a looper, optionally asynchronous so that its messages are not held back by
 * sync barriers, and exposes a main-thread dispatcher built from such a handler. On P and later an
 * async handler comes from reflective access to createAsync, and before that from the hidden
 * three-argument constructor. When that constructor is missing, a plain Handler is returned.
 */
@file:JvmName("HandlerFactory")

package handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

@Volatile
@Suppress("DEPRECATION")
private var choreographer: Choreographer? = null

fun createHandler(looper: Looper, async: Boolean): Handler {
    // A handler that is not async, or one made before Jelly Bean, is always a plain Handler.
    if (!async || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        return Handler(looper)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Handler::class.java
            .getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, looper) as Handler
    } else {
        val constructor: Constructor<Handler> = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java, Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
            return Handler(looper)
        }

        // The third argument true asks for an asynchronous handler.
        return constructor.newInstance(looper, null, true)
    }
}

/**
 * Null if building the handler throws, for example when the reflective call fails.
 */
@JvmField
val Main: HandlerDispatcher? = kotlin.runCatching {
    HandlerContext(createHandler(Looper.getMainLooper(), true))
}.getOrNull()
