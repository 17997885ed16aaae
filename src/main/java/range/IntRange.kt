/*
 * Closed integer range with step 1. All empty ranges compare equal and hash to -1, while non-empty
 * ranges compare by first and last.
 */
package range

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    override fun equals(other: Any?): Boolean {
        return other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)
    }

    override fun hashCode(): Int {
        // For example, 2..5 hashes to 31 * 2 + 5 = 67.
        return if (isEmpty()) -1 else 31 * first + last
    }

    override fun isEmpty(): Boolean = first > last

    override fun toString(): String = "$first..$last"

    companion object {
        private val EMPTY = IntRange(1, 0)
    }
}
