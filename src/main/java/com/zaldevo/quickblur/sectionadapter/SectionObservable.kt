/*
 * An Observable that a section uses to broadcast item-range changes to registered
 * RecyclerView.AdapterDataObserver instances, such as SectionAdapter's per-section observer. Each
 * method walks mObservers from last to first, so an observer that unregisters itself during its
 * callback does not cause others to be skipped.
 */
package com.zaldevo.quickblur.sectionadapter

import android.database.Observable
import androidx.recyclerview.widget.RecyclerView

class SectionObservable : Observable<RecyclerView.AdapterDataObserver>() {
    /**
     * payload defaults to null and goes to the three-argument onItemRangeChanged, which
     * RecyclerView's base observer forwards to the two-argument form.
     */
    fun notifyItemRangeChanged(
        positionStart: Int,
        itemCount: Int,
        payload: Any? = null
    ) {
        // mObservers is the list inherited from android.database.Observable that registerObserver
        // fills.
        for (i in mObservers.indices.reversed()) {
            mObservers[i].onItemRangeChanged(
                positionStart,
                itemCount,
                payload
            )
        }
    }
    fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) {
        for (i in mObservers.indices.reversed()) {
            mObservers[i].onItemRangeInserted(
                positionStart,
                itemCount
            )
        }
    }
    fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) {
        for (i in mObservers.indices.reversed()) {
            mObservers[i].onItemRangeRemoved(
                positionStart,
                itemCount
            )
        }
    }
}
