/*
 * Context helpers: one reads styled attributes into a caller's block and then recycles the
 * TypedArray, the other builds a Boolean property delegate that shows a ProgressDialog when set to
 * true and dismisses it when set to false.
 */
package com.zaldevo.quickblur

import android.app.ProgressDialog
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

inline fun Context.obtainStyledAttributes(
    attrs: AttributeSet?,
    styleArray: IntArray,
    defStyleAttr: Int,
    defStyleRes: Int,
    block: TypedArray.() -> Unit
) {
    val arr = obtainStyledAttributes(attrs, styleArray, defStyleAttr, defStyleRes)
    block(arr)
    arr.recycle()
}

fun Context.progressDialog(
    title: String? = null,
    titleRes: Int? = null,
    message: String? = null,
    messageRes: Int? = null
) = object : ReadWriteProperty<Any, Boolean> {
    private var dialog: ProgressDialog? = null
    private var shown: Boolean = false

    override fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
        return shown
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
        // Assigning the value it already holds does nothing, so a repeated true never opens a
        // second dialog and a repeated false never dismisses twice.
        if (shown != value) {
            shown = value
            if (shown) {
                // An explicit string takes priority over its resource id; with neither given, the
                // title stays null.
                val theTitle = title ?: titleRes?.let { this@progressDialog.getString(it) }
                val theMessage = message ?: messageRes?.let { this@progressDialog.getString(it) }
                // The dialog is indeterminate and not cancelable, so it stays up until the
                // property is set back to false.
                dialog = ProgressDialog.show(this@progressDialog, theTitle, theMessage, true, false)
            } else {
                dialog?.dismiss()
                dialog = null
            }
        }
    }
}
