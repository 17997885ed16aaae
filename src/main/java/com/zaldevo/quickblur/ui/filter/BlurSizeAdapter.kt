/*
 * Lists each value of an integer progression as text in a spinner, and turns a chosen position
 * back into its integer. Closed and dropdown rows use one layout and reuse a recycled row when
 * given one.
 */
package com.zaldevo.quickblur.ui.filter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.alago.quickblur.R

class BlurSizeAdapter(context: Context, range: IntProgression) :
    ArrayAdapter<String>(context, 0) {

    init {
        applyRange(range)
    }

    private fun applyRange(range: IntProgression) {
        clear()
        for (size in range) {
            add(size.toString())
        }
        notifyDataSetChanged()
    }

    fun valueAt(position: Int): Int {
        // Items are the strings that applyRange built, so toInt parses them back; a position with
        // no item gives 0.
        return getItem(position)?.toInt() ?: 0
    }

    override fun getDropDownView(
        position: Int, convertView: View?, parent: ViewGroup
    ): View {
        // Dropdown rows come from getView, so the open list matches the closed spinner.
        return getView(position, convertView, parent)
    }

    override fun getView(
        position: Int, convertView: View?, parent: ViewGroup
    ): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_blur_size, parent, false)

        val blurSize = view.findViewById<TextView>(R.id.textViewSpinnerBlurSize)
        blurSize.text = getItem(position)

        return view
    }
}
