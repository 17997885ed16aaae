/*
 * Fits the drawable inside the view when run, and is meant to run once the view has been measured.
 * It sets the scale on the image first, centers using that scale, and then applies the clamped
 * matrix.
 */
package com.zaldevo.quickblur.ui.view

import android.view.View
import com.alago.quickblur.R
import com.zaldevo.quickblur.ImageUtils

// Scales the drawable to fit the view with padding and centers it.
class FitToViewRunnable(
    private val view: View,
    private val image: ResizableImage
) : Runnable {
    override fun run() {
        val imageWidth = image.drawable.intrinsicWidth
        val imageHeight = image.drawable.intrinsicHeight
        // The same padding goes to both axes.
        ResizableImage.setScale(
            image, ImageUtils.fitScale(
                imageWidth,
                imageHeight,
                image.measuredWidth,
                image.measuredHeight,
                image.resources.getDimensionPixelSize(R.dimen.image_padding).toFloat(),
                image.resources.getDimensionPixelSize(R.dimen.image_padding).toFloat()
            )
        )
        // Reads the scale back after setScale, so centering uses the fitted zoom and not the old
        // one.
        ResizableImage.applyCenterTranslation(image, ResizableImage.getScale(image))
        // Going through getTransform also clamps scale to 0.1 to 8 and limits the translation.
        image.imageMatrix = ResizableImage.getTransform(image)
    }
}
