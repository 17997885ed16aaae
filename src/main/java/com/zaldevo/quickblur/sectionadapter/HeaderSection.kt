/*
 * A section that puts a header value at position 0 and its items after it, and counts as empty
 * while it has no items. Positions are shifted by one for the header, and header or item changes
 * are reported through the inherited notify methods.
 */
package com.zaldevo.quickblur.sectionadapter

open class HeaderSection<T>(private var header: T) : Section<T>() {
    private val items: MutableList<T> = mutableListOf()
    protected fun getHeader(): T {
        return header
    }

    protected fun setHeader(header: T) {
        this.header = header
        // The header always sits at position 0, so that is the row reported as changed.
        notifyItemChanged(0)
    }

    private fun hasItems(): Boolean {
        return items.size >= 1
    }

    override fun getItem(position: Int): T {
        if (position == 0) {
            return getHeader()
        }
        // Position 1 maps to items[0].
        return items[position - 1]
    }

    // The header is only counted while there are items below it
    override fun getCount(): Int {
        return if (!items.isEmpty()) items.size + 1 else 0
    }

    fun getHeaderCount(): Int {
        return if (hasItems()) 1 else 0
    }

    fun replaceItems(newItems: Collection<T>, notifyChanges: Boolean) {
        var oldSize = items.size
        items.clear()
        if (oldSize > 0 && notifyChanges) {
            // One is added for the header row, which disappears along with the items, e.g. 3 old
            // items remove positions 0 through 3.
            oldSize++
            notifyItemRangeRemoved(0, oldSize)
        }
        items.addAll(newItems)
        // getCount includes the header, so 2 new items insert 3 rows at 0, while an empty
        // collection inserts nothing.
        if (getCount() > 0 && notifyChanges) {
            notifyItemRangeInserted(0, getCount())
        }
    }
}
