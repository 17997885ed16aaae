package app.filter

import android.graphics.Bitmap
import bitmap.ImageUtils
import java.io.Serializable

/**
 * The committed edits in the order they were made.
 */
class FilterStack : Serializable {
    private val actions = ArrayList<BlurOperation>()

    fun addAction(action: BlurOperation) {
        actions.add(action)
    }

    /**
     * Drops the last count edits, or all of them when there are fewer.
     */
    fun pop(count: Int) {
        repeat(minOf(count, actions.size)) { actions.removeAt(actions.size - 1) }
    }

    fun clear() {
        actions.clear()
    }

    fun copy(): FilterStack = FilterStack().also { it.actions.addAll(actions) }

    /**
     * Replays every edit; each reads current, which holds the edits before it, so both bitmaps
     * end with all of them.
     */
    fun apply(current: Bitmap, working: Bitmap) {
        for (action in actions) {
            action.applyTo(current, working)
            ImageUtils.draw(working, current, action.boundsFor(current))
        }
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
