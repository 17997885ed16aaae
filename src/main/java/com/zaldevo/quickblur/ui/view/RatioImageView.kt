/*
 * Sizes an image view so its height is a whole-number multiple of its width, using the ratio read
 * from XML. onMeasure works out both sides for each pair of width and height modes, and when no
 * ratio is set it falls back to the normal image measuring.
 */
package com.zaldevo.quickblur.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.alago.quickblur.R
import com.zaldevo.quickblur.obtainStyledAttributes

class RatioImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /**
     * -1 means no ratio attribute was given.
     */
    private var ratio: Int = -1

    init {
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.RatioImageView, 0, 0) {
            // Index 0 is the first attribute declared for this styleable.
            ratio = getInt(0, -1)
        }
    }

    // Height is ratio times the width; -1 leaves measuring to the image view.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (ratio != -1) {
            var width = View.MeasureSpec.getSize(widthMeasureSpec)
            var height = View.MeasureSpec.getSize(heightMeasureSpec)
            val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
            val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)

            when (widthMode) {
                View.MeasureSpec.UNSPECIFIED -> when (heightMode) {
                    View.MeasureSpec.EXACTLY -> {
                        // Uses integer division, so with ratio 2 and an exact height of 301 the
                        // width is 150.
                        width = height / ratio
                    }
                    View.MeasureSpec.AT_MOST -> {
                        width = Math.min(height / ratio, width)
                    }
                    View.MeasureSpec.UNSPECIFIED -> {
                        // With no bound on either side the view becomes a square of the larger
                        // minimum, so the ratio is not applied here.
                        width = Math.max(suggestedMinimumHeight, suggestedMinimumWidth)
                        height = width
                    }
                    else -> {
                        // Any mode outside the three known ones measures to 0 by 0.
                        width = 0
                        height = 0
                    }
                }
                View.MeasureSpec.EXACTLY -> {
                    when (heightMode) {
                        // Both sides fixed by the parent, so the ratio is ignored.
                        View.MeasureSpec.EXACTLY -> {
                        }
                        View.MeasureSpec.AT_MOST -> {
                            height = Math.min(ratio * width, height)
                        }
                        View.MeasureSpec.UNSPECIFIED -> {
                            height = ratio * width
                        }
                        else -> {
                            width = 0
                            height = 0
                        }
                    }
                }
                View.MeasureSpec.AT_MOST -> {
                    when (heightMode) {
                        View.MeasureSpec.EXACTLY -> {
                            width = Math.min(height / ratio, width)
                        }
                        View.MeasureSpec.AT_MOST -> {
                            // Each side is capped by the other's limit. With ratio 2, width 100
                            // and height 150, the width becomes min(75, 100) = 75 and the height
                            // min(200, 150) = 150.
                            val widthAtRatio = Math.min(height / ratio, width)
                            val heightAtRatio = Math.min(width * ratio, height)

                            width = widthAtRatio
                            height = heightAtRatio
                        }
                        View.MeasureSpec.UNSPECIFIED -> {
                            height = ratio * width
                        }
                        else -> {
                            width = 0
                            height = 0
                        }
                    }
                }
                else -> {
                    width = 0
                    height = 0
                }
            }
            // onMeasure must end with setMeasuredDimension, so every branch reaches this call.
            setMeasuredDimension(width, height)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
