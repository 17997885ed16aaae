package com.zaldevo.quickblur.ui.filter

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import app.filter.BlurOperation
import app.filter.FilterStack
import bitmap.ImageUtils
import bitmap.bounds
import java.util.concurrent.Semaphore

/**
 * Runs the blur loop. requestPermit wakes the loop for each request. outputPermit is held for a
 * whole drawing cycle, so applyToOutput never sees output half drawn.
 */
internal class BlurThread(
    private val original: Bitmap,
    private var current: Bitmap,
    private val working: Bitmap,
    private val output: Bitmap,
    private val callback: OutputCallback,
    private val stack: FilterStack
) : Thread() {

    private var running = false
    private var pendingOp: BlurOperation? = null
    private var activeOp: BlurOperation? = null
    private var replaceCurrent = false
    /**
     * 1000 / 30 truncates to 33 ms per cycle, about 30 frames a second.
     */
    private val updatePeriod: Long = 1000L / 30L
    private val main = Handler(Looper.getMainLooper())
    private var fullRedraw = true
    private val lock = Any()
    private val requestPermit = Semaphore(1)
    private val outputPermit = Semaphore(1)

    private fun invokeCallback() {
        callback.onBlurred(output)
    }

    fun reset() {
        synchronized(lock) {
            pendingOp = null
            stack.clear()
            fullRedraw = true
            requestPermit.release()
        }
    }

    fun applyToOutput(block: (Bitmap) -> Unit) {
        // Without a permit here, the function can execute while the current
        // stack operation is being applied to the current and output bitmaps,
        // potentially causing a race condition
        outputPermit.acquire()
        val result = runCatching {
            block(output)
        }
        outputPermit.release()
        // The permit is released before rethrowing, so a failing block cannot stall the loop.
        result.exceptionOrNull()?.let { throw it }
    }

    fun submit(op: BlurOperation, replaceCurrent: Boolean = false) {
        synchronized(lock) {
            // Don't let this new blur overwrite whatever else we were waiting to show to the UI
            if (this.replaceCurrent && this.pendingOp != null) {
                // The earlier op was marked to replace current but the loop had not taken it yet.
                // It goes onto the stack, with a full redraw, so the new op does not discard it.
                stack.addAction(this.pendingOp!!)
                fullRedraw = true
            }

            pendingOp = op
            this.replaceCurrent = replaceCurrent
            requestPermit.release()
        }
    }

    fun setRunning(flag: Boolean) {
        if (running != flag) {
            running = flag
            if (!running) {
                // Both permits are released so a loop blocked in acquire can wake, see running as
                // false and exit. Bitmaps are recycled only after join returns.
                requestPermit.release()
                outputPermit.release()
                try {
                    join()
                    original.recycle()
                    current.recycle()
                    output.recycle()
                } catch (e: InterruptedException) {
                    // Can't do much here, so just print an error
                    e.printStackTrace()
                }
            } else {
                start()
            }
        }
    }

    fun seekHistory(count: Int) {
        synchronized(lock) {
            stack.pop(count)
            fullRedraw = true
            requestPermit.release()
        }
    }

    override fun run() {
        super.run()
        while (running) {
            // Blocks until submit, reset, seekHistory or a stop releases a permit.
            requestPermit.acquire()
            outputPermit.acquire()

            // First get our image of the currently available op and the
            // FilterStack copy, then release the lock to trust that those
            // fields will not be modified by other threads
            val op: BlurOperation?
            val active: BlurOperation?
            val playback: FilterStack
            val redraw: Boolean
            val replace: Boolean
            synchronized(lock) {
                op = pendingOp
                active = activeOp
                playback = stack.copy()
                redraw = fullRedraw
                replace = replaceCurrent

                // If we want to replace the current image, readd to the FilterStack and don't run an active op
                if (replaceCurrent && op != null) {
                    pendingOp = null
                    stack.addAction(op)
                    activeOp = null
                } else {
                    activeOp = op
                }
                fullRedraw = false
                replaceCurrent = false
            }

            // Nothing to draw: this cycle only sleeps for one update period.
            if (op == null && !redraw) {
                try {
                    sleep(updatePeriod)
                } catch (e: InterruptedException) {
                    // Not really sure why this would be interrupted. Just print
                    // an error and forget about it
                    e.printStackTrace()
                }
            } else {
                val area = Rect()
                val restoredArea: Rect

                // If we're just starting out, reapply the entire
                // FilterStack. Otherwise, just handle the active op
                if (redraw) {
                    ImageUtils.draw(original, current)
                    ImageUtils.draw(original, working)
                    playback.apply(current, working)
                    restoredArea = current.bounds()
                } else if (active != null) {
                    // Copies back from current only the area the previous preview touched, undoing
                    // that preview in working.
                    restoredArea = active.boundsFor(current)
                    ImageUtils.draw(current, working, restoredArea)
                } else {
                    ImageUtils.draw(current, working)
                    restoredArea = current.bounds()
                }
                // area starts empty, so the union equals restoredArea.
                area.union(restoredArea)

                val startTime = System.currentTimeMillis()
                op?.let { op ->
                    op.applyTo(current, working)
                    val operationArea = op.boundsFor(output)
                    area.union(operationArea)
                    // Replacing bakes the op's result into current, so later previews build on it.
                    if (replace)
                        ImageUtils.draw(working, current, operationArea)
                }
                // Only the changed area is copied into output.
                ImageUtils.draw(working, output, area)

                // Hand the finished output to the callback on the main thread
                main.post(::invokeCallback)

                // Last thing to be done this cycle - if there's still time left, let the
                // thread sleep
                val elapsed = System.currentTimeMillis() - startTime
                if (elapsed < updatePeriod) {
                    try {
                        sleep(updatePeriod - elapsed)
                    } catch (e: InterruptedException) {
                        // Not really sure why this would be interrupted. Just print
                        // an error and forget about it
                        e.printStackTrace()
                    }
                }
            }

            outputPermit.release()
        }
    }

    fun interface OutputCallback {
        fun onBlurred(bitmap: Bitmap)
    }
}
