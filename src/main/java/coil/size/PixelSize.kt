/*
 * Holds a positive pixel width and height, compared by value and parcelled as two ints, width
 * first, which CREATOR reads back in the same order.
 */
package coil.size

import android.os.Parcel
import android.os.Parcelable

/**
 * Measures the image's width and height as a pair of [width] and [height] pixel values.
 */
class PixelSize(val width: Int, val height: Int) : Size() {

    init {
        // Rejects a zero or negative side with IllegalArgumentException, and this includes values
        // read back from a parcel.
        require(width > 0 && height > 0) { "width and height must be > 0." }
    }

    operator fun component1() = width

    operator fun component2() = height

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is PixelSize && width == other.width && height == other.height
    }

    override fun hashCode(): Int {
        // Example: width 100 and height 50 give 31 * 100 + 50 = 3150.
        var result = width
        result = 31 * result + height
        return result
    }

    override fun toString() = "PixelSize(width=$width, height=$height)"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(width)
            writeInt(height)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PixelSize> {

            override fun createFromParcel(parcel: Parcel): PixelSize {
                // Kotlin evaluates arguments left to right, so the first int read becomes width,
                // matching writeToParcel.
                return PixelSize(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<PixelSize?> = arrayOfNulls(size)
        }
    }
}
