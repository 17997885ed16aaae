/*
 * Binds one image item in the main grid. Coil loads the item's Uri into the ratio image view,
 * sized to the view, scaled to fill and rounded by the corner_radius dimension, with a placeholder
 * while loading. The more overlay is shown or hidden from the item's flag. View lookups go through
 * a lazily built per-holder map so repeated binds of a recycled holder skip searching the view
 * tree.
 */
package com.zaldevo.quickblur.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.size.ViewSizeResolver
import coil.transform.RoundedCornersTransformation
import com.alago.quickblur.R
import com.zaldevo.quickblur.ui.view.BaseItemViewHolder
import com.zaldevo.quickblur.ui.view.RatioImageView
import app.model.ImageItem

class ImageViewHolder(itemView: View) : BaseItemViewHolder<ImageItem>(itemView) {
    private val cornerRadius = itemView.resources.getDimensionPixelSize(R.dimen.corner_radius).toFloat()

    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]

        // A null entry, whether absent or stored after a failed lookup, triggers another
        // findViewById, so an id missing from the layout is searched on every call.
        if (view == null) {
            view = containerView.findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    override fun bind(item: ImageItem) {
        val imageView = findCachedView(R.id.image) as RatioImageView
        val uri = item.uri
        Coil.imageLoader(imageView.context).enqueue(
            ImageRequest.Builder(imageView.context)
                .data(uri)
                .target(imageView)
                .size(ViewSizeResolver(imageView))
                .scale(Scale.FILL)
                .transformations(RoundedCornersTransformation(cornerRadius))
                .placeholder(R.drawable.placeholder)
                .build()
        )
        // Both branches set visibility because a recycled holder may still show the overlay from
        // its previous item.
        if (item.showMoreOverlay) {
            (findCachedView(R.id.moreOverlay) as ImageView).visibility = View.VISIBLE
        } else {
            (findCachedView(R.id.moreOverlay) as ImageView).visibility = View.GONE
        }
    }

    companion object {
        fun create(viewGroup: ViewGroup): ImageViewHolder {
            return ImageViewHolder(
                LayoutInflater
                    .from(viewGroup.context)
                    .inflate(R.layout.item_main_image, viewGroup, false)
            )
        }
    }
}
