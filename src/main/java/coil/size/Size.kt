package coil.size

import android.os.Parcelable

/**
 * The size of an image, either a [PixelSize] or the [OriginalSize].
 */
sealed class Size : Parcelable
