/*
 * Makes newly added image items grow from nothing while fading in; other view types return false
 * from animateAdd without animating. animateAdd sets the view to zero alpha and scale and animates
 * it to full size. An inner listener reports start and finish to the item animator, restores full
 * values on cancel, and detaches itself once done.
 */
package com.zaldevo.quickblur.ui.main

import android.animation.Animator
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class FadeItemAnimator : DefaultItemAnimator() {
    // Only image items are animated when added
    override fun animateAdd(viewHolder: RecyclerView.ViewHolder?): Boolean {
        if (viewHolder != null && viewHolder.itemViewType == MainAdapter.VIEW_TYPE_IMAGE) {
            val itemView = viewHolder.itemView
            itemView.alpha = 0f
            itemView.scaleX = 0f
            itemView.scaleY = 0f
            val animator = itemView.animate().alpha(1f).scaleX(1f).scaleY(1f)
            animator.interpolator = AccelerateDecelerateInterpolator()
            animator.setListener(AnimatorCallback(viewHolder))
            animator.start()
            return true
        }
        return false
    }

    inner class AnimatorCallback(private val viewHolder: RecyclerView.ViewHolder) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {

        }

        override fun onAnimationEnd(animator: Animator) {
            dispatchAddFinished(viewHolder)
            // A view's ViewPropertyAnimator is reused across animate() calls, so the listener is
            // cleared to keep this callback from firing for later animations on a recycled view.
            viewHolder.itemView.animate().setListener(null)
        }

        override fun onAnimationCancel(animator: Animator) {
            // A cancelled animation can leave the view partly scaled or transparent, so full
            // values are set before the holder is reused.
            dispatchAddFinished(viewHolder)
            viewHolder.itemView.apply {
                scaleX = 1f
                scaleY = 1f
                alpha = 1f
                animate().setListener(null)
            }
        }

        override fun onAnimationStart(animator: Animator) {
            dispatchAddStarting(viewHolder)
        }
    }
}
