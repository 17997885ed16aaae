package resources

import com.alago.quickblur.R

/**
 * The ids of the views in item_main_image.
 */
object ViewIds {
    val image = R.id.image
    val moreOverlay = R.id.moreOverlay
}
