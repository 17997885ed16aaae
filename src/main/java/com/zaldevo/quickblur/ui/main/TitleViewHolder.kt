/*
 * Binds a title row in a list: its text, whether its caret shows, which way the caret faces, and
 * whether the row takes clicks. A new holder comes from create, and each bind reads every value
 * from the given item.
 */
package com.zaldevo.quickblur.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alago.quickblur.R
import com.zaldevo.quickblur.ui.view.BaseItemViewHolder
import app.model.TitleItem

class TitleViewHolder(private val view: View) : BaseItemViewHolder<TitleItem>(view) {
    override fun bind(item: TitleItem) {
        containerView.findViewById<TextView>(R.id.titleText).also {
            it.text = item.title
        }
        containerView.findViewById<ImageView>(R.id.titleCaret).also {
            it.visibility = if (item.expandable) View.VISIBLE else View.GONE
        }
        containerView.findViewById<ImageView>(R.id.titleCaret).also {
            // A scaleY below zero draws the caret mirrored top to bottom, so the sign of sortOrder
            // picks its direction.
            it.scaleY = item.sortOrder
        }
        // Clickability follows canExpand, not expandable, so a row can show a caret yet ignore
        // taps.
        view.isClickable = item.canExpand
    }

    companion object {
        /**
         * Inflates without attaching to parent, leaving the list to add the row itself.
         */
        fun create(parent: ViewGroup): TitleViewHolder {
            return TitleViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_title, parent, false)
            )
        }
    }
}
