/*
 * Adapts a lambda into a LiveData Observer, forwarding each value, nulls included.
 */
package com.zaldevo.quickblur.ui.main

import androidx.lifecycle.Observer

internal class FunctionObserver<T>(private val function: (T?) -> Unit) : Observer<T> {
    override fun onChanged(value: T?) {
        function(value)
    }
}
