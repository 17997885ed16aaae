/*
 * Wraps a RectF, which is not itself Serializable, so that it can pass through Java serialization.
 * The custom writeObject and readObject store the four edges as floats in the fixed order left,
 * top, right, bottom, and reading builds a new RectF from them.
 */
package com.zaldevo.quickblur.util

import android.graphics.RectF
import androidx.annotation.Keep
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

@Keep
class SerializableRectFContainer(var rect: RectF) : Serializable {

    /**
     * Reads must match writeObject's order exactly, or the edges get swapped.
     */
    @Throws(IOException::class)
    private fun readObject(ois: ObjectInputStream) {
        val left = ois.readFloat()
        val top = ois.readFloat()
        val right = ois.readFloat()
        val bottom = ois.readFloat()
        rect = RectF(left, top, right, bottom)
    }

    @Throws(IOException::class)
    private fun writeObject(oos: ObjectOutputStream) {
        oos.writeFloat(rect.left)
        oos.writeFloat(rect.top)
        oos.writeFloat(rect.right)
        oos.writeFloat(rect.bottom)
    }

    companion object {
        private const val serialVersionUID = 1L
    }

}
