/*
 * A singleton size meaning the image's own dimensions, parcelled as a single int marker.
 */
package coil.size

import android.os.Parcel
import android.os.Parcelable

/**
 * Measures the source size of the image data itself.
 */
object OriginalSize : Size() {

    override fun describeContents(): Int = 0

    override fun toString() = "coil.size.OriginalSize"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes 1 so that createFromParcel, which treats any nonzero int as present, restores the
        // singleton; a 0 gives null.
        parcel.writeInt(1)
    }

    @JvmField
    val CREATOR = object : Parcelable.Creator<OriginalSize?> {

        override fun createFromParcel(parcel: Parcel): OriginalSize? {
            return if (parcel.readInt() != 0) OriginalSize else null
        }

        override fun newArray(size: Int): Array<OriginalSize?> = arrayOfNulls(size)
    }
}
