/*
 * Gives a bitmap's full pixel area as a Rect anchored at the origin.
 */
package bitmap

import android.graphics.Bitmap
import android.graphics.Rect

fun Bitmap.bounds(): Rect {
    return Rect(0, 0, width, height)
}
