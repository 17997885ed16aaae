/*
 * Pairs a view with a flag for subtracting padding. Two resolvers are equal when both the view and
 * the flag match.
 */
package coil.size

import android.view.View

internal class RealViewSizeResolver<T : View>(
    override val view: T,
    override val subtractPadding: Boolean
) : ViewSizeResolver<T> {

    override fun toString(): String {
        return "RealViewSizeResolver(view=$view, subtractPadding=$subtractPadding)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is RealViewSizeResolver<*>) return false
        return view == other.view && subtractPadding == other.subtractPadding
    }

    override fun hashCode(): Int {
        var result = view.hashCode()
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the flag changes the hash.
        result = 31 * result + subtractPadding.hashCode()
        return result
    }
}
