/*
 * Base holder that exposes its root view as containerView and has subclasses fill the row from one
 * list item.
 */
package com.zaldevo.quickblur.ui.view

import android.view.View
import com.zaldevo.recyclerviewsquire.SquireViewHolder
import kotlinx.android.extensions.LayoutContainer
import app.model.ListItem

abstract class BaseItemViewHolder<in T : ListItem>(override val containerView: View) : SquireViewHolder(containerView), LayoutContainer {
    abstract fun bind(item: T)
}
