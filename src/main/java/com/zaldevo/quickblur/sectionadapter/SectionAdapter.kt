/*
 * A RecyclerView adapter that joins an ordered list of sections into one flat list of positions.
 * Each added section gets a SectionDataObserver that turns the section's local change events into
 * adapter positions by adding sectionStart. locateItem maps positions the other way, from a flat
 * position to a section and a local index. Clicks from bound holders go through one shared
 * listener to the optional item click listener.
 */
package com.zaldevo.quickblur.sectionadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zaldevo.recyclerviewsquire.ClickableViewHolder

abstract class SectionAdapter<T, V : ClickableViewHolder> : RecyclerView.Adapter<V>() {
    /**
     * Each section is stored with its observer so that the same observer can be unregistered
     * later.
     */
    private val sections: MutableList<Pair<Section<T>, SectionDataObserver>> = mutableListOf()
    private var itemClickListener: OnItemClickListener<T, V>? = null

    private val innerClickListener: ClickableViewHolder.OnClickListener = object : ClickableViewHolder.OnClickListener {
        override fun onClick(view: View, adapterPosition: Int) {
            onItemClick(view, adapterPosition)
        }
    }
    override fun onBindViewHolder(holder: V, position: Int) {
        // Only the click wiring happens here; subclass bindings depend on this call for clicks to
        // reach onItemClick.
        holder.setClickListener(innerClickListener)
    }
    protected open fun onItemClick(view: View, position: Int) {
        if (itemClickListener != null) {
            // position is the flat adapter position; getItem or locateItem turn it into an item.
            itemClickListener!!.onItemClick(this, view, position)
        }
    }

    fun addSection(section: Section<T>, index: Int = sections.size) {
        val dataObserver = SectionDataObserver(section)
        sections.add(index, Pair(section, dataObserver))
        // Once registered, the section's later changes are forwarded, and the insert below counts
        // the items the section already has.
        section.getObservable().registerObserver(dataObserver)
        // Reported at the section's own start, which lies before the end when index does.
        notifyItemRangeInserted(sectionStart(section), section.getCount())
    }

    fun clearSections() {
        // A copy is iterated, so the observers are unregistered after sections is already empty.
        val oldSections = ArrayList(sections)
        sections.clear()
        for (s in oldSections) {
            s.first.getObservable().unregisterObserver(s.second)
        }
        // No ranged removal is reported; the whole list is treated as changed.
        notifyDataSetChanged()
    }

    fun setItemClickListener(itemClickListener: OnItemClickListener<T, V>) {
        this.itemClickListener = itemClickListener
    }

    fun getItem(position: Int): T {
        val locatedPair: Pair<Section<T>, Int> = locateItem(position)
        return locatedPair.first.getItem(locatedPair.second)
    }

    // Maps an adapter position to its section and the position inside that section
    fun locateItem(flatPosition: Int): Pair<Section<T>, Int> {
        var localPosition = flatPosition
        for (sectionPair in sections) {
            val currentSection = sectionPair.first
            if (currentSection.getCount() == 0) {
                continue
            }
            // With sections of 3 and 4 items, flat position 5 is not below 3, becomes 2, and
            // returns (second section, 2).
            if (localPosition >= currentSection.getCount()) {
                localPosition -= currentSection.getCount()
            } else {
                return Pair(currentSection, localPosition)
            }
        }
        // Reached when no non-empty section contains the position, e.g. for any position at or
        // past getItemCount.
        throw IndexOutOfBoundsException()
    }

    override fun getItemCount(): Int {
        var count = 0
        for (section in sections) {
            count += section.first.getCount()
        }
        return count
    }

    override fun getItemId(position: Int): Long {
        val sectionPair: Pair<Section<T>, Int> = locateItem(position)
        // The section id times 31 is added to the local id, e.g. item id 5 in section 2 gives 67.
        return sectionPair.first.getItemId(sectionPair.second) + sectionPair.first.getSectionId() * 31
    }

    // Forwards a section's change events to the adapter, shifted by the section's start position
    inner class SectionDataObserver(private val section: Section<*>) : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            // A change to the whole section is reported as a range change over the section's
            // current count, not as a full data set change.
            notifyItemRangeChanged(sectionStart(section), section.getCount())
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            notifyItemRangeChanged(sectionStart(section) + positionStart, itemCount)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            notifyItemRangeChanged(
                sectionStart(section) + positionStart,
                itemCount, payload
            )
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // sectionStart counts only the sections before this one, so this section's own size
            // change does not shift the offset.
            notifyItemRangeInserted(sectionStart(section) + positionStart, itemCount)
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            notifyItemRangeRemoved(sectionStart(section) + positionStart, itemCount)
        }
    }

    private fun indexOfSection(section: Section<*>): Int {
        var index = 0
        for (entry in sections) {
            // Sections are compared with ==, so Section's equals decides the match.
            if (entry.first == section) {
                return index
            }
            index++
        }
        return -1
    }

    // Adapter position of the section's first item, or -1 if the section was not added
    fun sectionStart(section: Section<*>): Int {
        val index = indexOfSection(section)
        if (index != -1) {
            // This is the sum of the counts of earlier sections, e.g. with counts 3, 0 and 4 the
            // third section starts at 3.
            return sections.take(index).sumOf { it.first.getCount() }
        }
        return -1
    }

    fun interface OnItemClickListener<T, V : ClickableViewHolder> {
        fun onItemClick(adapter: SectionAdapter<T, V>?, view: View?, position: Int)
    }
}
