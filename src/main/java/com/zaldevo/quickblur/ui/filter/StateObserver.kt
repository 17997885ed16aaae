/*
 * Adapts a Kotlin function to LiveData's Observer, passing each FilterState directly to it.
 */
package com.zaldevo.quickblur.ui.filter

import androidx.lifecycle.Observer

internal class StateObserver(private val listener: (FilterViewModel.FilterState) -> Unit) :
    Observer<FilterViewModel.FilterState> {
  override fun onChanged(state: FilterViewModel.FilterState) = listener(state)
}
