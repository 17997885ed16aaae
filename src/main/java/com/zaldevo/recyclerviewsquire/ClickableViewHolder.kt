package com.zaldevo.recyclerviewsquire

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Forwards clicks on the item view, with the holder's adapter position, to one listener.
 */
open class ClickableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun setClickListener(listener: OnClickListener) {
        itemView.setOnClickListener { view -> listener.onClick(view, adapterPosition) }
    }

    interface OnClickListener {
        fun onClick(view: View, adapterPosition: Int)
    }
}
