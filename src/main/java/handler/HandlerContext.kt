/*
 * Coroutine dispatcher that runs blocks by posting them to an Android Handler. Each instance is
 * paired with an immediate variant that skips posting when the caller is already on the handler's
 * looper thread. Equality and hash depend only on handler identity, so the plain and immediate
 * variants compare equal.
 */
package handler

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

internal class HandlerContext private constructor(
    private val handler: Handler,
    private val name: String?,
    private val invokeImmediately: Boolean
) : HandlerDispatcher() {

    constructor(
        handler: Handler,
        name: String? = null
    ) : this(handler, name, false)

    @Volatile
    private var _immediate: HandlerContext?

    init {
        _immediate = if (invokeImmediately) this else null
    }

    /**
     * For a plain context this builds a partner with invokeImmediately true. That partner's init
     * sets _immediate to itself, so its immediate is itself and the construction does not recurse.
     */
    override val immediate: HandlerContext = _immediate ?: HandlerContext(handler, name, true).also { _immediate = it }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun isDispatchNeeded(context: CoroutineContext): Boolean {
        // A plain context always dispatches, while the immediate variant dispatches only when
        // called from a different looper.
        return !invokeImmediately || Looper.myLooper() != handler.looper
    }

    override fun equals(other: Any?): Boolean = other is HandlerContext && other.handler === handler
    override fun hashCode(): Int = System.identityHashCode(handler)

    @OptIn(InternalCoroutinesApi::class)
    override fun toString(): String = toStringInternalImpl() ?: run {
        val s = name ?: handler.toString()
        if (invokeImmediately) "$s.immediate" else s
    }
}
