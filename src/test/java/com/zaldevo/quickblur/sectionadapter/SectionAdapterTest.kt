/*
 * Checks that a SectionAdapter lays out its sections' rows end to end, with empty sections taking
 * no rows, and forwards each section's change notices shifted by the section's start.
 */
package com.zaldevo.quickblur.sectionadapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zaldevo.recyclerviewsquire.ClickableViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SectionAdapterTest {
    private val adapter = object : SectionAdapter<String, ClickableViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ClickableViewHolder(View(RuntimeEnvironment.getApplication()))
    }

    private fun section(header: String, vararg items: String) =
        HeaderSection(header).apply { replaceItems(items.toList(), false) }

    @Test
    fun positionsRunThroughTheSectionsSkippingEmptyOnes() {
        val last = section("c", "c1")
        listOf(section("a", "a1", "a2"), section("b"), last).forEach { adapter.addSection(it) }
        assertEquals(5, adapter.itemCount)
        // Empty section b contributes no rows, not even its header, so c starts right after a2.
        assertEquals(listOf("a", "a1", "a2", "c", "c1"), (0 until 5).map(adapter::getItem))
        assertEquals(3, adapter.sectionStart(last))
        // A section that was never added reports -1.
        assertEquals(-1, adapter.sectionStart(section("d", "d1")))
        // Position 5 is one past the last row.
        val outside = runCatching { adapter.getItem(5) }.exceptionOrNull()
        assertEquals(IndexOutOfBoundsException::class.java, outside?.javaClass)
    }

    @Test
    fun aSectionsChangesReachTheAdapterShiftedByItsStart() {
        val last = section("c", "c1")
        adapter.addSection(section("a", "a1", "a2"))
        adapter.addSection(last)
        val changes = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { changes += "+$positionStart,$itemCount" }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { changes += "-$positionStart,$itemCount" }
        })
        last.replaceItems(listOf("x", "y", "z"), true)
        last.replaceItems(emptyList(), true)
        adapter.addSection(section("z", "z1"), 0)
        // c starts at 3: replacing its header and c1 with x, y, z removes 2 rows and inserts 4
        // (header plus three); emptying it removes those 4; z, added first, inserts 2 rows at 0.
        assertEquals(listOf("-3,2", "+3,4", "-3,4", "+0,2"), changes)
        // That is a's three rows plus z's two; the emptied c adds none.
        assertEquals(5, adapter.itemCount)
    }
}
