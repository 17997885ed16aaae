/*
 * Shows the image sources as collapsible sections, each a title header followed by that source's
 * images. setImages rebuilds all sections with a collapsed limit of two rows. toggleExpanded and
 * getSection map an adapter position to its owning section. The item type at each position decides
 * whether a title or image holder is created and bound.
 */
package com.zaldevo.quickblur.ui.main

import android.view.ViewGroup
import com.zaldevo.quickblur.sectionadapter.SectionAdapter
import com.zaldevo.quickblur.ui.view.BaseItemViewHolder
import app.model.ImageItem
import app.model.ListItem
import app.model.TitleItem

class MainAdapter : SectionAdapter<ListItem, BaseItemViewHolder<ListItem>>() {

    init {
        // Stable ids let RecyclerView match holders across the range inserts and removals a
        // section sends when it expands or collapses.
        setHasStableIds(true)
    }

    fun setImages(images: List<MainViewModel.ImageSource>, columns: Int) {
        clearSections()
        // Collapsed sections show two rows, e.g. 3 columns gives at most 6 images before
        // expanding.
        val max = columns * 2
        images.forEach {
            addSection(ImageSourceSection(it, max))
        }
    }

    fun toggleExpanded(position: Int) {
        val section = locateItem(position).first as ImageSourceSection
        section.setSelected(!section.isSelected)
    }

    fun getSection(position: Int): TitleItem? {
        val section = locateItem(position).first as ImageSourceSection
        return section.headerItem
    }

    companion object {
        const val VIEW_TYPE_IMAGE = 1
        const val VIEW_TYPE_TITLE = 2
    }

    /**
     * Types match those returned by getItemViewType; any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemViewHolder<ListItem> {
        return when (viewType) {
            VIEW_TYPE_TITLE -> TitleViewHolder.create(parent)
            VIEW_TYPE_IMAGE -> ImageViewHolder.create(parent)
            else -> throw IllegalArgumentException()
        } as BaseItemViewHolder<ListItem>
    }


    override fun onBindViewHolder(holder: BaseItemViewHolder<ListItem>, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.bind(getItem(position))
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when (item) {
            is ImageItem -> {
                VIEW_TYPE_IMAGE
            }
            is TitleItem -> {
                VIEW_TYPE_TITLE
            }
            else -> throw IllegalArgumentException()
        }
    }
}
