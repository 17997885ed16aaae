package com.zaldevo.quickblur.ui.main

import androidx.lifecycle.w_2

/**
 * Adapts a lambda to an observer; every value, null included, is passed through unchanged.
 */
internal class FunctionObserver<T>(private val function: (T?) -> Unit) : w_2<T> {
    override fun a(value: T?) {
        function(value)
    }
}
