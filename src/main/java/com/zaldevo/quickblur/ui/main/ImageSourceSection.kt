package com.zaldevo.quickblur.ui.main

import com.zaldevo.quickblur.sectionadapter.HeaderSection
import app.model.ListItem
import app.model.TitleItem

/**
 * A section of images from one source, headed by a title item
 * @param source The source for the section
 * @param maxCount The maximum number of items to display when not expanded
 * @param selected If the section should be expanded
 */
class ImageSourceSection(private val source: MainViewModel.ImageSource, private val maxCount: Int, selected: Boolean = false) :
    HeaderSection<ListItem>(TitleItem(source.sourceName, source.images.size > maxCount)) {
    private val sourceName: String = source.sourceName
    private var selected: Boolean = false

    init {
        setSelected(selected)
        updateItems(false)
    }

    val isSelected: Boolean
        get() = selected

    val headerItem: TitleItem?
        get() = getHeader() as? TitleItem

    /**
     * Derived from the source name, so sources with the same name share an id.
     */
    override val itemId: Long
        get() = source.sourceName.hashCode().toLong()

    fun setSelected(newValue: Boolean) {
        if (selected != newValue) {
            selected = newValue
            updateItems(true)
        }
    }

    private fun updateItems(update: Boolean) {
        // Positions are section-relative: with one header and maxCount 6, hidden items start at 7,
        // and 10 images end at 11.
        val start = getHeaderCount() + maxCount
        val end = getHeaderCount() + source.images.size
        if (selected) {
            replaceItems(source.images, false)
            if (update) {
                notifyItemRangeInserted(start, end - start)
                notifyItemChanged(start - 1)
            }
        } else {
            val size = source.images.size
            val visibleItems = source.images.take(maxCount).toMutableList()
            // The last visible image shows an overlay hinting at more images
            if (visibleItems.size == maxCount && size > maxCount) {
                // copy leaves the source item untouched, so the expanded list shows it without the
                // overlay.
                visibleItems[maxCount - 1] = visibleItems[maxCount - 1].copy(showMoreOverlay = true)
                notifyItemChanged(start - 1)
            }
            replaceItems(visibleItems, false)
            if (update) {
                notifyItemRangeRemoved(start, end - start)
            }
        }

        // The header carries the expansion state so the title can reflect it.
        headerItem?.let { setHeader(it.copy(expanded = selected)) }
        if (update) {
            notifyItemChanged(0)
        }
    }
}
