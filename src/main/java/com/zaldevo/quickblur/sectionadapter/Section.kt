package com.zaldevo.quickblur.sectionadapter

/**
 * A run of rows inside a SectionAdapter; positions are relative to the section's first row, and
 * changes are reported through its observable.
 */
abstract class Section<T> {
    private val observable = SectionObservable()

    /**
     * The section's id, which SectionAdapter mixes into the ids of its rows.
     */
    open val itemId: Long
        get() = 0L

    abstract fun getItem(position: Int): T

    abstract fun getCount(): Int

    open fun getItemId(position: Int): Long = position.toLong()

    fun getSectionId(): Long = itemId

    fun getObservable(): SectionObservable = observable

    fun notifyItemChanged(position: Int) = observable.notifyItemRangeChanged(position, 1)

    fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) =
        observable.notifyItemRangeInserted(positionStart, itemCount)

    fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) =
        observable.notifyItemRangeRemoved(positionStart, itemCount)
}
