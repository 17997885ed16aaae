/*
 * Adds nothing to ClickableViewHolder and inherits its click forwarding.
 */
package com.zaldevo.recyclerviewsquire

import android.view.View

open class SquireViewHolder(itemView: View) : ClickableViewHolder(itemView)
